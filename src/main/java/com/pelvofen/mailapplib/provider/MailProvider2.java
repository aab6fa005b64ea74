/*
 * Implements a content provider that maps nineteen URI paths onto nineteen SQLite tables and sends
 * every delete, insert, query and update through a UriMatcher code to a fixed table name. The
 * nested DatabaseHelper builds the schema and seeds popup styles, vibrate patterns and canned
 * replies on first open. On upgrade it either rebuilds an obsolete database while carrying the
 * account rows across, or steps the schema up one version per call until it reaches 55. Inserts
 * announce the new row through a delayed, de-duplicated message handled on a Handler, while
 * deletes and updates notify the content resolver at once. The static matcher must be filled by
 * initUriMatcher before the data methods run, since they call it directly, and the database is
 * opened lazily on the first data call.
 */
package com.pelvofen.mailapplib.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.logging.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements Handler.Callback so that the handler built in the constructor delivers the delayed
 * notification messages from scheduleNotify back to handleMessage on this same instance.
 */
public class MailProvider2 extends ContentProvider implements Handler.Callback {

    /**
     * Static, so one matcher is shared by every instance of the provider. match returns the
     * integer code registered in initUriMatcher, or UriMatcher.NO_MATCH for anything else, and
     * that value lands in the default branch of each switch below.
     */
    private static UriMatcher uriMatcher;
    /**
     * Becomes true once initUriMatcher has registered all nineteen paths; nothing in this class
     * sets it back to false.
     */
    private static boolean uriMatcherReady;

    /**
     * The full class name serves as the log tag for both the provider and the nested helper, which
     * reads this outer field.
     */
    private final String logTag = MailProvider2.class.getName();
    /**
     * Created in onCreate. The database file is not opened until the first getWritableDatabase
     * call in delete, insert, query or update, and that call is also when DatabaseHelper.onCreate
     * or onUpgrade runs.
     */
    private DatabaseHelper dbHelper;

    // observer support
    private final Handler handler;
    /**
     * Maps a URI's string form to the URI waiting for a delayed notification. A key that is
     * present means a message is already queued for it, so scheduleNotify skips it. Hashtable
     * rejects null keys, but uri.toString() never returns null.
     */
    private final Hashtable<String, Uri> pendingUris;

