package com.pelvofen.mailapplib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.dialog.CannedDialog;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job: act on an alert from the notification's actions and the popup's buttons (CommandReceiver on GreenMail). */
@RunWith(RobolectricTestRunner.class)
public class AlertCommandsJobTest {

    private Application app;
    private SharedPreferences prefs;
    private MailFixture mail;

    @Before
    public void setUp() throws Exception {
        Screens.provider();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        mail = new MailFixture(app);
    }

    @After
    public void tearDown() {
        mail.greenMail.stop();
    }

    private int cancelled(int infoId) {
        Cursor c = app.getContentResolver().query(MailProvider.notificationUri, null, "_id=?", new String[] {"" + infoId}, null);
        c.moveToFirst();
        int cancelled = c.getInt(c.getColumnIndex("cancelled"));
        c.close();
        return cancelled;
    }

    private int notificationsShown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void markReadDeleteAndArchiveChangeTheMessageOnTheServer() throws Exception {
        prefs.edit().putInt("status_command1", 3).putInt("status_command2", 6).putInt("status_command3", 9).apply();

        int read = mail.alert("Lunch", "at noon", "<p>at noon</p>");
        final String readId = mail.messageId;
        mail.tap(read, 0);
        MailFixture.await(() -> mail.find("INBOX", readId).isSet(Flags.Flag.SEEN));
        assertEquals(0, notificationsShown());
        assertEquals(1, cancelled(read));

        int deleted = mail.alert("Spam", "buy", "buy");
        final String deletedId = mail.messageId;
        mail.tap(deleted, 1);
        MailFixture.await(() -> mail.find("INBOX", deletedId) == null);
        assertEquals(1, cancelled(deleted));

        int archived = mail.alert("Report", "attached", "attached");
        final String archivedId = mail.messageId;
        mail.tap(archived, 2);
        // the archived copy is a new message (new Message-ID), found by its subject
        MailFixture.await(() -> mail.find("INBOX", archivedId) == null && mail.find("Archive", "Report") != null);
        assertTrue(mail.find("Archive", "Report").isSet(Flags.Flag.SEEN));
        assertEquals(1, cancelled(archived));
        assertEquals(0, notificationsShown());
    }

    @Test
    public void quickReplyWithCannedReplyArrivesAtSmtp() throws Exception {
        int infoId = mail.alert("Lunch", "at noon", "at noon");
        mail.tap(infoId, 2); // the default third action: quick reply
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ReplyActivity> controller = Robolectric.buildActivity(ReplyActivity.class, started).setup();
        ReplyActivity activity = controller.get();
        activity.findViewById(R.id.canned).performClick();
        ShadowLooper.idleMainLooper();
        CannedDialog dialog = (CannedDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_canned_tag");
        final ListView list = (ListView) dialog.getView().findViewById(R.id.lst);
        MailFixture.await(() -> list.getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        String canned = app.getString(R.string.canned_quick_reply_default_1);
        assertEquals(canned, ((EditText) activity.findViewById(R.id.edt)).getText().toString());
        activity.findViewById(R.id.btn_send).performClick();
        controller.pause().stop().destroy();

        MailFixture.await(() -> !mail.sent().isEmpty());
        MimeMessage sent = mail.sent().get(0);
        assertEquals("bob@toq.test", sent.getAllRecipients()[0].toString());
        assertEquals("Re: Lunch", sent.getSubject());
        assertTrue(((String) sent.getContent()).contains(canned));
        MailFixture.await(() -> {
            Cursor c = app.getContentResolver().query(MailProvider.historyUri, null, "type=128 AND subject=?", new String[] {"Re: Lunch"}, null);
            boolean logged = c.getCount() == 1;
            c.close();
            return logged;
        });

        // an SMTP server that does not answer: the reply is reported as failed and not logged as sent
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ContentValues port = new ContentValues();
        port.put("smtp_port", closed.getLocalPort());
        app.getContentResolver().update(MailProvider.accountUri, port, "_id=?", new String[] {"" + mail.accountId});
        assertFalse(AppHelper.sendReplyWithRecipients(app, "at noon", "" + mail.accountId,
                Collections.singletonList("bob@toq.test"), new ArrayList<String>(), "Re: Later", "later", infoId));
        Cursor c = app.getContentResolver().query(MailProvider.historyUri, null, "subject=?", new String[] {"Re: Later"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void eachNotificationsQuickButtonAndWearReplyKeepTheirOwnMail() throws Exception {
        Screens.defaults();
        prefs.edit().putInt("number_of_notifications", 2).apply(); // one notification each; watch commands as set up
        int[] infoIds = {mail.alert("Lunch", "at noon", "at noon"), mail.alert("Report", "attached", "attached")};
        Notification[] posted = {mail.post(infoIds[0]), mail.post(infoIds[1])};
        for (int i = 0; i < 2; i++) {
            posted[i].actions[2].actionIntent.send(); // "Quick"
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(ReplyActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(infoIds[i], started.getIntExtra("notification_info_id", -1));
        }

        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(posted[0]).getActions().get(2);
        Intent answer = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("extra_reply", "On my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, text);
        reply.getActionIntent().send(app, 0, answer);
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(WearReplyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        MailFixture.await(() -> !mail.sent().isEmpty());
        assertEquals("Re: Lunch", mail.sent().get(0).getSubject());
        assertEquals("bob@toq.test", mail.sent().get(0).getAllRecipients()[0].toString());
    }

    @Test
    public void removeAndPopupCloseOnlyClearTheAlert() throws Exception {
        prefs.edit().putInt("status_command1", 1).putInt("popup_command1", 3).putInt("popup_command2", 10).apply();
        int infoId = mail.alert("Lunch", "at noon", "at noon");
        String id = mail.messageId;
        mail.tap(infoId, 0);
        assertEquals(0, notificationsShown());
        assertEquals(1, cancelled(infoId));

        AppHelper.showPopup(app, infoId, "Bob", "bob@toq.test", "Lunch", "at noon", mail.accountId, "Email Viewer", 0);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).clearBroadcastIntents();
        popup.findViewById(R.id.popup_middle_command).performClick();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        Thread.sleep(500);
        assertFalse(mail.find("INBOX", id).isSet(Flags.Flag.SEEN));

        // the popup's other button does reach the server
        popup.findViewById(R.id.popup_left_command).performClick();
        ShadowLooper.idleMainLooper();
        MailFixture.await(() -> mail.find("INBOX", id).isSet(Flags.Flag.SEEN));
    }
}
