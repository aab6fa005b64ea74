/*
 * Bridges the mail app's notifications to a watch extension. Add intents carry message details,
 * and insertEvent writes them as rows in a content provider, with a JSON "friend_key" holding
 * everything needed to act on the message later. When the watch reports one of three actions for
 * an event, dispatchAction reloads that row on a background thread and maps the action slot to a
 * command number saved in the JSON. It then runs the matching reply, delete, mark, archive or
 * launch routine, and most routines report the outcome through AppHelper.vibrateOnSend. The
 * service runs in the foreground on API 26 and later, and the accessoryEnabled flag read in
 * onCreate only decides whether Logger output is written.
 */
package com.pelvofen.mailapplib.accessory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.sonyericsson.extras.liveware.extension.util.a_2;
import com.sonyericsson.extras.liveware.extension.util.c.f;

import javax.mail.Flags;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Extends the library base class a_2 and overrides its one-letter hooks. The static hasReplyTo and
 * actionType fields are shared across instances and rewritten by every add intent;
 * accessoryEnabled belongs to each instance and is set in onCreate.
 */
public class NotificationExtension extends a_2 {

    private static final String TAG = "NotificationExtension";
    /**
     * Set true when the latest add intent carried a replyTo extra and false otherwise. Because it
     * is static, every instance in the process sees the value from the most recent intent.
     */
    public static boolean hasReplyTo;
    /**
     * Set once in onCreate. Every use only gates a Logger call, so it never changes which action
     * runs or its result.
     */
    private boolean accessoryEnabled = false;
    /**
     * Holds the type extra of the latest add intent; Bundle.getInt yields 0 when the extra is
     * missing. The same number is stored as "type" in the event JSON, where 0 selects the email
     * handling in every action routine.
     */
    public static int actionType = 0;

    public NotificationExtension() {
        super("com.pelvofen.mailapplib");
    }

    @Override
    protected boolean c() {
        return true;
    }

