package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.activity.EmailComposeActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job: read and write mail (EmailViewerFragment, EmailComposeFragment with ContactsCompletionView) on GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class ReadWriteMailJobTest {

    /** The phone's address book: one contact with an e-mail address. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) return null;
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1, "Alice", 0, "alice@toq.test", 1});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private MailFixture mail;

    @Before
    public void setUp() throws Exception {
        Screens.provider();
        app = RuntimeEnvironment.getApplication();
        mail = new MailFixture(app);
    }

    @After
    public void tearDown() {
        mail.greenMail.stop();
    }

    private EmailViewerFragment viewer(Bundle args) throws Exception {
        EmailViewerFragment viewer = Screens.show(new EmailViewerFragment(), args);
        final TextView subject = (TextView) viewer.getView().findViewById(R.id.txt_subject);
        MailFixture.await(() -> subject.getText().length() > 0);
        return viewer;
    }

    @Test
    public void openShowsSenderSubjectAndBodyInTheViewer() throws Exception {
        int infoId = mail.alert("Lunch", "at noon", "<p>at <b>noon</b></p>");
        mail.tap(infoId, 0); // the default first action: open
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), started.getComponent().getClassName());

        EmailViewerFragment viewer = viewer(started.getExtras());
        View v = viewer.getView();
        assertEquals("Lunch", ((TextView) v.findViewById(R.id.txt_subject)).getText().toString());
        assertEquals("Bob", ((TextView) v.findViewById(R.id.txt_sender)).getText().toString());
        assertEquals("<p>at <b>noon</b></p>", shadowOf((WebView) v.findViewById(R.id.wbv)).getLastLoadData().data);

        // forward through the user's own mail app
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_simple_composer", false).apply();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forward));
        assertEquals("Fwd: Lunch", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void replyWrittenInComposeScreenArrivesAtSmtpWithCompletedContact() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MailAppApplication.appServices.initialize(app);
        MailAppApplication.appServices.start();
        MailFixture.await(() -> !MailAppApplication.appServices.getContacts().isEmpty());

        Bundle args = new Bundle();
        args.putInt("notification_info_id", mail.alert("Lunch", "at noon", "at noon"));
        args.putInt("account_id", mail.accountId);
        viewer(args).onOptionsItemSelected(new RoboMenuItem(R.id.menu_reply));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EmailComposeActivity.class.getName(), started.getComponent().getClassName());

        EmailComposeFragment compose = Screens.show(new EmailComposeFragment(), started.getExtras());
        View v = compose.getView();
        final EditText subject = (EditText) v.findViewById(R.id.edt_subject);
        MailFixture.await(() -> subject.getText().toString().equals("Re: Lunch"));
        ((EditText) v.findViewById(R.id.edt_body)).setText("See you there");
        final ContactsCompletionView cc = (ContactsCompletionView) v.findViewById(R.id.edt_cc);
        cc.setSelection(cc.getText().length());
        cc.append("ali");
        MailFixture.await(() -> cc.getAdapter().getCount() == 1);
        cc.performCompletion();
        assertEquals("alice@toq.test", cc.getObjects().get(0).getEmail());

        compose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        MailFixture.await(() -> !mail.sent().isEmpty());
        MimeMessage sent = mail.sent().get(0);
        assertEquals("bob@toq.test", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("alice@toq.test", sent.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals("Re: Lunch", sent.getSubject());
        assertTrue(((String) sent.getContent()).contains("See you there"));
    }

    @Test
    public void sendingWithNoRecipientIsRefused() throws Exception {
        Bundle args = new Bundle();
        args.putInt("cmd", 0);
        args.putInt("notification_info_id", mail.alert("Lunch", "at noon", "at noon"));
        args.putInt("accountId", mail.accountId);
        EmailComposeFragment compose = Screens.show(new EmailComposeFragment(), args);
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        MailFixture.await(() -> app.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mail.sent().isEmpty());
        assertFalse("the message stays for another try", compose.getActivity().isFinishing());
    }
}