    /**
     * Rebuilds the static matcher from scratch each time it is called, so a second call discards
     * earlier registrations. Each path is matched exactly, with no wildcard segment. A URI with an
     * id appended, such as the ones insert returns, therefore matches no code and falls to the
     * default branches.
     */
    protected  void initUriMatcher() {
        // initialize the uris
        MailProvider.initUris();

        // The constructor argument is the code returned for the root path; unregistered paths also
        // yield NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AppConstants.providerAuthority, "batteryAlert", 1);
        uriMatcher.addURI(AppConstants.providerAuthority, "account", 2);
        uriMatcher.addURI(AppConstants.providerAuthority, "folder", 3);
        uriMatcher.addURI(AppConstants.providerAuthority, "history", 4);
        uriMatcher.addURI(AppConstants.providerAuthority, "profile", 5);
        uriMatcher.addURI(AppConstants.providerAuthority, "alert", 6);
        uriMatcher.addURI(AppConstants.providerAuthority, "trigger", 7);
        uriMatcher.addURI(AppConstants.providerAuthority, "schedule", 8);
        uriMatcher.addURI(AppConstants.providerAuthority, "message", 9);
        // The code, not the order of registration, picks the table. msg taking 16 between message
        // and ews changes nothing, but each switch in delete, insert, query and update must use
        // the same number for the same path.
        uriMatcher.addURI(AppConstants.providerAuthority, "msg", 16);
        uriMatcher.addURI(AppConstants.providerAuthority, "ews", 10);
        uriMatcher.addURI(AppConstants.providerAuthority, "data", 11);
        uriMatcher.addURI(AppConstants.providerAuthority, "popup", 12);
        uriMatcher.addURI(AppConstants.providerAuthority, "vibrate", 13);
        uriMatcher.addURI(AppConstants.providerAuthority, "autoRespond", 14);
        uriMatcher.addURI(AppConstants.providerAuthority, "notification", 15);
        uriMatcher.addURI(AppConstants.providerAuthority, "canned", 17);
        uriMatcher.addURI(AppConstants.providerAuthority, "email", 18);
        uriMatcher.addURI(AppConstants.providerAuthority, "contact", 19);

        uriMatcherReady = true;
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that runs this constructor.
     * handleMessage therefore runs on that thread, not on the thread that called insert.
     */
    public MailProvider2() {
        handler = new Handler(this);
        pendingUris = new Hashtable<String, Uri>();
    }

    /**
     * Queues at most one notification per distinct URI string, delivered 500 ms later. insert
     * passes the URI with the new row id appended, so inserting rows 5 and 6 queues two separate
     * messages. Two calls that produce the same URI string within the delay send only one.
     */
    private synchronized void scheduleNotify(Uri uri) {
        // coalesce change notifications for the same uri
        if (!pendingUris.containsKey(uri.toString())) {
            // what is set to 0 but handleMessage never reads it. The URI travels as a string in
            // the Bundle under the key uri and is looked up again on delivery.
            Message m = new Message();
            m.what = 0;
            Bundle b = new Bundle();
            String uriString = uri.toString();
            b.putString("uri", uriString);
            m.setData(b);
            handler.sendMessageDelayed(m, 500);
            // Recorded in the same synchronized call that posts the message, so a second
            // scheduleNotify for the same URI cannot slip in between the check and the put.
            pendingUris.put(uriString, uri);
        }
    }

    /**
     * Sends the change through the ContentResolver, then removes the URI from pendingUris, so a
     * later insert that produces the same URI queues a fresh message. Being synchronized, it
     * cannot interleave with scheduleNotify on the map.
     */
    private synchronized void notifyUri(Uri arg) {
        if (arg != null) {
            Context context = getContext();
            if (context != null) {
                ContentResolver rm = context.getContentResolver();
                rm.notifyChange(arg, null);
                pendingUris.remove(arg.toString());
            }
        } else {
            // A null URI reaches this branch when handleMessage finds no entry for the string
            // carried in the message.
            Logger.error(logTag, "processNotifications: Null uri");
        }
    }

    /**
     * Looks up the URI by the string in the message's Bundle and hands it to notifyUri.
     * Hashtable.get returns null when the entry is missing, and notifyUri then logs instead of
     * notifying. Returning true tells the Handler the message has been consumed.
     */
    @Override // Callback
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            Bundle b = msg.getData();
            String uriString = b.getString("uri");
            Uri U = pendingUris.get(uriString);
            notifyUri(U);
        }
        return true;
    }

    /**
     * Only logs the package name and builds the helper; no database is opened here. Schema
     * creation or upgrade is deferred to the first data call. The method returns true whether or
     * not a Context was available.
     */
    @Override // ContentProvider
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            String pckName = context.getPackageName();
            Log.d(logTag, "Provider Package = " + pckName);
        }

        // getContext() is passed straight through to the helper. The helper's own methods also
        // call the outer getContext() for string resources and shared preferences.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }


    /**
     * Owns the schema: the nineteen CREATE statements, the seed rows, the rebuild path for an
     * obsolete database, and the upgrade chain that moves one version per call. SQLiteOpenHelper
     * runs onCreate and onUpgrade inside a transaction. An exception that escapes either one rolls
     * back everything that step did and leaves the stored version unchanged.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Each string below is the full current definition of one table. Tables created by
         * onCreate must end up with the same shape as those produced by upgradeFrom from any older
         * version. A column added here therefore also needs an ALTER in a new upgradeFrom case, a
         * version bump in the constructor, and, for a new table, a DROP in dropAllTables.
         */
        private final String batteryAlertSql;
        private final String accountSql;
        private final String folderSql;
        private final String historySql;
        private final String profileSql;
        private final String alertSql;
        private final String triggerSql;
        private final String scheduleSql;
        private final String messageSql;
        private final String msgSql;
        private final String ewsSql;
        private final String dataSql;
        private final String popupSql;
        private final String vibrateSql;
        private final String autoRespondSql;
        private final String notificationSql;
        private final String cannedSql;
        private final String emailSql;
        private final String contactSql;

        DatabaseHelper(Context context) {
            // 55 is the schema version SQLiteOpenHelper compares with the number stored in the
            // file. No file means onCreate runs; a lower stored number means onUpgrade runs.
            // upgradeFrom's last case, 54, moves to exactly 55. The null factory selects the
            // default cursor factory.
            super(context, AppConstants.databaseName, null, 55);

            // setup the SQL for tables

            batteryAlertSql = "CREATE TABLE batteryAlert ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "overrideSilent INTEGER DEFAULT 0, "
                    + "overrideVolume INTEGER DEFAULT 0, "
                    + "soundFile TEXT, "
                    + "soundType INTEGER DEFAULT 0, "
                    + "displayName TEXT, "
                    + "vibrateId TEXT DEFAULT '1', "
                    + "accessoryVibrateId TEXT DEFAULT '1', "
                    + "vibrateOnSound INTEGER DEFAULT 1, "
                    + "accessoryIsVibrate INTEGER DEFAULT 1, "
                    + "triggerLevel INTEGER DEFAULT 0, "
                    + "active INTEGER DEFAULT 0, "
                    + "overrideNotifications INTEGER DEFAULT 0, "
                    + "showPopup INTEGER DEFAULT 0, "
                    + "showSystemTray INTEGER DEFAULT 0, "
                    + "showPebble INTEGER DEFAULT 0, "
                    + "showSony INTEGER DEFAULT 0, "
                    + "showLiveView INTEGER DEFAULT 0, "
                    + "showMetaWatch INTEGER DEFAULT 0, "
                    + "showMotoActv INTEGER DEFAULT 0, "
                    + "showAccessory INTEGER DEFAULT 0, "
                    + "enabled INTEGER DEFAULT 1"
                    + ");";

            // Account rows are the only data that repairObsoleteDb carries across a rebuild, and
            // loadAccounts copies every column listed here, _id included. Note the -1 defaults on
            // archiveFolderId, spamFolderId, wakelock and icon, against the 0 used by most integer
            // columns.
            accountSql = "CREATE TABLE account ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER DEFAULT 0, "
                    + "serverType INTEGER DEFAULT 0, "
                    + "description TEXT, "
                    + "domain TEXT, "
                    + "userName TEXT, "
                    + "password TEXT, "
                    + "checkInterval INTEGER DEFAULT 0, "
                    + "serviceUrl TEXT, "
                    + "clientPackageName TEXT, "
                    + "secondaryClientPackageName TEXT, "
                    + "primaryFolderId INTEGER DEFAULT 1, "
                    + "primaryFolderName TEXT, "
                    + "archiveFolderId INTEGER DEFAULT -1, "
                    + "archiveFolderName TEXT, "
                    + "spamFolderId INTEGER DEFAULT -1, "
                    + "spamFolderName TEXT, "
                    + "host TEXT, "
                    + "smtp_host TEXT, "
                    + "smtp_port INTEGER, "
                    + "use_tls INTEGER DEFAULT 1, "
                    + "accept_all_certs INTEGER DEFAULT 0, "
                    + "accept_all_certs2 INTEGER DEFAULT 0, "
                    + "disable_auth_ntlm INTEGER DEFAULT 0, "
                    + "disable_auth_plain INTEGER DEFAULT 0, "
                    + "accept_all_certs_warnings INTEGER DEFAULT 0, "
                    + "hidden INTEGER DEFAULT 0, "
                    + "lastScanTime INTEGER DEFAULT 0, "
                    + "disconnects INTEGER DEFAULT 0, "
                    + "shownDisconnects INTEGER DEFAULT 1, "
                    + "wakelock INTEGER DEFAULT -1, "
                    + "emailAddress TEXT, "
                    + "icon INTEGER DEFAULT -1, "
                    + "use_password INTEGER DEFAULT 1"
                    + ");";

            // scan_state was added to older databases by upgrade case 3, which gave existing rows
            // the same default 0 as here.
            folderSql = "CREATE TABLE folder ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_id INTEGER DEFAULT 0, "
                    + "name TEXT, "
                    + "scanned INTEGER DEFAULT 0, "
                    + "msg_id TEXT, "
                    + "scan_state INTEGER DEFAULT 0, "
                    + "msg_count INTEGER DEFAULT 0"
                    + ");";

            // notification_id defaults to -1, and alert_name reaches older databases through
            // upgrade case 49. date is an INTEGER with default 0.
            historySql = "CREATE TABLE history ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER DEFAULT 0, "
                    + "profile TEXT, "
                    + "alert_name TEXT, "
                    + "date INTEGER DEFAULT 0, "
                    + "sender TEXT, "
                    + "subject TEXT, "
                    + "overrode_silent INTEGER DEFAULT 0, "
                    + "notification_id INTEGER DEFAULT -1"
                    + ");";

            profileSql = "CREATE TABLE profile ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "active INTEGER DEFAULT 0, "
                    + "count INTEGER DEFAULT 0"
                    + ");";

            // The widest table. Its columns reached older databases across upgrade cases 3, 4, 6,
            // 8, 16, 18, 21, 28, 30, 41, 44, 46, 53 and 54. The spellings ttsPreSubjecct and
            // showMetawatch are used in the same form by the upgrade statements and by
            // migrateShowFlags, so they must stay spelled exactly this way.
            alertSql = "CREATE TABLE alert ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "profile_id INTEGER DEFAULT 0, "
                    + "showLocalNotice INTEGER DEFAULT 0, "
                    + "overrideSilent INTEGER DEFAULT 0, "
                    + "overrideVolume INTEGER DEFAULT 0, "
                    + "overrideDowntime INTEGER DEFAULT 1, "
                    + "volume INTEGER DEFAULT -1, "
                    + "name TEXT, "
                    + "repeat INTEGER DEFAULT 0, "
                    + "repeatCount INTEGER DEFAULT 0, "
                    + "repeatInterval INTEGER DEFAULT 0, "
                    + "repeatAccessory INTEGER DEFAULT 0, "
                    + "repeatAccessoryCount INTEGER DEFAULT 0, "
                    + "repeatAccessoryInterval INTEGER DEFAULT 0, "
                    + "fireOrder INTEGER DEFAULT 0, "
                    + "soundFile TEXT, "
                    + "soundType INTEGER DEFAULT 0, "
                    + "displayName TEXT, "
                    + "vibrateId TEXT DEFAULT '1', "
                    + "accessoryVibrateId TEXT DEFAULT '1', "
                    + "vibrateOnSound INTEGER DEFAULT 1, "
                    + "accessoryIsVibrate INTEGER DEFAULT 1, "
                    + "type INTEGER DEFAULT 1, "
                    + "trigger_count INTEGER DEFAULT 0, "
                    + "schedule_count INTEGER DEFAULT 0, "
                    + "ttsBefore TEXT, "
                    + "ttsReadSender INTEGER DEFAULT 1, "
                    + "ttsPreSender TEXT, "
                    + "ttsReadSubject INTEGER DEFAULT 1, "
                    + "ttsPreSubjecct TEXT, "
                    + "ttsReadBody INTEGER DEFAULT 0, "
                    + "ttsPreBody TEXT, "
                    + "ttsBodyN INTEGER DEFAULT -1, "
                    + "ttsSpeed INTEGER DEFAULT 0, "
                    + "ttsPauses INTEGER DEFAULT 0, "
                    + "ttsPitch INTEGER DEFAULT 0, "
                    + "ttsAfter TEXT, "
                    + "messageType INTEGER DEFAULT 0, "
                    + "overrideNotifications INTEGER DEFAULT 0, "
                    + "showPopup INTEGER DEFAULT 0, "
                    + "showSystemTray INTEGER DEFAULT 0, "
                    + "showPebble INTEGER DEFAULT 0, "
                    + "showSony INTEGER DEFAULT 0, "
                    + "showLiveView INTEGER DEFAULT 0, "
                    + "showMetawatch INTEGER DEFAULT 0, "
                    + "showMotoActv INTEGER DEFAULT 0, "
                    + "showAccessory INTEGER DEFAULT 0, "
                    + "trigger_mode INTEGER DEFAULT 0, "
                    + "auto_respond INTEGER DEFAULT 0, "
                    + "auto_response TEXT, "
                    + "enabled INTEGER DEFAULT 1, "
                    + "isSpam INTEGER DEFAULT 0, "
                    + "triggerType INTEGER DEFAULT 0, "
                    + "ttsOn INTEGER DEFAULT 0"
                    + ");";

            // alert_id has no default, unlike most integer columns here, so a row inserted without
            // it holds NULL.
            triggerSql = "CREATE TABLE trigger ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "alert_id INTEGER, "
                    + "triggerType INTEGER DEFAULT 0, "
                    + "triggerValue TEXT, "
                    + "fireOrder INTEGER DEFAULT 0"
                    + ");";

            // days defaults to 127, the same default that upgrade case 12 gives to schedule rows
            // that existed before the column.
            scheduleSql = "CREATE TABLE schedule ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "alert_id INTEGER, "
                    + "startHour INTEGER DEFAULT 0, "
                    + "startMin INTEGER DEFAULT 0, "
                    + "endHour INTEGER DEFAULT 0, "
                    + "endMin INTEGER DEFAULT 0, "
                    + "days INTEGER DEFAULT 127, "
                    + "fireOrder INTEGER DEFAULT 0"
                    + ");";

            // Unlike most tables, the key here is TEXT rather than INTEGER PRIMARY KEY, so SQLite
            // keeps a separate hidden rowid. That rowid, not _id, is what SQLiteDatabase.insert
            // returns and what insert appends to the URI it hands back.
            messageSql = "CREATE TABLE message ("
                    + "_id TEXT primary key, "
                    + "account_id TEXT, "
                    + "msg_key TEXT"
                    + ");";

            // Same TEXT-key layout as message, so inserts into msg also return the hidden rowid
            // rather than the _id value.
            msgSql = "CREATE TABLE msg ("
                    + "_id TEXT primary key, "
                    + "msg_id TEXT, "
                    + "account_id TEXT"
                    + ");";

            ewsSql = "CREATE TABLE ews ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "subscription TEXT, "
                    + "watermark TEXT"
                    + ");";

            // Shares most columns with batteryAlert, but has triggerType and triggered in place of
            // active. It spells showMetawatch the way alert does, which is why migrateShowFlags
            // tries that spelling first.
            dataSql = "CREATE TABLE data ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "overrideSilent INTEGER DEFAULT 0, "
                    + "overrideVolume INTEGER DEFAULT 0, "
                    + "soundFile TEXT, "
                    + "soundType INTEGER DEFAULT 0, "
                    + "displayName TEXT, "
                    + "vibrateId TEXT DEFAULT '1', "
                    + "accessoryVibrateId TEXT DEFAULT '1', "
                    + "vibrateOnSound INTEGER DEFAULT 1, "
                    + "accessoryIsVibrate INTEGER DEFAULT 1, "
                    + "triggerLevel INTEGER DEFAULT 0, "
                    + "triggerType INTEGER DEFAULT 0, "
                    + "triggered INTEGER DEFAULT 0,"
                    + "overrideNotifications INTEGER DEFAULT 0, "
                    + "showPopup INTEGER DEFAULT 0, "
                    + "showSystemTray INTEGER DEFAULT 0, "
                    + "showPebble INTEGER DEFAULT 0, "
                    + "showSony INTEGER DEFAULT 0, "
                    + "showLiveView INTEGER DEFAULT 0, "
                    + "showMetawatch INTEGER DEFAULT 0, "
                    + "showMotoActv INTEGER DEFAULT 0, "
                    + "showAccessory INTEGER DEFAULT 0, "
                    + "enabled INTEGER DEFAULT 1"
                    + ");";

            // The colour columns are TEXT, so the Integer colours the seed methods put are stored
            // as decimal text under SQLite's TEXT affinity. For example 0xFF777777 is a negative
            // Java int and is stored as -8947849. count_color and overflow_light are INTEGER
            // columns.
            popupSql = "CREATE TABLE popup ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "desc TEXT, "
                    + "bg_color_end TEXT, "
                    + "bg_color_start TEXT, "
                    + "bg_file TEXT, "
                    + "bg_file_type INTEGER DEFAULT 0, "
                    + "corners INTEGER DEFAULT 0, "
                    + "bg_transparency TEXT, "
                    + "button_color TEXT, "
                    + "button_text_color TEXT, "
                    + "count_color INTEGER, "
                    + "overflow_light INTEGER, "
                    + "sender_text_color TEXT, "
                    + "sender_text_size INTEGER DEFAULT 23, "
                    + "separator_color TEXT, "
                    + "message_text_color TEXT, "
                    + "message_text_size INTEGER DEFAULT 20, "
                    + "subject_text_color TEXT, "
                    + "subject_text_size INTEGER DEFAULT 20, "
                    + "button_style INTEGER DEFAULT 0, "
                    + "button_row_style INTEGER DEFAULT 1"
                    + ");";

            // repeat_count and repeat_index have no default. The seed rows set only repeat_index,
            // so their repeat_count stays NULL.
            vibrateSql = "CREATE TABLE vibrate ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "pattern TEXT, "
                    + "repeat_count INTEGER, "
                    + "repeat_index INTEGER, "
                    + "user_created INTEGER DEFAULT 0"
                    + ");";

            autoRespondSql = "CREATE TABLE autoRespond ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "alert_id INTEGER DEFAULT 0, "
                    + "response_date INTEGER DEFAULT 0, "
                    + "subject TEXT"
                    + ");";

            // spam_confidence is the only REAL column in the schema. Later upgrade cases add
            // profileName, accessoryBody, date, changeKey, body, senderName, highPriority,
            // cancelled and the three spam columns to this table one step at a time.
            notificationSql = "CREATE TABLE notification ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "remoteId TEXT, "
                    + "replyTo TEXT, "
                    + "senderName TEXT, "
                    + "type INTEGER DEFAULT 0, "
                    + "msgId TEXT, "
                    + "folder TEXT, "
                    + "accountId INTEGER DEFAULT 0, "
                    + "data2 TEXT, "
                    + "data4 TEXT, "
                    + "data3 TEXT, "
                    + "body TEXT, "
                    + "accessoryBody TEXT, "
                    + "data1 TEXT, "
                    + "profileName TEXT, "
                    + "cancelled INTEGER DEFAULT 0, "
                    + "highPriority INTEGER DEFAULT 0, "
                    + "changeKey TEXT, "
                    + "date INTEGER DEFAULT 0, "
                    + "spam_status INTEGER DEFAULT 0, "
                    + "spam_confidence REAL DEFAULT 0.0, "
                    + "spam_reason INTEGER DEFAULT 0"
                    + ");";

            // The seed rows from insertCannedReplies set only message, leaving data1 and data2
            // NULL.
            cannedSql = "CREATE TABLE canned ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "message TEXT, "
                    + "data1 TEXT, "
                    + "data2 TEXT"
                    + ");";

            emailSql = "CREATE TABLE email ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "address TEXT, "
                    + "notificationId INTEGER DEFAULT -1, "
                    + "addressType INTEGER DEFAULT 0"
                    + ");";

            contactSql = "CREATE TABLE contact ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "contact_id INTEGER DEFAULT 0, "
                    + "alias TEXT, "
                    + "op INTEGER DEFAULT 0, "
                    + "email_address TEXT, "
                    + "mobile_phone_number TEXT, "
                    + "data1 TEXT, "
                    + "data2 TEXT, "
                    + "data3 TEXT"
                    + ");";
        }

        /**
         * Inserts the two rows whose desc begins with Material, reusing one ContentValues. The
         * second row puts exactly the same thirteen keys as the first, so no value carries over.
         * insertPopupStyles and upgrade case 51 both call this.
         */
        private void insertMaterialPopups(SQLiteDatabase db) {

            ContentValues v = new ContentValues();
            v.put("desc", "Material Dark");
            // bg_file is a TEXT column, so this Integer is stored as text as well. Columns not put
            // here take their schema defaults: NULL for both bg_color columns, 23 and 20 for the
            // text sizes, 0 for button_style and 1 for button_row_style.
            v.put("bg_file", Integer.valueOf(50));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFF777777));
            v.put("button_text_color", Integer.valueOf(0xFF80CBC4));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFF80CBC4));
            v.put("message_text_color", Integer.valueOf(0xFF989898));
            v.put("subject_text_color", Integer.valueOf(0xFFFFFFFF));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(0));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Material Light");
            v.put("bg_file", Integer.valueOf(51));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFFEEEEEE));
            v.put("button_text_color", Integer.valueOf(0xFF80CBC4));
            v.put("count_color", Integer.valueOf(0));
            v.put("separator_color", Integer.valueOf(0xFF80CBC4));
            v.put("subject_text_color", Integer.valueOf(0xFF1F1F1F));
            v.put("message_text_color", Integer.valueOf(0xFF6D6D6D));
            v.put("overflow_light", Integer.valueOf(0));
            v.put("corners", Integer.valueOf(0));
            v.put("sender_text_color", Integer.valueOf(0xFF1F1F1F));
            insertPopup(db, v);
        }

        /**
         * Seeds the full popup list: the two material rows first, then fifteen more, each through
         * its own insert. A failed insert only logs, and the remaining rows still go in. On a
         * freshly created table AUTOINCREMENT starts at 1, so the rows get ids 1 to 17 in this
         * order.
         */
        private void insertPopupStyles(SQLiteDatabase db) {
            // A ContentValues separate from the one used inside insertMaterialPopups. Every row
            // below puts the same thirteen keys, so nothing from one row carries into the next.
            ContentValues v = new ContentValues();

            insertMaterialPopups(db);

            // From this row on, corners is 10, against 0 for the two material rows.
            v.put("desc", "Ice Cream Sandwich Dark");
            v.put("bg_file", Integer.valueOf(0));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFF333333));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFF33BBFF));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Abstract Navy");
            v.put("bg_file", Integer.valueOf(1));
            v.put("bg_file_type", Integer.valueOf(1));
            // bg_transparency varies between rows, taking 255, 192 or 128, while bg_file_type
            // stays 1 in every row.
            v.put("bg_transparency", Integer.valueOf(192));
            v.put("button_color", Integer.valueOf(0xFFDDDDDD));
            v.put("button_text_color", Integer.valueOf(0xFF000000));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFDDDDDD));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Blue Galaxy");
            // bg_file does not follow the row order (0, 1, 11, 2, 3, 4, 6, 7, 8, 9, 10, 15, 12,
            // 14, 13 after the material 50 and 51), so neither value can be worked out from a row
            // id.
            v.put("bg_file", Integer.valueOf(11));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(192));
            v.put("button_color", Integer.valueOf(0xFFffffff));
            v.put("button_text_color", Integer.valueOf(0xFF000000));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFffffff));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Bright Fractal");
            v.put("bg_file", Integer.valueOf(2));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(192));
            v.put("button_color", Integer.valueOf(0xFFCCFF22));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFCCFF22));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Broken Glass Dark");
            v.put("bg_file", Integer.valueOf(3));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(128));
            v.put("button_color", Integer.valueOf(0xFFCCCCCC));
            v.put("button_text_color", Integer.valueOf(0xFF000000));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFCCCCCC));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Broken Glass Light");
            v.put("bg_file", Integer.valueOf(4));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(128));
            v.put("button_color", Integer.valueOf(0xFF9988CC));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFF9988CC));
            v.put("subject_text_color", Integer.valueOf(0xFF000000));
            v.put("message_text_color", Integer.valueOf(0xFF000000));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFF000000));
            insertPopup(db, v);

            v.put("desc", "Green Fire Flies");
            v.put("bg_file", Integer.valueOf(6));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFFCCCCCC));
            v.put("button_text_color", Integer.valueOf(0xFF000000));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFCCCCCC));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Gray Flowers");
            v.put("bg_file", Integer.valueOf(7));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFF99EEEE));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFF99EEEE));
            v.put("subject_text_color", Integer.valueOf(0xFF000000));
            v.put("message_text_color", Integer.valueOf(0xFF000000));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFF000000));
            insertPopup(db, v);

            v.put("desc", "Mountain Sky");
            v.put("bg_file", Integer.valueOf(8));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFF9988CC));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFF9988CC));
            v.put("subject_text_color", Integer.valueOf(0xFF000000));
            v.put("message_text_color", Integer.valueOf(0xFF000000));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFF000000));
            insertPopup(db, v);

            v.put("desc", "Pink Ballet");
            v.put("bg_file", Integer.valueOf(9));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFFDDDDDD));
            v.put("button_text_color", Integer.valueOf(0xFF000000));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFDDDDDD));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Red Rain Drops");
            v.put("bg_file", Integer.valueOf(10));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFFDDDDDD));
            v.put("button_text_color", Integer.valueOf(0xFF000000));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFDDDDDD));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Silver Cubes");
            v.put("bg_file", Integer.valueOf(15));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(128));
            v.put("button_color", Integer.valueOf(0xFF000000));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFF000000));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Vivid Colors");
            v.put("bg_file", Integer.valueOf(12));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFFFF88AA));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFFF88AA));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Surreal Wisp");
            v.put("bg_file", Integer.valueOf(14));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(255));
            v.put("button_color", Integer.valueOf(0xFFFF7700));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFFF7700));
            v.put("subject_text_color", Integer.valueOf(0xFFffffff));
            v.put("message_text_color", Integer.valueOf(0xFFffffff));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFFffffff));
            insertPopup(db, v);

            v.put("desc", "Yellow Sun Flower");
            v.put("bg_file", Integer.valueOf(13));
            v.put("bg_file_type", Integer.valueOf(1));
            v.put("bg_transparency", Integer.valueOf(192));
            v.put("button_color", Integer.valueOf(0xFFCC99FF));
            v.put("button_text_color", Integer.valueOf(0xFFffffff));
            v.put("count_color", Integer.valueOf(1));
            v.put("separator_color", Integer.valueOf(0xFFCC99FF));
            v.put("subject_text_color", Integer.valueOf(0xFF3344CC));
            v.put("message_text_color", Integer.valueOf(0xFF3344CC));
            v.put("overflow_light", Integer.valueOf(1));
            v.put("corners", Integer.valueOf(10));
            v.put("sender_text_color", Integer.valueOf(0xFF3344CC));
            // The last seed row; together with the two material rows this makes seventeen.
            insertPopup(db, v);

        }

        /**
         * Seeds twelve named patterns, each stored as a comma-separated string of numbers with
         * repeat_index -1. Every row puts the same three keys, so the reused ContentValues never
         * carries a stale value. On a freshly created table the rows receive ids 1 to 12 in this
         * order.
         */
        private void insertVibratePatterns(SQLiteDatabase db) {
            ContentValues v = new ContentValues();

            v.put("name", "Very Short");
            v.put("pattern", "0,100");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Short");
            v.put("pattern", "0,300");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Medium");
            v.put("pattern", "0,500");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Long");
            v.put("pattern", "0,1000");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Very Long");
            v.put("pattern", "0,2000");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Short Short");
            v.put("pattern", "0,300,500,300");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Medium Medium");
            v.put("pattern", "0,500,500,500");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Long Long");
            v.put("pattern", "0,1000,500,1000");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Very Long Very Long");
            v.put("pattern", "0,2000,500,2000");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Short Medium");
            v.put("pattern", "0,300,500,500");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Short Medium Long");
            v.put("pattern", "0,300,400,500,400,1000");
            v.put("repeat_index", -1);
            insertVibrate(db, v);

            v.put("name", "Short Medium Long Very Long");
            v.put("pattern", "0,300,500,500,500,1000,500,2000");
            v.put("repeat_index", -1);
            insertVibrate(db, v);
        }

        /**
         * Adds a copy of the first pattern under the fixed id -1000 instead of an autoincremented
         * one; only upgrade case 9 calls it. An explicit _id overrides AUTOINCREMENT. A second
         * call would hit the existing key, and insert would return -1 and only log.
         */
        private void insertDefaultVibrate(SQLiteDatabase db){
            ContentValues v = new ContentValues();

            v.put("name","Very Short");
            v.put("pattern","0,100");
            v.put("repeat_index", -1);
            v.put("_id", -1000);
            insertVibrate(db,v);
        }

        /**
         * SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written, so
         * failures show up only in the log. desc is the null-column hack that lets an empty
         * ContentValues still produce a row.
         */
        private void insertPopup(SQLiteDatabase db, ContentValues values) {
            long id = db.insert("popup","desc",values);
            if (id <= 0) {
                Log.e(logTag,"insert error: "+values.toString());
            }

        }

        /**
         * Same pattern as insertPopup, with name as the null-column hack; a failed insert only
         * logs.
         */
        private void insertVibrate(SQLiteDatabase db, ContentValues values) {

            long id = db.insert("vibrate","name",values);
            if (id <= 0) {
                Log.e(logTag,"insert error: "+values.toString());
            }

        }

        /**
         * Inserts five localized quick-reply strings from resources, one row each, reusing a
         * single key. With no Context nothing is inserted and the canned table starts empty.
         */
        private void insertCannedReplies(SQLiteDatabase db) {
            ContentValues v = new ContentValues();

            Context context = getContext();
            if (context != null) {
                v.put("message", context.getString(R.string.canned_quick_reply_default_1));
                insertCanned(db, v);

                v.put("message", context.getString(R.string.canned_quick_reply_default_2));
                insertCanned(db, v);

                v.put("message", context.getString(R.string.canned_quick_reply_default_3));
                insertCanned(db, v);

                v.put("message", context.getString(R.string.canned_quick_reply_default_4));
                insertCanned(db, v);

                v.put("message", context.getString(R.string.canned_quick_reply_default_5));
                insertCanned(db, v);
            }
        }

        /**
         * message is the null-column hack. A negative or zero result is logged, not thrown, so
         * insertCannedReplies carries on with the next string.
         */
        private void insertCanned(SQLiteDatabase db, ContentValues values) {
            long id = db.insert("canned", "message",values);
            if (id <= 0) {
                Log.e(logTag,"insert error: "+values.toString());
            }
        }

        /**
         * Runs when no database file exists, and again from repairObsoleteDb and from the 9999
         * branch of upgradeFrom after all tables are dropped. Each seeding call follows the CREATE
         * of its own table because the inserts need that table. If a seed call moved above its
         * CREATE, every insert in it would fail and only log.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A read-only handle is only logged; creation carries on regardless.
            if (db.isReadOnly()) {
                Log.e(logTag,"read only DB received in onCreate");
            }

            db.execSQL(batteryAlertSql);
            db.execSQL(accountSql);
            db.execSQL(folderSql);
            db.execSQL(historySql);
            db.execSQL(profileSql);
            db.execSQL(alertSql);
            db.execSQL(triggerSql);
            db.execSQL(scheduleSql);
            db.execSQL(messageSql);
            db.execSQL(msgSql);
            db.execSQL(ewsSql);
            db.execSQL(dataSql);
            db.execSQL(popupSql);

            // Fills the popup table that was just created with the seventeen seed rows.
            insertPopupStyles(db);

            db.execSQL(vibrateSql);

            insertVibratePatterns(db);

            db.execSQL(autoRespondSql);
            db.execSQL(notificationSql);
            db.execSQL(cannedSql);

            insertCannedReplies(db);

            db.execSQL(emailSql);
            db.execSQL(contactSql);
        }

        /**
         * Copies every row of account, with all columns including _id, into a list of
         * ContentValues so the data outlives a DROP of the table. An empty table yields an empty
         * list. The cursor is closed in finally even when reading throws.
         */
        private ArrayList<ContentValues> loadAccounts(SQLiteDatabase db) {
            ArrayList<ContentValues> list = new ArrayList<ContentValues>();
            // With no projection, selection or ordering, the query reads every column of every
            // row.
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("account");
            Cursor c = null;

            try {
                c = qb.query(db,null,null,null,null,null,null);
                while (c != null && c.moveToNext()) {
                    ContentValues v = new ContentValues();
                    // Fills v with the current row keyed by column name. cursorRowToContentValues
                    // stores non-blob values as strings, and getAsInteger later parses them back.
                    DatabaseUtils.cursorRowToContentValues(c,v);
                    list.add(v);

                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return list;
        }

        /**
         * Rewrites the type of each entry in place according to its host. Type 7 with a host equal
         * to the one hard-coded below becomes 8; type 8 with any other host becomes 7; every other
         * type is left alone. For example, a type 8 entry whose host is NULL is compared as an
         * empty string and becomes 7. A NULL type would unbox to int and throw.
         */
        private void fixAccountTypes(List<ContentValues> list) {
            for (ContentValues v : list) {
                int type = v.getAsInteger("type");
                String host = "";
                if (v.getAsString("host") != null) {
                    host = v.getAsString("host");
                }
                // switch between account types 7 and 8 depending on the Office 365 host
                if (type == 7) {
                    // String.equals is an exact, case-sensitive comparison, so a host that differs
                    // only in letter case counts as a different host.
                    if (host.equals("outlook.office365.com")) {
                        v.put("type",Integer.valueOf(8));
                    }
                } else if (type == 8) {
                    if (!host.equals("outlook.office365.com")) {
                        v.put("type",Integer.valueOf(7));
                    }
                }
            }
        }

        /**
         * Inserts each saved row back into the freshly created account table. The saved values
         * still include _id, so accounts keep their old ids. A failed insert returns -1 and is
         * only logged, so that account is lost while the others are restored.
         */
        private void recreateAccounts(SQLiteDatabase db, List<ContentValues> list) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("account");
            for (ContentValues v : list) {
                long id = db.insert("account", "type", v);
                if (id == -1) {
                    Logger.error(logTag, "Error recreating account database: Sorry, you must recreate your email account information");
                }

            }
        }

        /**
         * Writes the saved values back onto the existing row with the same _id. The _id is first
         * removed from the values, so the update sets only the other columns. This also changes
         * the list entries themselves, which no longer carry their id afterwards.
         */
        private void updateAccounts(SQLiteDatabase db, List<ContentValues> list) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("account");
            for (ContentValues v : list) {
                String id = v.getAsString("_id");
                v.remove("_id");
                // A count other than 1 means the saved _id did not match exactly one row; this is
                // logged and the loop moves on.
                int ct = db.update("account", v, "_id=?", new String[] {id});
                if (ct != 1) {
                    Logger.error(logTag, "Error recreating account database: Sorry, you must recreate your email account information");
                }

            }
        }

        /**
         * Rebuilds the whole database while keeping the accounts. Everything else, including
         * alerts and history, starts again from the seed data. Because onCreate produces the
         * current schema, no upgradeFrom step follows, and SQLiteOpenHelper records version 55
         * once onUpgrade returns.
         */
        private void repairObsoleteDb(SQLiteDatabase db) {
            // save account databases
            ArrayList<ContentValues> list = loadAccounts(db);
            // Dropping happens only after loadAccounts has read and closed its cursor; from here
            // on the list holds the only copy of the account rows.
            dropAllTables(db);
            onCreate(db);
            // The type rule is applied to the copies between the recreate and the reinsert, so the
            // restored rows go in with their adjusted type.
            fixAccountTypes(list);
            recreateAccounts(db, list);

            // Two default alerts are requested, with arguments (1, 0) and (1, 1). Any exception is
            // printed and ignored, so the repair still completes and the preference below is still
            // set.
            try {
                MailProvider.Alert.createDefaultAlert(getContext(), 1, 0);
                MailProvider.Alert.createDefaultAlert(getContext(), 1, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Records the completed repair as a boolean in the default shared preferences. apply
            // writes it asynchronously without blocking the upgrade.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("obsolete_db_repaired", true).apply();
        }

        /**
         * Drops all nineteen tables. IF EXISTS stops the DROP from throwing on a database that
         * never had one of them, such as one created before the version that added contact.
         */
        private void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS batteryAlert");
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("DROP TABLE IF EXISTS folder");
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS profile");
            db.execSQL("DROP TABLE IF EXISTS alert");
            db.execSQL("DROP TABLE IF EXISTS trigger");
            db.execSQL("DROP TABLE IF EXISTS schedule");
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL("DROP TABLE IF EXISTS msg");
            db.execSQL("DROP TABLE IF EXISTS ews");
            db.execSQL("DROP TABLE IF EXISTS data");
            db.execSQL("DROP TABLE IF EXISTS popup");
            db.execSQL("DROP TABLE IF EXISTS vibrate");
            db.execSQL("DROP TABLE IF EXISTS autoRespond");
            db.execSQL("DROP TABLE IF EXISTS notification");
            db.execSQL("DROP TABLE IF EXISTS canned");
            db.execSQL("DROP TABLE IF EXISTS email");
            db.execSQL("DROP TABLE IF EXISTS contact");
        }

        /**
         * Chooses between the two upgrade paths using AppHelper checks on the Context. The full
         * rebuild runs only when AppHelper.isOldVersion is true and AppHelper.isDbRepaired is
         * false; every other combination takes the step-by-step path. The value upgradeFrom
         * returns is not used.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Context context = getContext();

            if (AppHelper.isOldVersion(context)) {
                if (!AppHelper.isDbRepaired(context)) {
                    Logger.info(logTag, "Repairing obsolete DB");
                    repairObsoleteDb(db);
                } else {
                    Logger.info(logTag, "Upgrading DB");
                    upgradeFrom(db, oldVersion, newVersion);
                }
            } else {
                Logger.info(logTag, "Upgrading DB");
                upgradeFrom(db, oldVersion, newVersion);
            }
        }

        /**
         * Applies the one step that matches oldVersion, then calls itself with the advanced number
         * until it equals newVersion. For example, from 52 to 55 it runs case 52 (alert type
         * reset), case 53 (ttsOn) and case 54 (three tts columns), and returns 55 on the fourth
         * nested call. Cases wrapped in try/catch advance even when their statements fail; cases
         * without one let the exception escape.
         */
        private int upgradeFrom(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(logTag,"****************** db upgrade *****************");
            String sql,sql2;

            // 9999 on either side is handled as a reset: every table is dropped and recreated with
            // seed data. Unlike repairObsoleteDb, the accounts are not kept.
            if (newVersion == 9999 || oldVersion == 9999) {
                dropAllTables(db);
                onCreate(db);
                oldVersion = newVersion;
                return oldVersion;

            } else if (oldVersion > newVersion) {
                // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the
                // requested one, so this guard fires only on a direct call with the numbers
                // reversed.
                throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than new");
            } else if (oldVersion == newVersion) {
                // The base case that ends the recursion and returns the reached version.
                return oldVersion;
            }

            // Exactly one case runs per call, since each ends in break, except 42, which falls
            // into 43. Each case either changes tables or preferences, or only moves the number
            // on.
            switch (oldVersion) {
                // Version 0 needs no schema change and simply advances to 1.
                case 0:
                    // no changes
                    oldVersion = 1;
                    break;

                // No try here, so a failing ALTER escapes upgradeFrom and the whole upgrade
                // transaction is rolled back with the version unchanged.
                case 1:
                    // column clientPackageName added to account
                    sql2 = "ALTER TABLE account ADD COLUMN clientPackageName TEXT";
                    db.execSQL(sql2);
                    oldVersion = 2;
                    break;

                // The catch lets the step continue when the column already exists, which SQLite
                // reports as an error on ALTER TABLE ADD COLUMN; the version advances either way.
                case 2:
                    // add email address to account table
                    try {
                        sql2 = "ALTER TABLE account ADD COLUMN emailAddress TEXT";
                        db.execSQL(sql2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(logTag, "Make sure user has this field -- error probably okay");
                    }
                    oldVersion = 3;
                    break;

                case 3:
                    // One try covers every statement in this case. The first failure therefore
                    // skips everything after it, including the folder scan_state column, while the
                    // version still becomes 4.
                    try {
                        sql = "ALTER TABLE alert ADD COLUMN ttsReadSubject INTEGER";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN ttsAfter TEXT";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN ttsPreSender TEXT";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN ttsPreSubjecct TEXT";
                        db.execSQL(sql);

                        // initialize new fields
                        ContentValues values = new ContentValues();
                        // A Boolean is bound as 1 or 0. With a null where clause the update below
                        // touches every alert row; on an empty table it returns 0 and the message
                        // is logged.
                        values.put("ttsReadSubject", Boolean.valueOf(true));
                        values.put("ttsAfter", "");
                        values.put("ttsPreSender", "Message From");
                        values.put("ttsPreSubjecct", "Subject");
                        int x = db.update("alert", values, null, null);
                        if (x <= 0) {
                            Log.e(logTag, "update error case 3: " + values.toString());
                        }

                        // add folder scan state
                        sql2 = "ALTER TABLE folder ADD COLUMN scan_state INTEGER DEFAULT 0";
                        db.execSQL(sql2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(logTag, "Make sure user has this field -- error probably okay");
                    }
                    oldVersion = 4;
                    break;

                case 4:
                    //add popup
                    try {
                        // Creates popup with its full current column list, then seeds every popup
                        // style, the two material rows included.
                        sql = "CREATE TABLE popup ("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + "desc TEXT, "
                                + "bg_color_end TEXT, "
                                + "bg_color_start TEXT, "
                                + "bg_file TEXT, "
                                + "bg_file_type INTEGER DEFAULT 0, "
                                + "corners INTEGER DEFAULT 0, "
                                + "bg_transparency TEXT, "
                                + "button_color TEXT, "
                                + "button_text_color TEXT, "
                                + "count_color INTEGER, "
                                + "overflow_light INTEGER, "
                                + "sender_text_color TEXT, "
                                + "sender_text_size INTEGER DEFAULT 23, "
                                + "separator_color TEXT, "
                                + "message_text_color TEXT, "
                                + "message_text_size INTEGER DEFAULT 20, "
                                + "subject_text_color TEXT, "
                                + "subject_text_size INTEGER DEFAULT 20, "
                                + "button_style INTEGER DEFAULT 0, "
                                + "button_row_style INTEGER DEFAULT 1"
                                + ");";
                        db.execSQL(sql);

                        // Within the same try as the CREATE. If the CREATE fails, neither this
                        // column nor the seed rows are added.
                        sql = "ALTER TABLE alert ADD COLUMN messageType INTEGER DEFAULT 0";
                        db.execSQL(sql);

                        insertPopupStyles(db);

                    } catch (Exception e) {
                        // Any failure in the CREATE, the ALTER or the seed inserts is printed, and
                        // the version still becomes 5.
                        e.printStackTrace();
                    }

                    oldVersion = 5;
                    break;

                case 5:
                    try {
                        // Adds account_id to message; a failure is printed and the step still
                        // moves on to 6.
                        sql = "ALTER TABLE message ADD COLUMN account_id TEXT";
                        db.execSQL(sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 6;
                    break;

                case 6:
                    // add vibrate
                    try {
                        sql = "CREATE TABLE vibrate ("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + "name TEXT, "
                                + "pattern TEXT, "
                                + "repeat_count INTEGER, "
                                + "repeat_index INTEGER, "
                                + "user_created INTEGER DEFAULT 0"
                                + ");";
                        // The table and its seed rows sit in their own try, separate from the
                        // column additions below, so a failure in one block does not stop the
                        // other.
                        db.execSQL(sql);
                        insertVibratePatterns(db);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // vibrateId and vibrateOnSound go into alert, batteryAlert and data, the three
                    // tables that share the sound and notice columns, with the same defaults as in
                    // the CREATE strings.
                    try {
                        // vibrate fields
                        sql = "ALTER TABLE alert ADD COLUMN vibrateId TEXT DEFAULT '1'";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1";
                        db.execSQL(sql);
                        sql = "ALTER TABLE batteryAlert ADD COLUMN vibrateId TEXT DEFAULT '1'";
                        db.execSQL(sql);
                        sql = "ALTER TABLE batteryAlert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1";
                        db.execSQL(sql);
                        sql = "ALTER TABLE data ADD COLUMN vibrateId TEXT DEFAULT '1'";
                        db.execSQL(sql);
                        sql = "ALTER TABLE data ADD COLUMN vibrateOnSound INTEGER DEFAULT 1";
                        db.execSQL(sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 7;
                    break;

                case 7:
                    // add wakelock to account
                    try {
                        // wakelock defaults to -1, matching accountSql, so existing accounts get
                        // the same value a new one would.
                        sql = "ALTER TABLE account ADD COLUMN wakelock INTEGER DEFAULT -1";
                        db.execSQL(sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 8;
                    break;

                case 8:
                    // add new override fields
                    try {
                        // The same three notice columns are added to each of the three sound
                        // tables before applyNoticeDefaults fills them. The columns must exist
                        // before those per-row updates run.
                        sql = "ALTER TABLE alert ADD COLUMN overrideNotifications INTEGER DEFAULT 0";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN showPopup INTEGER DEFAULT 0";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN showSystemTray INTEGER DEFAULT 0";
                        db.execSQL(sql);

                        sql = "ALTER TABLE batteryAlert ADD COLUMN overrideNotifications INTEGER DEFAULT 0";
                        db.execSQL(sql);
                        sql = "ALTER TABLE batteryAlert ADD COLUMN showPopup INTEGER DEFAULT 0";
                        db.execSQL(sql);
                        sql = "ALTER TABLE batteryAlert ADD COLUMN showSystemTray INTEGER DEFAULT 0";
                        db.execSQL(sql);

                        sql = "ALTER TABLE data ADD COLUMN overrideNotifications INTEGER DEFAULT 0";
                        db.execSQL(sql);
                        sql = "ALTER TABLE data ADD COLUMN showPopup INTEGER DEFAULT 0";
                        db.execSQL(sql);
                        sql = "ALTER TABLE data ADD COLUMN showSystemTray INTEGER DEFAULT 0";
                        db.execSQL(sql);

                        // initialize new fields
                        applyNoticeDefaults(db, "alert", "_id=?");
                        // Each call passes _id=? as the where clause, so every row is updated by
                        // its own id.
                        applyNoticeDefaults(db, "batteryAlert", "_id=?");
                        applyNoticeDefaults(db, "data", "_id=?");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    oldVersion = 9;
                    break;

                case 9:
                    try {
                        // Adds the fixed-id vibrate row; errors are printed and the step still
                        // advances.
                        insertDefaultVibrate(db);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 10;
                    break;

                case 10:
                    try {
                        // vibrate tables created by case 6 already include user_created, so on
                        // those databases this ALTER fails and the catch lets the step advance.
                        sql = "ALTER TABLE vibrate ADD COLUMN user_created INTEGER DEFAULT 0";
                        db.execSQL(sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 11;
                    break;

                case 11:
                    try {
                        // popup tables created by case 4 already include both size columns, so
                        // here too the catch absorbs the duplicate-column error.
                        sql = "ALTER TABLE popup ADD COLUMN sender_text_size INTEGER DEFAULT 23";
                        db.execSQL(sql);
                        sql = "ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20";
                        db.execSQL(sql);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 12;
                    break;

                case 12:
                    try {
                        // Existing schedule rows get 127 in the new column, the same default the
                        // CREATE gives.
                        sql = "ALTER TABLE schedule ADD COLUMN days INTEGER DEFAULT 127";
                        db.execSQL(sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVersion = 13;
                    break;

                // Cases 13, 14 and 15 change nothing and only move the number forward.
                case 13:
                    oldVersion = 14;
                    break;

                case 14:
                    oldVersion = 15;
                    break;

                case 15:
                    oldVersion = 16;
                    break;

                case 16:
                    // No try in this case, so any failure in the ALTERs or the CREATE below
                    // escapes and rolls back the upgrade. oldVersion is assigned before the
                    // CREATE, but that has no effect on order, because the recursive call happens
                    // only after the break.
                    sql = "ALTER TABLE alert ADD COLUMN trigger_mode INTEGER DEFAULT 0";
                    db.execSQL(sql);

                    sql = "ALTER TABLE alert ADD COLUMN auto_respond INTEGER DEFAULT 0";
                    db.execSQL(sql);

                    sql = "ALTER TABLE alert ADD COLUMN auto_response TEXT";
                    db.execSQL(sql);

                    // add SMTP host and port fields
                    sql = "ALTER TABLE account ADD COLUMN smtp_host TEXT";
                    db.execSQL(sql);
                    sql = "ALTER TABLE account ADD COLUMN smtp_port INTEGER DEFAULT 0";
                    db.execSQL(sql);

                    oldVersion = 17;

                    // auto-respond db
                    sql = "CREATE TABLE autoRespond ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "alert_id INTEGER DEFAULT 0, "
                            + "response_date INTEGER DEFAULT 0, "
                            + "subject TEXT"
                            + ");";
                    db.execSQL(sql);
                    break;

                case 17:
                    oldVersion = 18;
                    break;

                case 18:
                    // The new columns must be added before migrateShowAccessory and
                    // fixEnabledFlags run, since both update them row by row.
                    sql = "ALTER TABLE alert ADD COLUMN showAccessory INTEGER DEFAULT 0";
                    db.execSQL(sql);

                    sql = "ALTER TABLE batteryAlert ADD COLUMN showAccessory INTEGER DEFAULT 0";
                    db.execSQL(sql);

                    sql = "ALTER TABLE data ADD COLUMN showAccessory INTEGER DEFAULT 0";
                    db.execSQL(sql);

                    // initialize new fields
                    migrateShowAccessory(db);

                    // fix enabled fields
                    sql = "ALTER TABLE alert ADD COLUMN enabled INTEGER DEFAULT 1";
                    db.execSQL(sql);

                    sql = "ALTER TABLE batteryAlert ADD COLUMN enabled INTEGER DEFAULT 1";
                    db.execSQL(sql);

                    sql = "ALTER TABLE data ADD COLUMN enabled INTEGER DEFAULT 1";
                    db.execSQL(sql);

                    // initialize new fields
                    fixEnabledFlags(db);

                    oldVersion = 19;
                    break;

                case 19:
                    // Writes the int preference not_icon_id with the value 12; this step touches
                    // no table.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("not_icon_id", 12).apply();
                    oldVersion = 20;
                    break;

                case 20:
                    // Creates notification with the full current column list.
                    sql = "CREATE TABLE notification ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "remoteId TEXT, "
                            + "replyTo TEXT, "
                            + "senderName TEXT, "
                            + "type INTEGER DEFAULT 0, "
                            + "msgId TEXT, "
                            + "folder TEXT, "
                            + "accountId INTEGER DEFAULT 0, "
                            + "data2 TEXT, "
                            + "data4 TEXT, "
                            + "data3 TEXT, "
                            + "body TEXT, "
                            + "accessoryBody TEXT, "
                            + "data1 TEXT, "
                            + "profileName TEXT, "
                            + "cancelled INTEGER DEFAULT 0, "
                            + "highPriority INTEGER DEFAULT 0, "
                            + "changeKey TEXT, "
                            + "date INTEGER DEFAULT 0, "
                            + "spam_status INTEGER DEFAULT 0, "
                            + "spam_confidence REAL DEFAULT 0.0, "
                            + "spam_reason INTEGER DEFAULT 0"
                            + ");";
                    db.execSQL(sql);
                    oldVersion = 21;
                    break;

                case 21:
                    // Three repeat columns for alert only, each defaulting to 0.
                    sql = "ALTER TABLE alert ADD COLUMN repeatAccessory INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN repeatAccessoryCount INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN repeatAccessoryInterval INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 22;
                    break;

                case 22:
                    // Creates msg with a TEXT key, the same layout as msgSql.
                    sql = "CREATE TABLE msg ("
                            + "_id TEXT primary key, "
                            + "msg_id TEXT, "
                            + "account_id TEXT"
                            + ");";
                    db.execSQL(sql);
                    oldVersion = 23;
                    break;

                case 23:
                    // Creates canned without the quick-reply rows; only onCreate inserts those.
                    sql = "CREATE TABLE canned ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "message TEXT, "
                            + "data1 TEXT, "
                            + "data2 TEXT"
                            + ");";
                    db.execSQL(sql);
                    oldVersion = 24;
                    break;

                case 24:
                    // Seeds three int preferences with the values 0, 9 and 8 and writes them in
                    // one asynchronous apply.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putInt("status_command1", 0);
                    editor.putInt("status_command2", 9);
                    editor.putInt("status_command3", 8);
                    editor.apply();
                    oldVersion = 25;
                    break;

                case 25:
                    // Each column has its own try, so a column that already exists does not block
                    // the others. Only SQLiteException is caught here, unlike the broader
                    // Exception catches of the earlier cases.
                    try {
                        sql = "ALTER TABLE notification ADD COLUMN profileName TEXT";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }

                    try {
                        sql = "ALTER TABLE notification ADD COLUMN accessoryBody TEXT";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }

                    try {
                        sql = "ALTER TABLE notification ADD COLUMN date INTEGER DEFAULT 0";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                    oldVersion = 26;
                    break;

                case 26:
                    // No try, so if any of the three account ALTERs fails, the upgrade is rolled
                    // back.
                    sql = "ALTER TABLE account ADD COLUMN icon INTEGER DEFAULT -1";
                    db.execSQL(sql);
                    sql = "ALTER TABLE account ADD COLUMN archiveFolderName TEXT";
                    db.execSQL(sql);

                    sql = "ALTER TABLE account ADD COLUMN archiveFolderId INTEGER DEFAULT -1";
                    db.execSQL(sql);
                    oldVersion = 27;
                    break;

                case 27:
                    try {
                        // From here to case 35 each catch also logs through Logger, with the case
                        // number in the message.
                        sql = "ALTER TABLE notification ADD COLUMN changeKey TEXT";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 27: "+e.getMessage());

                    }
                    oldVersion = 28;
                    break;

                case 28:
                    try {
                        // Both account columns and the alert column share one try, so a failure
                        // stops the remaining ALTERs in this case while the version still
                        // advances.
                        sql = "ALTER TABLE account ADD COLUMN spamFolderName TEXT";
                        db.execSQL(sql);

                        sql = "ALTER TABLE account ADD COLUMN spamFolderId INTEGER DEFAULT -1";
                        db.execSQL(sql);

                        sql = "ALTER TABLE alert ADD COLUMN isSpam INTEGER DEFAULT 0";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 28: "+e.getMessage());

                    }
                    oldVersion = 29;
                    break;

                case 29:
                    try {
                        sql = "ALTER TABLE account ADD COLUMN use_password INTEGER DEFAULT 1";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 29: "+e.getMessage());

                    }
                    oldVersion = 30;
                    break;

                case 30:
                    // add new alert fields
                    try {
                        // overrideDowntime defaults to 1 and volume to -1, matching alertSql.
                        sql = "ALTER TABLE alert ADD COLUMN overrideDowntime INTEGER DEFAULT 1";
                        db.execSQL(sql);

                        sql = "ALTER TABLE alert ADD COLUMN volume INTEGER DEFAULT -1";
                        db.execSQL(sql);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 30: "+e.getMessage());

                    }
                    oldVersion = 31;
                    break;

                case 31:
                    try {
                        sql = "ALTER TABLE account ADD COLUMN accept_all_certs2 INTEGER DEFAULT 0";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 31: "+e.getMessage());

                    }
                    oldVersion = 32;
                    break;

                case 32:
                    try {
                        sql = "ALTER TABLE notification ADD COLUMN body TEXT";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 32: "+e.getMessage());

                    }
                    oldVersion = 33;
                    break;

                case 33:
                    try{
                        sql = "ALTER TABLE notification ADD COLUMN senderName TEXT";
                        db.execSQL(sql);

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 33: "+e.getMessage());

                    }
                    oldVersion = 34;
                    break;

                case 34:
                    try {
                        sql = "ALTER TABLE account ADD COLUMN secondaryClientPackageName TEXT";
                        db.execSQL(sql);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 34: "+e.getMessage());

                    }
                    oldVersion = 35;
                    break;

                case 35:
                    try {
                        sql = "ALTER TABLE history ADD COLUMN notification_id INTEGER DEFAULT -1";
                        db.execSQL(sql);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "Problem upgrading DB, case 35: "+e.getMessage());

                    }
                    oldVersion = 36;
                    break;

                case 36:
                    // Creates email with the same columns as emailSql.
                    sql = "CREATE TABLE email ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "name TEXT, "
                            + "address TEXT, "
                            + "notificationId INTEGER DEFAULT -1, "
                            + "addressType INTEGER DEFAULT 0"
                            + ");";
                    db.execSQL(sql);
                    oldVersion = 37;
                    break;

                case 37:
                    // Two account flags, both defaulting to 0, with no try around them.
                    sql = "ALTER TABLE account ADD COLUMN disable_auth_ntlm INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE account ADD COLUMN disable_auth_plain INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 38;
                    break;

                case 38:
                    // Stores 300000, the product 5*60*1000, under idle_retry.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("idle_retry", 5*60*1000).apply();
                    oldVersion = 39;
                    break;

                case 39:
                    // Single notification column without a try; cancelled follows in case 40.
                    sql = "ALTER TABLE notification ADD COLUMN highPriority INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 40;
                    break;

                case 40:
                    sql = "ALTER TABLE notification ADD COLUMN cancelled INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 41;
                    break;

                case 41:
                        // Adds accessoryVibrateId and accessoryIsVibrate to the three sound
                        // tables, with the same defaults as vibrateId and vibrateOnSound.
                        sql = "ALTER TABLE alert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'";
                        db.execSQL(sql);
                        sql = "ALTER TABLE alert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1";
                        db.execSQL(sql);
                        sql = "ALTER TABLE batteryAlert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'";
                        db.execSQL(sql);
                        sql = "ALTER TABLE batteryAlert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1";
                        db.execSQL(sql);
                        sql = "ALTER TABLE data ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'";
                        db.execSQL(sql);
                        sql = "ALTER TABLE data ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1";
                        db.execSQL(sql);
                    oldVersion = 42;
                    break;

                // Case 42 has no statements of its own and falls through, so versions 42 and 43
                // both apply the host-based account type rule and go straight to 44.
                case 42:
                case 43:
                    // Here the rows are rewritten in place with update, rather than dropped and
                    // reinserted as in repairObsoleteDb.
                    ArrayList<ContentValues> list = loadAccounts(db);
                    fixAccountTypes(list);
                    updateAccounts(db,list);
                    oldVersion = 44;
                    break;

                case 44:
                    // read body field in dB
                    sql = "ALTER TABLE alert ADD COLUMN ttsBefore TEXT";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN ttsReadSender INTEGER DEFAULT 1";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN ttsReadBody INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN ttsPreBody TEXT";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN ttsBodyN INTEGER DEFAULT -1";
                    db.execSQL(sql);
                    // values is declared at switch scope, so case 52 below assigns to it without
                    // declaring it again.
                    ContentValues values = new ContentValues();
                    values.put("ttsPreBody", "Message Body");
                    // With a null where clause every alert row gets the new prefix; zero rows only
                    // logs.
                    int x = db.update("alert", values, null, null);
                    if (x <= 0) {
                        Log.e(logTag, "update error case 3: " + values.toString());
                    }
                    oldVersion = 45;
                    break;

                case 45:
                    // spam_status and spam_confidence are added here; spam_reason follows in case
                    // 48.
                    sql = "ALTER TABLE notification ADD COLUMN spam_status INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE notification ADD COLUMN spam_confidence REAL DEFAULT 0.0";
                    db.execSQL(sql);
                    oldVersion = 46;
                    break;

                case 46:
                    sql = "ALTER TABLE alert ADD COLUMN triggerType INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 47;
                    break;

                case 47:
                    // Creates contact with the columns of contactSql.
                    sql = "CREATE TABLE contact ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "contact_id INTEGER DEFAULT 0, "
                            + "alias TEXT, "
                            + "op INTEGER DEFAULT 0, "
                            + "email_address TEXT, "
                            + "mobile_phone_number TEXT, "
                            + "data1 TEXT, "
                            + "data2 TEXT, "
                            + "data3 TEXT"
                            + ");";
                    db.execSQL(sql);
                    oldVersion = 48;
                    break;

                case 48:
                    sql = "ALTER TABLE notification ADD COLUMN spam_reason INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 49;
                    break;

                case 49:
                    sql = "ALTER TABLE history ADD COLUMN alert_name TEXT";
                    db.execSQL(sql);
                    oldVersion = 50;
                    break;

                // Version 50 has no change.
                case 50:
                    oldVersion = 51;
                    break;

                case 51:

                    // Four popup columns are added, then the two material rows. There is no try,
                    // so any failure rolls back the upgrade.
                    sql = "ALTER TABLE popup ADD COLUMN message_text_color TEXT";
                    db.execSQL(sql);
                    sql = "ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20";
                    db.execSQL(sql);
                    sql = "ALTER TABLE popup ADD COLUMN button_style INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE popup ADD COLUMN button_row_style INTEGER DEFAULT 1";
                    db.execSQL(sql);
                    insertMaterialPopups(db);
                    oldVersion = 52;
                    break;

                case 52:
                    // Resets type to 0 for every alert whose type is not 1. A comparison with NULL
                    // is never true in SQL, so rows with a NULL type are untouched. For example,
                    // types 1, 2, 3 and NULL end as 1, 0, 0 and NULL.
                    values = new ContentValues();
                    values.put("type", Integer.valueOf(0));
                    db.update("alert", values, "type!=1", null);
                    oldVersion = 53;
                    break;

                case 53:
                    sql = "ALTER TABLE alert ADD COLUMN ttsOn INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 54;
                    break;

                case 54:
                    // Three tts columns, each defaulting to 0, which bring the schema to version
                    // 55.
                    sql = "ALTER TABLE alert ADD COLUMN ttsSpeed INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN ttsPauses INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    sql = "ALTER TABLE alert ADD COLUMN ttsPitch INTEGER DEFAULT 0";
                    db.execSQL(sql);
                    oldVersion = 55;
                    break;

                // Logged when oldVersion has no case of its own.
                default:
                    Logger.error(logTag, "Serious DB error -- upgrade sequence not correct");
                    break;
            }

            // each step advances one version; continue until the target version is reached
            return upgradeFrom(db, oldVersion, newVersion);
        }

        /**
         * Turns on the show_accessory preference, then sets showAccessory in every row of the
         * three sound tables that had any of the older per-device flags on. Only upgrade case 18
         * calls it, after the column has been added.
         */
        private void migrateShowAccessory(SQLiteDatabase db) {
            enableShowAccessoryPref();
            migrateShowFlags(db, "alert");
            migrateShowFlags(db, "batteryAlert");
            migrateShowFlags(db, "data");
        }

        private void enableShowAccessoryPref() {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("show_accessory", true).apply();
        }

        /**
         * Reads every row of the named table and sets that row's showAccessory to 1 when any of
         * the per-device show flags equals exactly 1. Rows with none set keep the 0 default from
         * the ALTER. A flag value such as 2 counts as off. Each update should hit exactly one row
         * by _id; any other count is logged.
         */
        private void migrateShowFlags(SQLiteDatabase db, String path) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(path);
            Cursor c = null;
            int i;
            int showSony, showSony2, showLiveView, showMetaWatch, showMotoActv;
            try {
                c = qb.query(db,null,null,null,null,null,null);
                while(c != null && c.moveToNext()) {
                    // The id is read as a string because the update's where arguments are strings.
                    String id = c.getString(c.getColumnIndex("_id"));
                    showSony = (c.getInt(c.getColumnIndex("showSony")) == 1) ? 1 : 0;
                    showSony2 = (c.getInt(c.getColumnIndex("showSony"))==1) ? 1 : 0;
                    showLiveView = (c.getInt(c.getColumnIndex("showLiveView"))==1) ? 1 : 0;
                    try {
                        // getColumnIndex returns -1 for a missing column, and reading index -1 on
                        // the database cursor throws, which sends the lookup to the other
                        // spelling.
                        showMetaWatch = (c.getInt(c.getColumnIndex("showMetawatch"))==1) ? 1 : 0;
                    } catch(Exception e) {
                        // batteryAlert spells this column differently
                        showMetaWatch = (c.getInt(c.getColumnIndex("showMetaWatch"))==1) ? 1 : 0;
                    }
                    showMotoActv = (c.getInt(c.getColumnIndex("showMotoActv"))==1) ? 1 : 0;
                    if (showSony != 0 || showSony2 != 0 || showLiveView != 0 || showMetaWatch != 0 || showMotoActv != 0) {
                        ContentValues v = new ContentValues();
                        v.put("showAccessory", 1);

                        // The update runs while the cursor is still open on the same table. It
                        // changes only showAccessory, which none of the reads above depend on.
                        i = db.update(path, v, "_id=?", new String[] {id});
                        if (i != 1) {
                            Log.e(logTag,"database upgrade error: "+v.toString());
                        }
                    }
                }
            } finally {
                // Closed in finally, so an exception from a missing column still releases the
                // cursor.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Returns MailProvider.basePackage for every URI, whether matched or not; no per-table type is
     * built.
     */
    @Override // ContentProvider
    public String getType(Uri uri) {
        return MailProvider.basePackage;
    }

    /**
     * Deletes from the table chosen by the URI code, using the caller's selection and arguments; a
     * null selection removes every row. Each matched case opens the writable database and notifies
     * at once, even when no row was deleted. An unmatched URI opens no database, logs the code and
     * returns -1 instead of a row count.
     */
    @Override // ContentProvider
    public int delete(Uri uri, String arg1, String[] arg2) {
        String tableName;
        int x = 0;

        switch (uriMatcher.match(uri)) {
            case 1 :
                tableName = "batteryAlert";
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                x = db.delete(tableName, arg1, arg2);
                // Notifies the incoming URI immediately, not an id-appended one, and without going
                // through the delayed path.
                notifyChange(uri);

                break;

            case 2 :
                tableName = "account";
                SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                x = db2.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 3 :
                tableName = "folder";
                SQLiteDatabase db3 = dbHelper.getWritableDatabase();
                x = db3.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 4 :
                tableName = "history";
                SQLiteDatabase db4 = dbHelper.getWritableDatabase();
                x = db4.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 5 :
                tableName = "profile";
                SQLiteDatabase db5 = dbHelper.getWritableDatabase();
                x = db5.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 6 :
                tableName = "alert";

                SQLiteDatabase db6 = dbHelper.getWritableDatabase();
                x = db6.delete(tableName, arg1, arg2);
                notifyChange(uri);


                break;

            case 7 :
                tableName = "trigger";
                SQLiteDatabase db7 = dbHelper.getWritableDatabase();
                x = db7.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 8 :
                tableName = "schedule";
                SQLiteDatabase db8 = dbHelper.getWritableDatabase();
                x = db8.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 9 :
                tableName = "message";
                SQLiteDatabase db9 = dbHelper.getWritableDatabase();
                x = db9.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 10:
                tableName = "ews";
                SQLiteDatabase db10 = dbHelper.getWritableDatabase();
                x = db10.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 11:
                tableName = "data";
                SQLiteDatabase db11 = dbHelper.getWritableDatabase();
                x = db11.delete(tableName,arg1,arg2);
                notifyChange(uri);

                break;
            case 12:
                tableName = "popup";
                SQLiteDatabase db12 = dbHelper.getWritableDatabase();
                x = db12.delete(tableName,arg1,arg2);
                notifyChange(uri);

                break;
            case 13:
                tableName = "vibrate";
                SQLiteDatabase db13 = dbHelper.getWritableDatabase();
                x = db13.delete(tableName,arg1,arg2);
                notifyChange(uri);

                break;
            case 14:
                tableName = "autoRespond";
                SQLiteDatabase db14 = dbHelper.getWritableDatabase();
                x = db14.delete(tableName,arg1,arg2);
                notifyChange(uri);

                break;
            case 15:
                tableName = "notification";
                SQLiteDatabase db15 = dbHelper.getWritableDatabase();
                x = db15.delete(tableName,arg1,arg2);
                notifyChange(uri);
                break;

            case 16:
                tableName = "msg";
                SQLiteDatabase db16 = dbHelper.getWritableDatabase();
                x = db16.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 17:
                tableName = "canned";
                SQLiteDatabase db17 = dbHelper.getWritableDatabase();
                x = db17.delete(tableName, arg1, arg2);
                notifyChange(uri);

                break;

            case 18:
                tableName = "email";
                SQLiteDatabase db18 = dbHelper.getWritableDatabase();
                x = db18.delete(tableName, arg1, arg2);
                notifyChange(uri);
                break;

            case 19:
                tableName = "contact";
                SQLiteDatabase db19 = dbHelper.getWritableDatabase();
                x = db19.delete(tableName, arg1, arg2);
                notifyChange(uri);
                break;

            default:
                // -1 tells an unknown URI apart from a matched table where nothing was deleted,
                // which returns 0.
                x = -1;
                Log.i(logTag,"Error: "+uriMatcher.match(uri));
                break;
        }

        return x;
    }

    /**
     * The immediate counterpart to scheduleNotify, used by delete and update, with no delay and no
     * coalescing. Nothing is sent when the provider has no Context.
     */
    private void notifyChange(Uri u) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(u,null);
        }
    }

    /**
     * Inserts the values into the table chosen by the URI code. It returns the matching
     * MailProvider base URI plus the new row id, or null when the code is unknown or the insert
     * fails. Observers learn of the row 500 ms later through scheduleNotify, keyed by the returned
     * URI.
     */
    @Override // ContentProvider
    public Uri insert(Uri uri, ContentValues arg1) {
        Uri uri2 = null;
        String tableName;
        // The writable database is opened before the code is checked, so even an unknown URI can
        // trigger creation or upgrade.
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;

        switch (uriType) {
            case 1 :
                tableName = "batteryAlert";

                id = db.insert(tableName, null, arg1);
                // insert yields -1 on failure, and any id below 1 is treated as failure too, so
                // the caller gets null and nothing is queued.
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.batteryAlertUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 2 :
                tableName = "account";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.accountUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 3 :
                tableName = "folder";
                id = db.insert(tableName,null,arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.folderUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 4 :
                tableName = "history";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.historyUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 5 :
                tableName = "profile";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.profileUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 6 :
                tableName = "alert";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.alertUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 7 :
                tableName = "trigger";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.triggerUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 8 :
                tableName = "schedule";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.scheduleUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }
                break;

            case 9 :
                tableName = "message";

                // For message and msg the id is the hidden rowid, because their TEXT _id is not an
                // alias for it.
                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.messageUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;

            case 10:
                tableName = "ews";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.ewsUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;

            case 11:
                tableName = "data";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.dataUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;
            case 12:
                tableName = "popup";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.popupUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;
            case 13:
                tableName = "vibrate";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.vibrateUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;
            case 14:
                tableName = "autoRespond";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.autoRespondUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;

            case 15:
                tableName = "notification";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.notificationUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;

            case 16:
                tableName = "msg";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.msgUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;

            case 17:
                tableName = "canned";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.cannedUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;
            case 18:
                tableName = "email";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.emailUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;

            case 19:
                tableName = "contact";

                id = db.insert(tableName, null, arg1);
                if (id > 0) {
                    uri2 = ContentUris.withAppendedId(MailProvider.contactUri, id);
                    scheduleNotify(uri2);
                } else {
                    Log.i(logTag,"insert failed: "+uri);
                }

                break;
            // Unknown codes leave uri2 null without logging.
            default:
                break;
        }

        return uri2;
    }

    /**
     * Picks the table by URI code and runs the caller's projection, selection, arguments and sort
     * order with no grouping. Callers always get a cursor. The cursor watches the requested URI
     * and registers for descendants, so id-appended URIs that insert notifies also reach a cursor
     * opened on the same base URI.
     */
    @Override // ContentProvider
    public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3, String arg4) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1 :
                qb.setTables("batteryAlert");
                break;

            case 2 :
                qb.setTables("account");
                break;

            case 3 :
                qb.setTables("folder");
                break;

            case 4 :
                qb.setTables("history");
                break;

            case 5 :
                qb.setTables("profile");
                break;

            case 6 :
                qb.setTables("alert");
                break;

            case 7 :
                qb.setTables("trigger");
                break;

            case 8 :
                qb.setTables("schedule");
                break;

            case 9 :
                qb.setTables("message");
                break;

            case 10:
                qb.setTables("ews");
                break;

            case 11:
                qb.setTables("data");
                break;
            case 12:
                qb.setTables("popup");
                break;
            case 13:
                qb.setTables("vibrate");
                break;
            case 14:
                qb.setTables("autoRespond");
                break;
            case 15:
                qb.setTables("notification");
                break;
            case 16:
                qb.setTables("msg");
                break;
            case 17:
                qb.setTables("canned");
                break;
            case 18:
                qb.setTables("email");
                break;
            case 19:
                qb.setTables("contact");
                break;
            default:
                // Returned before any database is opened and without a notification URI, so this
                // empty cursor never reports changes.
                Logger.info(logTag, "Error: No Such Table exists notify support "+uriMatcher.match(uri));

                MatrixCursor mc = new MatrixCursor(new String[]{"_id"});
                return mc;
        }

        Cursor c;
        // The writable handle is used even for reads, so a first query can be what runs onCreate
        // or onUpgrade.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        c = qb.query(db, arg1, arg2, arg3, null, null, arg4);
        if (c == null) {
            // Keeps the non-null contract: a null result becomes an empty cursor with a single _id
            // column.
            c = new MatrixCursor(new String[] {"_id"});
        }

        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Applies the values to the table chosen by the URI code and returns the number of rows
     * changed; a null selection updates every row. Unknown codes return 0. Changes are notified
     * immediately, and only when at least one row changed, whereas delete notifies even when
     * nothing was removed.
     */
    @Override // ContentProvider
    public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3) {
        String tableName;
        int x = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1 :
                tableName = "batteryAlert";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }

                break;

            case 2 :
                tableName = "account";
                x = db.update(tableName, arg1, arg2, arg3);
                if (x > 0) {
                    // account rows hold credentials, so only the column names are logged
                    Log.i(logTag,"DB Updated:"+arg1.keySet());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 3 :
                tableName = "folder";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 4 :
                tableName = "history";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }

                break;

            case 5 :
                tableName = "profile";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 6 :
                tableName = "alert";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;


            case 7 :
                tableName = "trigger";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 8 :
                tableName = "schedule";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 9 :
                tableName = "message";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 10:
                tableName = "ews";

                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 11:
                tableName = "data";
                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            case 12:
                tableName = "popup";
                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            case 13:
                tableName = "vibrate";
                x = db.update(tableName,arg1,arg2,arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            case 14:
                tableName = "autoRespond";
                x = db.update(tableName,arg1,arg2,arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 15:
                tableName = "notification";
                x = db.update(tableName,arg1,arg2,arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            case 16:
                tableName = "msg";
                x = db.update(tableName, arg1, arg2, arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            case 17:
                tableName = "canned";
                x = db.update(tableName,arg1,arg2,arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            case 18:
                tableName = "email";
                x = db.update(tableName,arg1,arg2,arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;

            case 19:
                tableName = "contact";
                x = db.update(tableName,arg1,arg2,arg3);

                if (x > 0) {
                    Log.i(logTag,"DB Updated:"+arg1.toString());
                } else {
                    Log.i(logTag,"DB failed");
                }
                break;
            default:
                break;
        }

        // A count of zero, whether from an unknown URI or from no matching rows, sends no
        // notification.
        if (x > 0) {
            notifyChange(uri);
        }

        return x;
    }

    /**
     * For each row of the given table whose showLocalNotice is 0, turns overrideNotifications on
     * and sets the three show columns named below to false; rows with any other value keep their
     * settings. where must hold a single placeholder for the row id. The only callers, in upgrade
     * case 8, pass _id=?.
     */
    private void applyNoticeDefaults(SQLiteDatabase db, String path, String where) {
        Cursor c = null;
        try {
            String id;
            int custom;

            c = db.query(path, null, null, null, null, null, null);
            // An empty table ends the loop at once. Booleans in the values below are bound as 1 or
            // 0.
            while (c.moveToNext()) {
                id = c.getString(c.getColumnIndex("_id"));
                custom = c.getInt(c.getColumnIndex("showLocalNotice"));
                if (custom == 0) {
                    // set defaults
                    ContentValues v = new ContentValues();
                    v.put("overrideNotifications", Boolean.valueOf(true));
                    v.put("showSystemTray", Boolean.valueOf(false));
                    v.put("showPopup", Boolean.valueOf(false));
                    v.put("showPebble", Boolean.valueOf(false));
                    int ct = db.update(path, v, where, new String[] {id});
                    if (ct <= 0) {
                        Log.i(logTag, "upgrade error: "+v);
                    }
                }

            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Recomputes enabled for every row of the three sound tables. Only upgrade case 18 calls it,
     * right after the enabled columns are added.
     */
    private void fixEnabledFlags(SQLiteDatabase db) {
        updateEnabledFlags(db, "alert");
        updateEnabledFlags(db, "batteryAlert");
        updateEnabledFlags(db, "data");
    }

    /**
     * Derives enabled from soundType for every row: soundType 1 gives 0, and any other value,
     * including NULL read as 0, gives 1. For example, rows with soundType 0, 1 and 2 end with
     * enabled 1, 0 and 1. Each row is updated by _id, and a count other than 1 is logged.
     */
    private void updateEnabledFlags(SQLiteDatabase db, String path) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(path);
        try {
            c = qb.query(db, null, null, null, null, null, null);
            String id;
            int soundType;
            while (c != null && c.moveToNext()) {
                id = c.getString(c.getColumnIndex("_id"));
                soundType = c.getInt(c.getColumnIndex("soundType"));

                ContentValues v = new ContentValues();
                if (soundType==1) {
                    v.put("enabled", 0);
                } else {
                    v.put("enabled", 1);
                }

                // Every row is written, even one whose enabled already holds the computed value.
                int x = db.update(path, v, "_id=?", new String[] {id});
                if (x != 1) {
                    Log.e(logTag, "database upgrade error: " + v.toString());
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }

        }
    }

}