    @Override
    public void onCreate() {

        // The foreground notification is posted before the base onCreate runs; on API levels below
        // 26 this call does nothing.
        startForegroundChannel();
        super.onCreate();
        Log.d("SampleNotificationExt", "onCreate");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both conditions must hold. For example, show_accessory true with current_accessory left
        // at its default of -1 keeps logging off.
        if (sp.getBoolean("show_accessory", false) && sp.getInt("current_accessory", -1) == 1) {
            accessoryEnabled = true;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Both start entry points hand the intent to the same handler, which ignores everything
        // but the add action.
        handleAddIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        handleAddIntent(intent);
        return ret;
    }

    /**
     * Reads the add intent's extras. folder, msgId and notificationInfoId default to empty strings
     * when absent. accountId, replyTo and subject are copied only when replyTo is present, so an
     * event without replyTo stores empty reply fields, which the reply routines later read back as
     * empty strings.
     */
    private void handleAddIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if ("com.pelvofen.mailapplib.sony.action.add".equals(action)) {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("title");
            String message = bundle.getString("message");
            String folderName = bundle.containsKey("folder") ?
                    bundle.getString("folder") : "";

            String uid = bundle.containsKey("msgId") ?
                    bundle.getString("msgId") : "";

            String infoId = bundle.containsKey("notificationInfoId") ?
                    bundle.getString("notificationInfoId") : "";

            // A missing type extra gives 0, the email path in the action routines.
            actionType = bundle.getInt("type");

            String accountId = "";
            String replyTo = "";
            String subject = "";
            if (bundle.containsKey("replyTo")) {
                hasReplyTo = true;
                accountId = bundle.getString("accountId");
                replyTo = bundle.getString("replyTo");
                subject = bundle.getString("subject");
            }
            else {
                hasReplyTo = false;
            }

            // The base hook c(false) is called before the event row is written, and g() after it.
            c(false);

            Log.d("SampleNotificationExt", "onStart action: INTENT_ACTION_ADD");

            insertEvent(actionType, infoId, accountId, title, message, folderName, uid, replyTo, subject);
            g();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        Log.d("SampleNotificationExt", "onDestroy");
    }

    /**
     * Writes one unread, personal event row stamped with the current time. If the source-id lookup
     * returns -1, nothing is inserted and the method only logs the failure (when accessoryEnabled
     * is set).
     */
    private void insertEvent(int eventType, String notificationInfoId, String accountId, String title, String message, String folderName, String uid, String replyTo, String subject) {
        long eventTime = System.currentTimeMillis();
        long sourceId = com.sonyericsson.extras.liveware.extension.util.b.a.a(this,
                "EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION");

        if (sourceId == -1) {
            if (accessoryEnabled) Logger.info("SampleNotificationExt", "getSourceId failed: Sony extension device connected?");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("readStatus",
                Boolean.valueOf(false));
        values.put("display_name",
                title);
        values.put("message",
                message);
        values.put("personal",
                Integer.valueOf(1));

        values.put("publishedTime",
                Long.valueOf(eventTime));
        values.put("sourceId",
                Long.valueOf(sourceId));
        // Data needed later to act on the event from the watch
        JSONObject friendKey = new JSONObject();
        try {
            // The JSON keeps every field the action routines read back: notificationInfoId,
            // accountId, replyTo, subject, type, folder and msgId, plus the three command numbers.
            friendKey.put("notificationInfoId", notificationInfoId);
            friendKey.put("accountId", accountId);
            friendKey.put("replyTo", replyTo);
            friendKey.put("subject", subject);
            friendKey.put("type", eventType);
            friendKey.put("folder", folderName);
            friendKey.put("msgId", uid);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Command numbers are copied at insert time, so later preference changes don't affect
            // events already stored. With the defaults, slot 1 gives 0 (launch client), slot 2
            // gives 9 (archive) and slot 3 gives 2 (reply), following the switch in
            // dispatchAction.
            friendKey.put("cmd1", sp.getInt("command1", 0));
            friendKey.put("cmd2", sp.getInt("command2", 9));
            friendKey.put("cmd3", sp.getInt("command3", 2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put("friend_key",
                friendKey.toString());

        // Only these three exception types are caught, and each is only logged. In every case the
        // event is not stored and the caller is not told.
        try {
            getContentResolver()
                    .insert(com.sonyericsson.extras.liveware.a.a.a.a_2.a_5,
                            values);
        } catch (IllegalArgumentException e) {
            Log.e("SampleNotificationExt", "Failed to insert event", e);
        } catch (SQLException e) {
            Log.e("SampleNotificationExt", "Failed to insert event", e);
        } catch (SecurityException e) {
            Log.e("SampleNotificationExt", "Failed to insert event, is Live Ware Manager installed?", e);
        }
    }

    @Override
    protected void a(Intent intent) {
        // One of the three watch actions was chosen for an event
        String action = intent.getStringExtra("action");
        int eventId = intent.getIntExtra("event_id", -1);
        if ("action_1".equals(action)) {
            dispatchAction(eventId, 1);
        } else if ("action_2".equals(action)) {
            dispatchAction(eventId, 2);
        } else if ("action_3".equals(action)) {
            dispatchAction(eventId, 3);
        }
    }

    /**
     * Each action gets its own new thread, so the provider query, network sends and vibration run
     * off the calling thread. The account and sync broadcasts are sent first, then the event row
     * is loaded by _id and its friend_key JSON decides the command.
     */
    private void dispatchAction(final int eventId, final int which) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                AppHelper.sendAccountBroadcast(getApplicationContext());
                AppHelper.sendSyncBroadcast(getApplicationContext());
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(com.sonyericsson.extras.liveware.a.a.a.a_2.a_5, null,
                            "_id = " + eventId, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        // Getting data from JSON object
                        String jsonString = cursor.getString(
                                cursor.getColumnIndex("friend_key"));
                        JSONObject friendKey = new JSONObject(jsonString);
                        // Example: action_2 on an event inserted with default preferences gives
                        // cmd2 = 9, so archiveMessage runs. A command number not listed in the
                        // switch does nothing.
                        int cmd = getCommand(which, friendKey);
                        switch (cmd) {
                            case 2:
                                replyToEvent(eventId, which, friendKey);
                                break;
                            case 1:
                                deleteNotification(eventId, true);
                                break;
                            case 6:
                                deleteMessage(eventId, friendKey);
                                break;
                            case 4:
                                deleteAllNotifications();
                                break;
                            case 3:
                                markAsRead(eventId, friendKey);
                                break;
                            case 5:
                                markAsImportant(friendKey);
                                break;
                            case 9:
                                archiveMessage(eventId, friendKey);
                                break;
                            case 0:
                                // Case 0 falls through into default, which only breaks, so nothing
                                // else runs after launchClient.
                                launchClient(eventId, which, friendKey);
                            default:
                                break;
                        }
                    } else {
                        // If the row is missing, the action is only logged and no vibration
                        // feedback is given.
                        if (accessoryEnabled) Logger.error("SampleNotificationExt", "reply info missing");
                    }
                } catch (JSONException e) {
                    // A malformed friend_key is printed and the action is dropped without
                    // feedback.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Deletes the event row by _id and counts exactly one affected row as success. Callers that do
     * more work pass vibrate=false, so the user gets a single vibration at the end instead of two.
     */
    private void deleteNotification(int eventId, boolean vibrate) {
        int rows = getContentResolver().delete(com.sonyericsson.extras.liveware.a.a.a.a_2.a_5,
                "_id=?",
                new String[] { Integer.toString(eventId) });
        if (rows == 1) {
            if (accessoryEnabled) Logger.info(TAG, "Deleted Sony notification: " + eventId);
            if (vibrate) {
                AppHelper.vibrateOnSend(getApplicationContext(), true);
            }
        } else {
            if (accessoryEnabled) Logger.warn(TAG, "Cannot delete Sony notification: " + eventId);
            if (vibrate) {
                AppHelper.vibrateOnSend(getApplicationContext(), false);
            }
        }
    }

    /**
     * The watch event is removed first, whatever happens afterwards. Only type 0 with accountId,
     * folder and msgId all present reaches deleteFromServer; every other case ends with a failure
     * vibration.
     */
    private void deleteMessage(int eventId, JSONObject jsonObject) {
        boolean mDeleted = false;
        deleteNotification(eventId, false);
        String accountId;
        String uid;
        String folderName;

        int type = 0;
        // A missing or non-integer type leaves 0, the same value as an email event.
        if (jsonObject.has("type")) {
            try {
                type = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            if (accessoryEnabled) Logger.info(TAG, "Sony: Attempting to delete the message");
            try {
                if (jsonObject.has("accountId")
                        && jsonObject.has("folder")
                        && jsonObject.has("msgId")) {
                    accountId = jsonObject.getString("accountId");
                    uid = jsonObject.getString("msgId");
                    folderName = jsonObject.getString("folder");
                    mDeleted = AppHelper.deleteFromServer(getApplicationContext(), accountId, folderName, uid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            if (accessoryEnabled) Logger.info(TAG, "Sony: Delete message not supported for SMS");
        } else {
            if (accessoryEnabled) Logger.info(TAG, "Sony: Delete message not supported");
        }

        AppHelper.vibrateOnSend(getApplicationContext(), mDeleted);
    }

    /**
     * Success is judged only by whether the library call returns something other than -1, and that
     * result drives the single vibration.
     */
    private void deleteAllNotifications() {
        long sourceId = com.sonyericsson.extras.liveware.extension.util.b.a.a(getApplicationContext());
        boolean mDeleted = (sourceId != -1);
        if (mDeleted) {
            if (accessoryEnabled) Logger.info(TAG, "Sony watch: Delete all success: mDeleted");
        } else {
            if (accessoryEnabled) Logger.warn(TAG, "Sony watch: Delete all failed");
        }

        AppHelper.vibrateOnSend(getApplicationContext(), mDeleted);
    }

    /**
     * Removes the watch event, then for email events sets the SEEN flag on the server copy through
     * AppHelper.flagMessage. Other types and missing keys end with a failure vibration.
     */
    private void markAsRead(int eventId, JSONObject jsonObject) {
        boolean success = false;
        deleteNotification(eventId, false);
        String accountId;
        String uid;
        String folderName;

        int type = 0;
        if (jsonObject.has("type")) {
            try {
                type = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            if (accessoryEnabled) Logger.info(TAG, "Sony: Attempting to mark message as read");
            try {
                if (jsonObject.has("accountId")
                        && jsonObject.has("folder")
                        && jsonObject.has("msgId")) {
                    accountId = jsonObject.getString("accountId");
                    uid = jsonObject.getString("msgId");
                    folderName = jsonObject.getString("folder");
                    Flags flags = new Flags();
                    flags.add(Flags.Flag.SEEN);
                    success = AppHelper.flagMessage(getApplicationContext(), accountId, folderName, uid, flags);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppHelper.vibrateOnSend(getApplicationContext(), success);
    }

    /**
     * Leaves the watch event in place. For email events with all three keys, it calls
     * appendMessageWithHeader with X-Priority set to "1", and the result drives the vibration.
     */
    private void markAsImportant(JSONObject jsonObject) {
        boolean success = false;

        String accountId;
        String uid;
        String folderName;

        int type = 0;
        if (jsonObject.has("type")) {
            try {
                type = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            if (accessoryEnabled) Logger.info(TAG, "Sony: Attempting to mark message as read");
            try {
                if (jsonObject.has("accountId")
                        && jsonObject.has("folder")
                        && jsonObject.has("msgId")) {
                    accountId = jsonObject.getString("accountId");
                    uid = jsonObject.getString("msgId");
                    folderName = jsonObject.getString("folder");

                    success = AppHelper.appendMessageWithHeader(getApplicationContext(), accountId, folderName, uid, "X-Priority", "1");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppHelper.vibrateOnSend(getApplicationContext(), success);
    }

    /**
     * Removes the watch event, then archives only when notificationInfoId is present and the type
     * is 0. moveToArchive receives just that id, not the account or folder, and any exception from
     * it counts as not archived.
     */
    private void archiveMessage(int eventId, JSONObject jsonObject) {
        boolean mArchived = false;
        deleteNotification(eventId, false);
        String infoId = null;
        int type = 0;
        if (jsonObject.has("type")) {
            try {
                type = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject.has("notificationInfoId")) {
            try {
                infoId = jsonObject.getString("notificationInfoId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (type == 0) {
                if (accessoryEnabled) Logger.info(TAG, "Sony: Attempting to archive");
                try {
                    mArchived = AppHelper.moveToArchive(getApplicationContext(), infoId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        AppHelper.vibrateOnSend(getApplicationContext(), mArchived);
    }

    /**
     * Picks cmd1, cmd2 or cmd3 by slot; a slot outside 1 to 3 returns 0. When the key is missing
     * or not an int, slots 1 and 2 fall back to 2 (reply) and slot 3 falls back to 0 (launch
     * client).
     */
    private int getCommand(int which, JSONObject jsonObject) {
        int cmd = 0;
        try {
            if (which == 1) {
                cmd = jsonObject.getInt("cmd1");
            } else if (which == 2) {
                cmd = jsonObject.getInt("cmd2");
            } else if (which == 3) {
                cmd = jsonObject.getInt("cmd3");
            }
        } catch (JSONException e) {
            if (which == 1 || which == 2) {
                cmd = 2;
            }
        }
        return cmd;
    }

    /**
     * For email events, looks up the account row to get clientPackageName and opens that client at
     * the notification id. For other types, opens the package stored in sms_package_name. Feedback
     * is a success vibration whether or not the launch worked.
     */
    private void launchClient(int eventId, int which, JSONObject jsonObject) {
        Log.i(TAG, "" + eventId + ":" + which + jsonObject);
        String accountId = "1";
        int type = 0;
        // insertEvent stores notificationInfoId as a string. getInt converts a numeric string such
        // as "42" to 42, while an empty or non-numeric one throws and leaves -1. accountId
        // likewise stays "1" when its key is missing.
        int nId = -1;
        Cursor cursor = null;
        String clientType = "";
        if (jsonObject.has("type")) {
            try {
                type = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            try {
                accountId = jsonObject.getString("accountId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                nId = jsonObject.getInt("notificationInfoId");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                cursor = getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[]{accountId}, null);
                if (cursor != null) {
                    // If no account row matches, the column read throws and the catch absorbs it,
                    // leaving clientType empty.
                    cursor.moveToFirst();
                    clientType = cursor.getString(cursor.getColumnIndex("clientPackageName"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                // Integer.parseInt throws on a non-numeric accountId; that and any launch failure
                // are only logged.
                AppHelper.launchEmailClient(getApplicationContext(), Integer.parseInt(accountId), clientType, nId);
            } catch (Exception e) {
                if (accessoryEnabled) Logger.info(TAG, "cannot launch email client: " + clientType);
            }
        }
        else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            clientType = sp.getString("sms_package_name", "");
            try {
                AppHelper.startEmailApp(getApplicationContext(), clientType);
            } catch (Exception e) {
                if (accessoryEnabled) Logger.info(TAG, "cannot launch email client: " + clientType);
            }
        }
        AppHelper.vibrateOnSend(getApplicationContext(), true);
    }

    /**
     * Type 0 is answered by email and any other value by SMS. A single vibration reports whether
     * the reply went out.
     */
    private void replyToEvent(int eventId, int which, JSONObject friendKey) {
        boolean mSent = false;
        int type = 0;
        if (friendKey.has("type")) {
            try {
                type = friendKey.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (type == 0) {
            mSent = replyByEmail(eventId, which, friendKey);
        } else {
            // Sms
            mSent = replyBySms(which, friendKey);
        }

        AppHelper.vibrateOnSend(getApplicationContext(), mSent);
    }

    /**
     * The reply text is the stored preference for the slot, reduced to plain text with Jsoup. An
     * empty text, or a slot outside 1 to 3 that leaves it null, sends nothing and returns false.
     */
    private boolean replyBySms(int which, JSONObject jsonObject) {
        boolean sent = false;
        String toAddress;
        String message = null;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            toAddress = jsonObject.getString("replyTo");
            if (which == 1) {
                message = pref.getString("accessory_action1_data", "");
            } else if (which == 2) {
                message = pref.getString("accessory_action2_data", "");
            } else if (which == 3) {
                message = pref.getString("accessory_action3_data", "");
            }
            if (!TextUtils.isEmpty(message)) {
                message = Jsoup.parse(message).text();
                AppHelper.sendSms(getApplicationContext(), toAddress, message);
                sent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (accessoryEnabled) Logger.error(TAG, "Sony watch cannot reply to sms");
        }
        return sent;
    }

    /**
     * Builds a reply to replyTo with subject "Re: " plus the original subject, then loads the
     * account row to choose how to send it. Unlike replyBySms, any slot other than 1 or 2 uses the
     * third action's text.
     */
    private boolean replyByEmail(int eventId, int which, JSONObject jsonObject) {
        boolean sent = false;
        Cursor cursor = null;
        try {
            if (accessoryEnabled) Logger.debug("SampleNotificationExt", "Sony reply: " + eventId);
            String accountId = jsonObject.getString("accountId");
            int activeProfileId;
            String replyTo;
            String replySubject;
            String replyMessage = "";
            replySubject = "Re: " + jsonObject.getString("subject");
            replyTo = jsonObject.getString("replyTo");

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            cursor = getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[]{accountId},
                    null);
            // serverType stays 1 when the query returns no cursor. That takes the non-EWS branch,
            // where a null cursor means nothing is sent and false is returned.
            int serverType = 1;
            if (null != cursor) {
                cursor.moveToFirst();
                serverType = cursor.getInt(cursor.getColumnIndex("serverType"));
            }
            if (which == 1) {
                replyMessage = pref.getString("accessory_action1_data", "");
            } else if (which == 2) {
                replyMessage = pref.getString("accessory_action2_data", "");
            } else {
                replyMessage = pref.getString("accessory_action3_data", "");
            }
            // Server type 3 is an EWS account
            if (serverType == 3) {
                String server = cursor.getString(cursor.getColumnIndex("host"));
                String user = cursor.getString(cursor.getColumnIndex("userName"));
                // The stored username and password are decrypted before use. An empty password is
                // passed on unchanged.
                user = StringCipher.decrypt(getApplicationContext(), "<cipher-key>", user);
                String password = cursor.getString(cursor.getColumnIndex("password"));
                if (!TextUtils.isEmpty(password)) {
                    password = StringCipher.decrypt(getApplicationContext(), "<cipher-key>", password);
                }
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                String serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));
                MailHelper mailHelper = new MailHelper(server, user, password, domain, serviceUrl);
                MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
                // The helper is opened with server type 3 before its EWS driver is taken.
                // Reachability is checked before sending, and an unreachable server leaves sent
                // false.
                mailHelper.open(getApplicationContext(), 3,
                        false, props);

                com.pelvofen.mailapplib.ews.EwsDriver ewsDriver = mailHelper.getEwsDriver();
                // Only this branch strips HTML from the reply text; the SMTP branch below passes
                // the preference text unchanged.
                replyMessage = Jsoup.parse(replyMessage).text();
                if (ewsDriver.isReachable()) {
                    AppHelper.sendEwsMessage(ewsDriver, replyTo, replySubject, replyMessage);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext());
                    activeProfileId = sp.getInt("active_profile_id", 1);
                    String profileName = MailProvider.Profile.getProfileName(
                            getApplicationContext(), Integer.toString(activeProfileId));
                    // A sent reply is also recorded in the alert history under the active
                    // profile's name, with profile id 1 as the default.
                    AppHelper.logAlertHistory(getApplicationContext(), profileName,
                            null, replyTo, replySubject,
                            128,
                            0,
                            -1);
                    sent = true;
                } else {
                    if (accessoryEnabled) Logger.error("SampleNotificationExt", "EWS: checkAccount failed");
                }
            } else {
                if (null != cursor) {
                    int accountType =
                            cursor.getInt(cursor.getColumnIndex("type"));
                    String smtpHost =
                            cursor.getString(cursor.getColumnIndex("smtp_host"));
                    String smtpPort =
                            cursor.getString(cursor.getColumnIndex("smtp_port"));
                    String senderUserName =
                            cursor.getString(cursor.getColumnIndex("userName"));
                    // The sender username and address are always decrypted, and the password only
                    // when it is non-empty.
                    senderUserName = StringCipher.decrypt(getApplicationContext(), "<cipher-key>", senderUserName);
                    String senderPassword =
                            cursor.getString(cursor.getColumnIndex("password"));
                    if (!TextUtils.isEmpty(senderPassword)) {
                        senderPassword = StringCipher.decrypt(getApplicationContext(), "<cipher-key>", senderPassword);
                    }
                    String senderAddress =
                            cursor.getString(cursor.getColumnIndex("emailAddress"));
                    senderAddress = StringCipher.decrypt(getApplicationContext(), "<cipher-key>", senderAddress);
                    int use_tls = cursor.getInt(cursor.getColumnIndex("use_tls"));
                    // use_tls is stored as an int, and only 1 turns TLS on.
                    boolean useTls = (use_tls == 1) ? true : false;
                    AppHelper.sendEmail(getApplicationContext(), accountType, smtpHost,
                            smtpPort, useTls, senderUserName, senderPassword, senderAddress,
                            replyTo, replySubject, replyMessage);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext());
                    activeProfileId = sp.getInt("active_profile_id",
                            1);
                    String profileName = MailProvider.Profile.getProfileName(
                            getApplicationContext(), Integer.toString(activeProfileId));
                    AppHelper.logAlertHistory(getApplicationContext(), profileName,
                            null, replyTo, replySubject,
                            128,
                            0,
                            -1);
                    // sent becomes true once sendEmail and the history logging return without
                    // throwing.
                    sent = true;
                }
            }
        } catch (SQLException e1) {
            // Every failure leaves sent false and is logged only when accessoryEnabled is set. The
            // finally block closes the cursor on every path.
            if (accessoryEnabled) Logger.error("SampleNotificationExt", "Caught specific exception: " + e1.getMessage());
        } catch (SecurityException e1) {
            if (accessoryEnabled) Logger.error("SampleNotificationExt", "Caught specific exception: " + e1.getMessage());
        } catch (IllegalArgumentException e1) {
            if (accessoryEnabled) Logger.error("SampleNotificationExt", "Caught specific exception: " + e1.getMessage());
        } catch (JSONException e1) {
            if (accessoryEnabled) Logger.error("SampleNotificationExt", "Caught specific exception: " + e1.getMessage());
        } catch (Exception e) {
            if (accessoryEnabled) Logger.error("SampleNotificationExt", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sent;
    }

    @Override
    protected f b() {
        return new RegistrationInfo(this);
    }

    @Override
    public void a(boolean result) {
        super.a(result);
        Log.d("SampleNotificationExt", "onRegisterResult");
    }

    @Override
    protected void a() {
    }

    /**
     * On API 26 and later, creates a low-importance channel with no sound and no badge, then keeps
     * the service in the foreground with notification id 1. Creating a channel whose id already
     * exists is allowed by the platform, so repeated onCreate calls don't fail here.
     */
    public void startForegroundChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(AppConstants.notificationChannelId,
                    AppConstants.appName, importance);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(this, AppConstants.notificationChannelId)
                    .setContentTitle("Sony Watch Extension")
                    .setContentText("Enabling smartwatch commands")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .build();
            startForeground(1, notification);
        }
    }
}
