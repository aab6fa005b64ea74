package com.pelvofen.mailapplib.service.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.microsoft.exchange.EwsServer;
import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.MailAppService;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The mail check job: accounts stored through the provider, scanned by MailAccountThread as AccountManager2 creates
 * it, against GreenMail (IMAP, POP3) and the EWS stand-in on loopback. The licence check at the top of
 * MailAccountThread.runScan refuses here, so each scan begins behind it, at its connect and scan steps.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCheckJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
    private ServiceController<MailAppService> service;
    private AccountManager2 manager;

    @Before
    public void setUp() throws Exception {
        Screens.provider();
        // the first start's set-up (default settings, profile and e-mail alert); it runs after the application's own
        new MailAppApplication.SetupTask(app).execute().get();
        mail.start();
        mail.setUser("me@example.com", "me", "secret");
        // the service, as the starter brings it up, with the account manager it starts
        service = Robolectric.buildService(MailAppService.class).create();
        manager = (AccountManager2) field(service.get(), "accountScanner");
    }

    @After
    public void tearDown() {
        service.destroy();
        mail.stop();
    }

    @Test
    public void imapScheduledScanFindsNewMailOnce() throws Exception {
        int id = account(1, "127.0.0.1:" + mail.getImap().getPort(), "secret", 60000);

        // the scheduler's alarm reaches the service through the starter
        new ScanScheduler(app).scheduleNextScan();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        shadowOf(app).clearStartedServices();
        new MailAppServiceStarter().onReceive(app, alarm);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MailAppService.class.getName(), service.getComponent().getClassName());
        assertEquals(AppConstants.actionServiceScan, service.getAction());

        findsNewMailOnce(id);
    }

    @Test
    public void pop3ScanFindsNewMailOnce() throws Exception {
        findsNewMailOnce(account(2, "127.0.0.1:" + mail.getPop3().getPort(), "secret", 60000));
    }

    @Test
    public void imapPushFindsMailWhileIdle() throws Exception {
        int id = account(1, "127.0.0.1:" + mail.getImap().getPort(), "secret", -1);
        MailAccountThread thread = (MailAccountThread) call(manager, "createAccountThread", values(id));
        call(thread, "connect");
        call(thread, "scanAllFolders", false);
        Thread idle = new Thread(() -> {
            try {
                call(thread, "idleOnFolder", "INBOX");
            } catch (Exception ignored) {
            }
        });
        idle.start();
        for (int i = 0; i < 100 && field(thread, "idleFolder") == null; i++) Thread.sleep(50);
        Thread.sleep(1500); // the folder opened and IDLE issued

        deliver("Pushed", "Sent while idle");
        for (int i = 0; i < 200 && alerts().isEmpty(); i++) Thread.sleep(50);
        thread.cancelScan();
        idle.join(10000);

        assertEquals(1, alerts().size());
        assertEquals("Pushed", alerts().get(0)[1]);
    }

    @Test
    public void exchangeScanFindsNewItem() throws Exception {
        EwsServer exchange = new EwsServer("EXAMPLE", "me");
        String url = exchange.start();
        try {
            ContentValues cv = new ContentValues();
            cv.put("serviceUrl", url);
            cv.put("domain", "example");
            int id = account(3, null, "secret", 60000, cv);
            assertEquals(0, scan(id)); // subscribes
            exchange.deliver("bob@example.com", "Bob Smith", "Quarterly report", "See attached");
            assertEquals(0, scan(id));

            List<String[]> alerts = alerts();
            assertEquals(1, alerts.size());
            assertEquals("Bob Smith", alerts.get(0)[0]);
            assertEquals("Quarterly report", alerts.get(0)[1]);
            assertTrue(alerts.get(0)[2].contains("See attached"));
            // a reply whose text holds markup characters goes out as sent
            assertTrue(new EwsDriver(url, "example", "me", "secret", null, null, false).sendMessage("bob@example.com", "Q&A", "a < b"));
        } finally {
            exchange.stop();
        }
    }

    @Test
    public void failedScansAreReportedAndTheNextScanStillRuns() throws Exception {
        String imap = "127.0.0.1:" + mail.getImap().getPort();
        int id = account(1, imap, "wrong", 60000);
        deliver("Waiting", "Read me");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_disconnects", true).apply();

        assertEquals(1, scan(id)); // wrong password
        assertEquals(1, scan(id));
        update(id, "host", "127.0.0.1:" + closedPort); // unreachable server
        assertEquals(1, scan(id));
        assertNotNull("disconnect notification", disconnectNotification());

        update(id, "host", imap);
        update(id, "password", StringCipher.encrypt(app, "", "secret"));
        assertEquals(0, scan(id));
        assertEquals(1, alerts().size());
        assertEquals(null, disconnectNotification());
    }

    @Test
    public void oneMessageToTwoAccountsAlertsOnceForEachAndAHighPriorityCopyIsNotNewMail() throws Exception {
        String imap = "127.0.0.1:" + mail.getImap().getPort();
        mail.setUser("you@example.com", "you", "secret");
        int mine = account(1, imap, "secret", 60000);
        int yours = account(1, imap, "secret", 60000);
        update(yours, "userName", StringCipher.encrypt(app, "", "you"));
        deliver("To us both", "Same Message-ID", "you");
        assertEquals(0, scan(mine));
        assertEquals(0, scan(yours));
        assertEquals(2, alerts().size());
        assertEquals(0, scan(mine));
        assertEquals(0, scan(yours));
        assertEquals(2, alerts().size());

        // "mark as high priority" replaces the message by a copy with X-Priority: 1; the copy is not alerted
        int first;
        try (Cursor c = app.getContentResolver().query(MailProvider.notificationUri, null, "accountId=" + mine, null, null)) {
            c.moveToFirst();
            first = c.getInt(c.getColumnIndex("_id"));
        }
        assertTrue(AppHelper.markReadWithPriority(app, Integer.toString(first)));
        // the count is one as before: a scan that does not trust it checks the folder's messages
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("optimize_engine", false).apply();
        assertEquals(0, scan(mine));
        assertEquals(2, alerts().size());
    }

    /** A first scan alerts the mail already there; a message delivered after it is found once. */
    private void findsNewMailOnce(int id) throws Exception {
        deliver("Earlier", "Old news");
        assertEquals(0, scan(id));
        assertEquals(1, alerts().size());

        deliver("Lunch today?", "Meet at noon");
        assertEquals(0, scan(id));
        List<String[]> alerts = alerts();
        assertEquals(2, alerts.size());
        assertEquals("Ann Sender", alerts.get(1)[0]);
        assertEquals("Lunch today?", alerts.get(1)[1]);
        assertTrue(alerts.get(1)[2].contains("Meet at noon"));

        assertEquals(0, scan(id));
        assertEquals(2, alerts().size());
    }

    /**
     * One scan as the account manager starts it (createAccountThread), from behind runScan's licence check: its
     * connect and scan steps, then the result handed to the manager's listener as runScan's finally does.
     */
    private int scan(int id) throws Exception {
        ContentValues values = values(id);
        MailAccountThread thread = (MailAccountThread) call(manager, "createAccountThread", values);
        int result = 0;
        try {
            call(thread, "connect");
            if (values.getAsInteger("serverType") == 3) {
                call(thread, "scanEws");
            } else {
                call(thread, "scanAllFolders", false);
            }
        } catch (InvocationTargetException ex) {
            result = 1;
        } finally {
            MailHelper helper = (MailHelper) field(thread, "mailHelper");
            if (helper != null) helper.close(false);
            ((MailAccountThread.AccountListener) field(thread, "listener")).onFinished(thread, id, result);
            ShadowLooper.idleMainLooper();
        }
        return result;
    }

    private int account(int serverType, String host, String password, int interval) throws Exception {
        return account(serverType, host, password, interval, new ContentValues());
    }

    private int account(int serverType, String host, String password, int interval, ContentValues cv) throws Exception {
        cv.put("description", "Work");
        cv.put("serverType", serverType);
        cv.put("host", host);
        cv.put("use_tls", 0);
        cv.put("userName", StringCipher.encrypt(app, "", "me"));
        cv.put("password", StringCipher.encrypt(app, "", password));
        cv.put("checkInterval", interval);
        cv.put("primaryFolderName", "INBOX");
        Uri uri = app.getContentResolver().insert(MailProvider.accountUri, cv);
        int id = Integer.parseInt(uri.getPathSegments().get(1));
        cv.clear();
        cv.put("account_id", id);
        cv.put("name", "INBOX");
        cv.put("scanned", 1);
        app.getContentResolver().insert(MailProvider.folderUri, cv);
        return id;
    }

    private void update(int id, String column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        app.getContentResolver().update(MailProvider.accountUri, cv, "_id=?", new String[] {"" + id});
    }

    private ContentValues values(int id) {
        try (Cursor c = app.getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[] {"" + id}, null)) {
            c.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /** Delivers a message to me, and the same message (one Message-ID) to the other users named. */
    private void deliver(String subject, String body, String... others) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("ann@example.com", "Ann Sender"));
        message.setRecipients(MimeMessage.RecipientType.TO, "me@example.com");
        message.setSubject(subject);
        message.setText(body);
        message.saveChanges();
        mail.getUserManager().getUser("me").deliver(message);
        for (String other : others) {
            mail.getUserManager().getUser(other).deliver(message);
        }
    }

    /** The alert history rows AlertManager wrote: sender name, subject, body. */
    private List<String[]> alerts() throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MailProvider.notificationUri, null, null, null, "_id")) {
            while (c.moveToNext()) {
                String[] row = new String[3];
                String[] columns = {"data2", "data4", "data3"};
                for (int i = 0; i < 3; i++) {
                    String value = c.getString(c.getColumnIndex(columns[i]));
                    row[i] = value == null ? "" : StringCipher.decrypt(app, "", value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private Notification disconnectNotification() {
        String title = app.getString(R.string.disconnect_notification_title);
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
