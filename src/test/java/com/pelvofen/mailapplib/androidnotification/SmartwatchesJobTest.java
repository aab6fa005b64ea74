package com.pelvofen.mailapplib.androidnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.p;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.CardEvent;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.accessory.NotificationExtension;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.pebble.PebbleManager;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.qualcomm.toq.DeckOfCardsService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job "smartwatches": a new-mail alert reaches the chosen watch and the watch's commands come back. */
@RunWith(RobolectricTestRunner.class)
public class SmartwatchesJobTest {

    private Application app;
    private SharedPreferences prefs;
    private int infoId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Screens.provider();
        ContentValues mail = new ContentValues();
        mail.put("replyTo", "alice@example.com");
        mail.put("data2", "Alice");
        mail.put("data4", "Lunch?");
        mail.put("data3", "See you at noon");
        mail.put("type", 0);
        infoId = (int) ContentUris.parseId(app.getContentResolver().insert(MailProvider.notificationUri, mail));
        forget(ToqManager.class);
        forget(PebbleManager.class);
    }

    @After
    public void tearDown() throws Exception {
        forget(ToqManager.class);
        forget(PebbleManager.class);
    }

    @Test
    public void toqGetsCardAndNotificationAndItsRemoveAndHighPriorityOptionsComeBack() throws Exception {
        prefs.edit().putBoolean("show_accessory", true).putInt("current_accessory", 0)
                .putInt("command1", 1).putInt("command2", 5).commit(); // the card offers "Remove" and "Mark as high priority"
        DeckOfCardsService toqApp = Screens.toqApp();
        ToqManager.getInstance(app);
        ShadowLooper.idleMainLooper();
        ToqManager.getInstance(app).install(app);

        AccessoryNotifier.sendToqAlert(app, Integer.toString(infoId), "Alice", "Lunch?", "See you at noon");

        assertEquals(Integer.toString(infoId), toqApp.decks.get(app.getPackageName()).getListCard().get(0).getId());
        assertEquals("Alice", toqApp.notifications.get(toqApp.notifications.size() - 1).getCard().getTitleText());

        // the card's "Remove" menu option removes the card from the deck
        choose(toqApp, infoId, CommandMapper.commandName(1));
        for (int i = 0; i < 50 && toqApp.decks.get(app.getPackageName()).getListCard().size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, toqApp.decks.get(app.getPackageName()).getListCard().size());

        // a card of a mail on the server: "Mark as high priority" marks that mail
        MailFixture mail = new MailFixture(app);
        try {
            int report = mail.alert("Report", "attached", "attached");
            AccessoryNotifier.sendToqAlert(app, Integer.toString(report), "Bob", "Report", "attached");
            choose(toqApp, report, CommandMapper.commandName(5));
            MailFixture.await(() -> mail.find("INBOX", "Report") != null
                    && "1".equals(mail.find("INBOX", "Report").getMimeMessage().getHeader("X-Priority", null)));
        } finally {
            mail.greenMail.stop();
        }
    }

    /** The Toq app hands on the option chosen on a card's menu. */
    private void choose(DeckOfCardsService toqApp, int cardId, int option) throws Exception {
        Bundle event = new Bundle();
        event.putString("cardId", Integer.toString(cardId));
        event.putInt("eventType", 5);
        event.putString("selectedMenuOption", app.getString(option));
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(event);
        parcel.setDataPosition(0);
        toqApp.callbacks.get(app.getPackageName()).onResult(CardEvent.CREATOR.createFromParcel(parcel));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pebbleGetsSummaryThenBodyOnAckAndRetriesOnNack() throws Exception {
        prefs.edit().putBoolean("show_accessory", true).putInt("current_accessory", 3).commit();
        Robolectric.setupContentProvider(PebbleApp.class, "com.getpebble.android.provider.basalt");

        AccessoryNotifier.updatePebbleNotification(app, infoId);
        assertEquals(1, sent(infoId, "Lunch?"));

        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE_NACK").putExtra("transaction_id", infoId));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 50 && sent(infoId, "Lunch?") < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, sent(infoId, "Lunch?"));

        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE_ACK").putExtra("transaction_id", infoId));
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent(infoId, "See you at noon"));

        // a command from the watch app is acknowledged
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", AppConstants.pebbleUuid)
                .putExtra("transaction_id", 7)
                .putExtra("msg_data", "[{\"key\":0,\"type\":\"string\",\"length\":0,\"value\":\"" + infoId + "\"},"
                        + "{\"key\":9,\"type\":\"int\",\"length\":1,\"value\":3}]"));
        // and so is a message that carries no command
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", AppConstants.pebbleUuid)
                .putExtra("transaction_id", 8)
                .putExtra("msg_data", "[{\"key\":0,\"type\":\"string\",\"length\":0,\"value\":\"" + infoId + "\"}]"));
        ShadowLooper.idleMainLooper();
        List<Integer> acked = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.getpebble.action.app.ACK".equals(sent.getAction())) {
                acked.add(sent.getIntExtra("transaction_id", -1));
            }
        }
        assertTrue(acked.toString(), acked.contains(7) && acked.contains(8));
    }

    @Test
    public void sonyGetsEventRowsAndTheHostsWatchActionReachesThatEventsMailOnly() throws Exception {
        prefs.edit().putBoolean("show_accessory", true).putInt("current_accessory", 1).putInt("command1", 6).commit();
        SmartConnect host = Robolectric.setupContentProvider(SmartConnect.class,
                "com.sonyericsson.extras.liveware.aef.notification");
        MailFixture mail = new MailFixture(app);
        try {
            String[] ids = new String[2];
            String[] subjects = {"Lunch", "Report"};
            for (int i = 0; i < 2; i++) {
                int alert = mail.alert(subjects[i], "text", "text");
                ids[i] = mail.messageId;
                shadowOf(app).clearStartedServices();
                AccessoryNotifier.sendSonyNotification(app, Integer.toString(alert), Integer.toString(mail.accountId),
                        "Bob", subjects[i], "INBOX", ids[i], "bob@toq.test", subjects[i]);
                Robolectric.buildService(NotificationExtension.class, shadowOf(app).getNextStartedService()).create().startCommand(0, i);
            }
            assertEquals("Bob", host.events.get(1).getAsString("display_name"));
            assertEquals("Report", host.events.get(2).getAsString("message"));

            // the host's broadcast: the watch's first action (command1 = delete message) on the second event
            shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent("com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL")
                    .putExtra("action", "action_1").putExtra("event_id", 2));
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(NotificationExtension.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(NotificationExtension.class, started).create().startCommand(0, 3);
            MailFixture.await(() -> mail.find("INBOX", ids[1]) == null && !host.events.containsKey(2));
            assertTrue(mail.find("INBOX", ids[0]) != null && host.events.containsKey(1));
        } finally {
            mail.greenMail.stop();
        }
    }

    @Test
    public void wearNotificationCarriesWatchActionsAndWatchCommandReachesCommandReceiver() throws Exception {
        new MessageNotifier.Builder().setContext(app).setInfoId(infoId).setRequestCode(0).setSender("Alice")
                .setSubject("Lunch?").setBody("See you at noon").setTicker("").build().postNotifications();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        List<NotificationCompat.Action> actions = new NotificationCompat.WearableExtender(posted).getActions();
        assertEquals(3, actions.size());
        assertEquals(1, actions.get(2).getRemoteInputs().length); // command3 = reply with preset replies

        // a command sent by the watch app (op 3, cmd 17 = toggle alerts) reaches CommandReceiver
        p request = p.a("/watch-only");
        request.a().a("op", 3);
        request.a().a(app.getPackageName() + ".intent.action.cmd", app.getPackageName() + ".intent.action.status_cmd");
        request.a().a("cmd_id", 17);
        request.a().a("notification_id", 1);
        request.a().a("notification_info_id", infoId);
        Object put = request.b();
        Field item = put.getClass().getDeclaredField("item");
        item.setAccessible(true);
        final DataItem dataItem = (DataItem) item.get(put);
        WearAppReceiveService receiver = Robolectric.buildService(WearAppReceiveService.class).create().get();
        receiver.a(new g(Collections.<com.google.android.gms.wearable.f>singletonList(new com.google.android.gms.wearable.f() {
            @Override
            public int c() {
                return 1;
            }

            @Override
            public DataItem b() {
                return dataItem;
            }
        })));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("alerts_enabled", true));
    }

    @Test
    public void noWatchConnectedLeavesThePhoneAlertAndSaysSo() {
        ShadowLog.clear();
        AccessoryNotifier.sendWatchAppNotification(app, 5, infoId, "ticker", "Alice", "Lunch?", "");
        Intent send = shadowOf(app).getNextStartedService();
        Robolectric.buildService(WearAppSendService.class, send).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        boolean told = false;
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            told |= log.msg.contains("Cannot communicate with watch app: Turn watch only OFF");
        }
        assertTrue(told);
    }

    private int sent(int transactionId, String text) {
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.getpebble.action.app.SEND".equals(sent.getAction())
                    && sent.getIntExtra("transaction_id", -1) == transactionId
                    && sent.getStringExtra("msg_data").contains(text)) {
                n++;
            }
        }
        return n;
    }

    private static void forget(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The Pebble app's state provider: a watch is connected and takes app messages. */
    public static class PebbleApp extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor state = new MatrixCursor(new String[]{"connected", "app_messages", "data_logging",
                    "major", "minor", "point", "tag"});
            state.addRow(new Object[]{1, 1, 1, 4, 0, 0, ""});
            return state;
        }
    }

    /** The SmartConnect host's notification provider: one source, and the events it is given, by their _id. */
    public static class SmartConnect extends TestProvider {
        final Map<Integer, ContentValues> events = new ConcurrentHashMap<>();
        private int lastId;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "friend_key"});
            if (uri.getPath().endsWith("source")) {
                rows.addRow(new Object[]{1, null});
            } else {
                int id = id(selection, args);
                if (events.containsKey(id)) {
                    rows.addRow(new Object[]{id, events.get(id).getAsString("friend_key")});
                }
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().endsWith("event")) {
                events.put(++lastId, values);
            }
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return events.remove(id(selection, args)) != null ? 1 : 0;
        }

        /** The event named by "_id = n", or by "_id=?" and its argument. */
        private static int id(String selection, String[] args) {
            return Integer.parseInt(args != null ? args[0] : selection.replaceAll("\\D", ""));
        }
    }

    public abstract static class TestProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
