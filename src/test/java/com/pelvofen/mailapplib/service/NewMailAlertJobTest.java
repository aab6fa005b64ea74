package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.fragment.AlertEditFragment;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.scheduling.MailAccountThread;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Job: new mail handed to AlertManager as MailAccountThread does fires the matching rule's alert. */
@RunWith(RobolectricTestRunner.class)
public class NewMailAlertJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    private int profile;

    /** The app's defaults with the catch-all default rule switched off, fresh alert singletons, a playable sound. */
    @Before
    public void setUp() throws Exception {
        Screens.provider();
        profile = Screens.defaults();
        setStatic(AlertNotifier.class, "instance");
        setStatic(SoundAlertManager.class, "instance");
        ContentValues off = new ContentValues();
        off.put("enabled", 0);
        cr.update(MailProvider.alertUri, off, "type=1", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void senderRuleAlertsRepeatsAndFollowsTheActiveProfile() throws Exception {
        // the sender rule as the editor stores it, with popup and repeat
        Uri rule = MailProvider.Alert.createAlert(app, profile, 2, "ann@example.org", 1, 0);
        ContentValues opts = new ContentValues();
        opts.put("overrideNotifications", 1);
        opts.put("showSystemTray", 1);
        opts.put("showPopup", 1);
        opts.put("repeat", 1);
        opts.put("repeatCount", 2);
        cr.update(MailProvider.alertUri, opts, "_id=?", new String[] {rule.getLastPathSegment()});

        MailAccountThread engine = engine();
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        deliver(engine, message("Bob <bob@example.org>", "Lunch"));
        assertEquals("no rule, no alert", 0, shadowOf(nm).getAllNotifications().size());
        assertEquals(0, history());

        deliver(engine, message("Ann Sender <ann@example.org>", "Quarterly report"));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(AppConstants.notificationChannelId, n.getChannelId());
        assertEquals("Ann Sender", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Quarterly report", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.actions.length);
        assertEquals(app.getString(com.pelvofen.mailapplib.commands.CommandMapper.commandShortName(0)), n.actions[0].title.toString());

        MediaPlayer player = (MediaPlayer) get(SoundAlertManager.getInstance(app), "player");
        assertTrue("rule's sound playing", player.isPlaying());
        Cursor v = cr.query(MailProvider.vibrateUri, null, "_id=1", null, null);
        v.moveToFirst();
        long[] pattern = MailProvider.VibrateStore.parseIdList(v.getString(v.getColumnIndex("pattern")));
        v.close();
        assertArrayEquals(pattern, shadowOf((Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getPattern());

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Quarterly report", popup.getStringExtra("subject"));
        assertEquals(1, history());

        // repeat: the alarm the rule set re-alerts (MailAppService hands it to AlertNotifier), until stopped
        AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppConstants.actionRepeatNotification, fired.getAction());
        AlertNotifier notifier = AlertNotifier.getInstance(app);
        notifier.onRepeatAlarm(fired.getExtras());
        assertEquals(2, history());
        // the mail's notification row gone, the last repeat passes quietly
        cr.delete(MailProvider.notificationUri, "_id=?", new String[] {Integer.toString(fired.getIntExtra("notification_id", -1))});
        notifier.onRepeatAlarm(fired.getExtras());
        assertEquals(2, history());
        notifier.clearRepeats();
        assertNull(shadowOf(am).getNextScheduledAlarm());
        notifier.onRepeatAlarm(fired.getExtras());
        assertEquals(2, history());

        // another profile made active: its (empty) rule set applies to the next mail
        ContentValues night = new ContentValues();
        night.put("name", "Night");
        int nightId = Integer.parseInt(cr.insert(MailProvider.profileUri, night).getLastPathSegment());
        ProfileObserver observer = new ProfileObserver(app);
        observer.register(null);
        observer.saveActiveProfileId(nightId);
        ShadowLooper.idleMainLooper();
        assertEquals(nightId, PreferenceManager.getDefaultSharedPreferences(app).getInt("active_profile_id", 0));
        deliver(engine, message("Ann Sender <ann@example.org>", "Second report"));
        assertEquals(2, history());
        observer.unregister();
    }

    /** A spoken alert goes on once the speech starts. */
    @Test
    public void spokenAlertIsNotEndedAsItStarts() throws Exception {
        SoundAlertManager speaker = SoundAlertManager.getInstance(app);
        speaker.getPlayerListener().play("Quarterly report", 0, 0, 0);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onStart("1");
        assertTrue((Boolean) get(speaker, "playing"));
    }

    @Test
    public void scheduledRuleAlertsOnlyWithinItsSchedule() throws Exception {
        int rule = Integer.parseInt(MailProvider.Alert.createAlert(app, profile, 2, "ann@example.org", 1, 0).getLastPathSegment());

        // the editor: Schedules -> add -> 09:00 to 17:00, every day (the dialog's default) -> Save
        Bundle args = new Bundle();
        args.putInt("alert_id", rule);
        args.putInt("profile_id", profile);
        args.putInt("alert_type", 0);
        AlertEditFragment editor = Screens.show(new AlertEditFragment(), args);
        CursorAdapter schedules = (CursorAdapter) get(editor, "scheduleAdapter");
        for (int i = 0; i < 100 && schedules.getCursor() == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        schedules.getView(0, null, editor.getListView()).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = editor.getActivity().getSupportFragmentManager().findFragmentByTag("time_dialog_tag").getView();
        TimePicker picker = dialog.findViewById(R.id.tip);
        picker.setHour(9);
        picker.setMinute(0);
        dialog.findViewById(R.id.txt_end).performClick();
        picker.setHour(17);
        picker.setMinute(0);
        dialog.findViewById(R.id.btn_save).performClick();

        MailAccountThread engine = engine();
        clock(8);
        deliver(engine, message("Ann Sender <ann@example.org>", "Early"));
        assertEquals("outside its schedule: no alert", 0, history());
        clock(12);
        deliver(engine, message("Ann Sender <ann@example.org>", "Midday"));
        assertEquals(1, history());
    }

    @Test
    public void aSecondMailReachesTheOpenPopupBehindTheQuickReply() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("popup_close_after_reply", false).apply();
        Uri rule = MailProvider.Alert.createAlert(app, profile, 2, "ann@example.org", 1, 0);
        ContentValues opts = new ContentValues();
        opts.put("overrideNotifications", 1);
        opts.put("showPopup", 1);
        cr.update(MailProvider.alertUri, opts, "_id=?", new String[] {rule.getLastPathSegment()});
        MailAccountThread engine = engine();

        deliver(engine, message("Ann Sender <ann@example.org>", "First"));
        ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        popup.get().findViewById(R.id.popup_left_command).performClick(); // quick reply
        ShadowLooper.idleMainLooper();
        popup.pause();
        ActivityController<ReplyActivity> reply = Robolectric.buildActivity(ReplyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();

        deliver(engine, message("Ann Other <ann@example.org>", "Second"));
        assertNull("the reply screen stays in front", shadowOf(app).getNextStartedActivity());
        reply.pause().stop().destroy();
        popup.resume();
        assertEquals("Ann Other", ((TextView) popup.get().findViewById(R.id.txt_sender)).getText().toString());
        assertEquals("Second", ((TextView) popup.get().findViewById(R.id.txt_subject)).getText().toString());
    }

    @Test
    public void theLowestMatchingRowFiresAsTheAlertsPageFooterSays() throws Exception {
        MailProvider.Alert.createAlert(app, profile, 2, "ann@example.org", 1, 0); // upper row
        MailProvider.Alert.createAlert(app, profile, 3, "Quarterly", 2, 0); // lower row: subject
        deliver(engine(), message("Ann Sender <ann@example.org>", "Quarterly report"));
        Cursor c = cr.query(MailProvider.historyUri, null, null, null, null);
        c.moveToFirst();
        assertEquals("Quarterly", c.getString(c.getColumnIndex("alert_name")));
        c.close();
        assertTrue(app.getString(R.string.alerts_instructions).startsWith("Alerts are checked from bottom to top"));
    }

    /** Sets the clock that AppHelper.isWithinSchedule reads (Time.setToNow: Robolectric's) to that hour today. */
    private static void clock(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    private MailAccountThread engine() {
        ContentValues a = new ContentValues();
        a.put("description", "Work mail");
        a.put("clientPackageName", "generic");
        a.put("spamFolderName", "Junk");
        Uri uri = cr.insert(MailProvider.accountUri, a);
        Cursor c = cr.query(MailProvider.accountUri, null, "_id=?", new String[] {uri.getLastPathSegment()}, null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        return new MailAccountThread(app, values, values.getAsInteger("_id"), "Work mail",
                new Handler(Looper.getMainLooper()), null);
    }

    /** What MailAccountThread.scanMessages does with a new message of this account. */
    private static void deliver(MailAccountThread engine, MimeMessage msg) throws Exception {
        AlertManager.AlertSource source = (AlertManager.AlertSource) get(engine, "triggerHandler");
        Object account = get(engine, "account");
        source.refresh();
        source.setMessage(msg);
        source.setSubject((String) get(account, "description"));
        source.setSenderAddress((String) get(account, "clientPackageName"));
        source.setStatus((Integer) get(account, "id"));
        source.setReplyTo((String) get(account, "spamFolderName"));
        source.setSenderEmail(((InternetAddress) msg.getFrom()[0]).getAddress());
        ((AlertManager) get(engine, "alertService")).processAlerts(source);
        ShadowLooper.idleMainLooper();
    }

    private static MimeMessage message(String from, String subject) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(Message.RecipientType.TO, "me@example.org");
        m.setSubject(subject);
        m.setText("Figures attached.");
        return m;
    }

    private int history() {
        Cursor c = cr.query(MailProvider.historyUri, null, null, null, null);
        try { return c.getCount(); } finally { c.close(); }
    }


    private static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Singletons keep the context of an earlier test's application: start from none. */
    private static void setStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
