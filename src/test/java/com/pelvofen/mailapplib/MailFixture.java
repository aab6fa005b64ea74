package com.pelvofen.mailapplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.androidnotification.MessageNotifier;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: an IMAP + SMTP account on GreenMail and alerted messages as the app stores them.
 * The app writes its SMTP settings into the system properties and sends through JavaMail's default session over them;
 * GreenMail's SMTP DATA and IMAP APPEND handling create that session over empty properties if it does not exist yet
 * (the app's port would then be ignored), so the fixture creates it first, over the system properties as the app does.
 */
public final class MailFixture {

    public static final String ME = "me@toq.test";

    public final GreenMail greenMail = new GreenMail(new ServerSetup[] {
            ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
    public final Context context;
    public final int accountId;
    /** Message-ID of the last message alert() delivered. */
    public String messageId;

    public MailFixture(Context context) throws Exception {
        this.context = context;
        Session.getDefaultInstance(System.getProperties());
        greenMail.start();
        greenMail.setUser(ME, "me", "secret");
        greenMail.getManagers().getImapHostManager().createMailbox(greenMail.getManagers().getUserManager().getUser("me"), "Archive");
        ContentValues account = new ContentValues();
        account.put("serverType", 1);
        account.put("host", "127.0.0.1:" + greenMail.getImap().getPort());
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", greenMail.getSmtp().getPort());
        account.put("use_tls", 0);
        account.put("userName", StringCipher.encrypt(context, "", "me"));
        account.put("password", StringCipher.encrypt(context, "", "secret"));
        account.put("emailAddress", StringCipher.encrypt(context, "", ME));
        account.put("archiveFolderName", "Archive");
        account.put("clientPackageName", "Email Viewer");
        Uri uri = context.getContentResolver().insert(MailProvider.accountUri, account);
        accountId = Integer.parseInt(uri.getLastPathSegment());
    }

    /** Delivers a message from bob to INBOX and stores its alert row the way the app reads it; returns the row id. */
    public int alert(String subject, String text, String html) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("bob@toq.test", "Bob"));
        msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(ME));
        msg.setSubject(subject);
        msg.setText(text);
        msg.saveChanges();
        greenMail.getManagers().getUserManager().getUser("me").deliver(msg);
        messageId = msg.getMessageID();
        ContentValues row = new ContentValues();
        row.put("accountId", accountId);
        row.put("type", 0);
        row.put("date", System.currentTimeMillis());
        row.put("folder", "INBOX");
        row.put("msgId", msg.getMessageID());
        row.put("senderName", "Bob");
        row.put("replyTo", "bob@toq.test");
        row.put("data2", StringCipher.encrypt(context, "", "Bob"));
        row.put("data4", StringCipher.encrypt(context, "", subject));
        row.put("data3", StringCipher.encrypt(context, "", text));
        row.put("body", StringCipher.encrypt(context, "", html));
        Uri uri = context.getContentResolver().insert(MailProvider.notificationUri, row);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /** The message with this Message-ID (or subject) in the server's folder, or null. */
    public StoredMessage find(String folder, String id) throws Exception {
        GreenMailUser user = greenMail.getManagers().getUserManager().getUser("me");
        for (StoredMessage m : greenMail.getManagers().getImapHostManager().getFolder(user, folder).getMessages()) {
            if (id.equals(m.getMimeMessage().getMessageID()) || id.equals(m.getMimeMessage().getSubject())) {
                return m;
            }
        }
        return null;
    }

    /** The messages the app sent from the account (GreenMail counts the delivered alerts as received too). */
    public List<MimeMessage> sent() throws Exception {
        List<MimeMessage> sent = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            if (m.getFrom()[0].toString().equals(ME)) {
                sent.add(m);
            }
        }
        return sent;
    }

    /** Posts the alert's notification as AlertNotifier does; returns it. */
    public Notification post(int infoId) {
        new MessageNotifier.Builder().setContext(context).setInfoId(infoId).setSender("Bob").setSubject("s").build().postNotifications();
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    /** Posts the alert's notification and taps its action (0 to 2). */
    public void tap(int infoId, int action) throws Exception {
        post(infoId).actions[action].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    /** Waits, running the main looper, until the condition holds (work the app does on its own threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
