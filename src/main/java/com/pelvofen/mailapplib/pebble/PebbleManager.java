/*
 * Sends mail notifications to a Pebble watch app in two steps, summary first and body second, and
 * carries out commands the watch sends back. sendNotification builds both dictionaries from a mail
 * provider row or from fixed welcome text, records them as a Transaction keyed by the notification
 * id, and sends the summary. The ack handler then sends the body and, when the body is acked,
 * drops the transaction. A nack starts a background pass that resends each pending transaction and
 * raises its retry count, and transactions with eight or more retries can then be pruned. Incoming
 * data is parsed into a notification id and a command that opens, deletes or replies to the
 * message, all through one instance created by getInstance that owns the receivers and the shared
 * transaction list.
 */
package com.pelvofen.mailapplib.pebble;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PebbleManager {

    private static final String TAG = PebbleManager.class.getName();


    @SuppressLint("StaticFieldLeak")
    private  static PebbleManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Gates most of the log output, not sending; getInstance sets it to true only when
     * show_accessory is on and current_accessory equals 3.
     */
    private boolean accessoryEnabled = false;


    // Data for organizing Pebble API calls
    class Transaction {
        com.getpebble.android.kit.util.PebbleDictionary summary;
        com.getpebble.android.kit.util.PebbleDictionary body;
        /**
         * Raised once per resend pass; pruneExhaustedTransactions treats a value of 8 or more as
         * exhausted.
         */
        int retries;
        /**
         * Set to the notification id, which is also the Pebble transaction id, so two sends for
         * the same id share it and findTransaction returns the earlier one.
         */
        int transactionId;
        /**
         * Chooses what a resend carries: false means the summary still awaits its ack, true means
         * the body does.
         */
        boolean summaryDelivered;
    }

    /**
     * Shared by the calling thread, the ack and nack receivers and the resend thread; readers
     * iterate over a copy so adds and removes made meanwhile do not disturb their loop.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<>();

    private void addTransaction(Transaction t) {
        synchronized(this) {
            synchronized (this) {
                transactions.add(t);
            }
        }
    }

    /**
     * Linear search over a snapshot that returns the first match, or null when the id is not
     * pending, which the ack handler treats as an unknown or finished transaction.
     */
    private Transaction findTransaction(int transactionId) {
        ArrayList<Transaction> local = new ArrayList<>(transactions);
        Transaction ret = null;
        for (Transaction t :
                local) {
            if (t.transactionId == transactionId) {
                ret = t;
                break;
            }
        }
        return ret;
    }

    /**
     * Locates the first match in a snapshot and removes that object under the instance lock; an id
     * not in the list changes nothing, and any exception is printed rather than thrown.
     */
    private void removeTransaction(int transactionId) {
        try {
            ArrayList<Transaction> local = new ArrayList<>(transactions);
            Transaction toRemove = null;
            for (Transaction t : local) {
                if (t.transactionId == transactionId) {
                    toRemove = t;
                    break;
                }
            }
            if (toRemove != null) {
                synchronized (this) {
                    transactions.remove(toRemove);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A transaction counts as exhausted at 8 retries or more, and the loop stops at the first one
     * found, so each call removes at most one; with entries at 9 and 8 retries, only the first
     * goes on this call.
     */
    private void pruneExhaustedTransactions() {
        synchronized (this) {
            ArrayList<Transaction> local = new ArrayList<>(transactions);
            ArrayList<Transaction> toRemove = new ArrayList<>();
            for (Transaction t : local) {
                if (t.retries >= 8) {
                    toRemove.add(t);
                    break;
                }
            }
            for (Transaction exhausted : toRemove) {
                synchronized (this) {
                    transactions.remove(exhausted);
                }
            }
        }
    }

    /**
     * Runs on a new thread so the nack receiver returns at once; each snapshot entry is resent
     * after a 2-second sleep, so three pending transactions take about six seconds.
     */
    private void resendPendingTransactions() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<Transaction> localTransactions = new ArrayList<>(transactions);
                for (Transaction t : localTransactions) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (t != null) {
                        try {
                            // Resends whichever part still awaits an ack, matching the two steps
                            // of the ack handler.
                            if (!t.summaryDelivered) {
                                PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.pebbleUuid, t.summary, t.transactionId);
                            } else {
                                PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.pebbleUuid, t.body, t.transactionId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (t != null) {
                        // Counted even when the send threw, so failing sends still move toward the
                        // limit of 8.
                        t.retries++;
                    } else {
                        Logger.warn(TAG, "Warning: transaction is null");
                    }
                }
            }};
            // If the thread cannot start, the failure is only logged and the transactions stay
            // pending until a later nack.
            try {
                new Thread(runnable).start();
            } catch (Exception e) {
                e.printStackTrace();
                if (accessoryEnabled) {
                    Logger.error(TAG, "Cannot start pebble retry thread 001 -- memory leak in pebble SDK?");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                if (accessoryEnabled) {
                    Logger.error(TAG, "Cannot start pebble retry thread 002 -- memory leak in pebble SDK?");
                }
            }
    }

    /**
     * Registers the connection, ack, nack, data and data-log receivers; it runs only for the first
     * getInstance call, and the context given here serves every later send and query.
     */
    private PebbleManager(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        PebbleKit.registerPebbleConnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                if (accessoryEnabled) {
                    Logger.info(TAG, "Pebble connected: Device in range");
                }
            }
        });

        PebbleKit.registerPebbleDisconnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                if (accessoryEnabled) {
                    Logger.info(TAG, "Pebble Disconnected: Device out of range");
                }
            }
        });

        // Ack: after the summary arrives send the body, after the body drop the transaction
        PebbleKit.registerReceivedAckHandler(this.context, new PebbleKit.PebbleAckReceiver(AppConstants.pebbleUuid) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                if (accessoryEnabled) {
                    Logger.debug(TAG, "Pebble ack for transaction " + transactionId);
                }
                Transaction t = findTransaction(transactionId);
                if (t == null) {
                    if (accessoryEnabled) {
                        Logger.error(TAG, "Pebble: no transaction");
                    }
                    return;
                }
                // The first ack for an id marks the summary delivered and sends the body under the
                // same transaction id, and the second ack removes the transaction; for id 42 acked
                // twice, the body goes out and then 42 is dropped.
                if (!t.summaryDelivered) {
                    if (accessoryEnabled) {
                        Logger.debug(TAG, "Pebble: Summary delivered");
                    }
                    t.summaryDelivered = true;
                    sendDataMessage(transactionId, t.body);
                } else {
                    if (accessoryEnabled) {
                        Logger.debug(TAG, "Pebble: body delivered");
                    }
                    removeTransaction(transactionId);
                }
            }
        });

        PebbleKit.registerReceivedNackHandler(this.context, new PebbleKit.PebbleNackReceiver(AppConstants.pebbleUuid) {
            @Override
            public void receiveNack(Context context, int transactionId) {
                Logger.debug(TAG, "Pebble nack for transaction " + transactionId);
                // The resend happens on its own thread, so the prune that follows runs before this
                // pass raises any retry counts.
                resendPendingTransactions();
                pruneExhaustedTransactions();

            }
        });

        PebbleKit.registerReceivedDataHandler(this.context, new PebbleKit.PebbleDataReceiver(AppConstants.pebbleUuid) {
            @Override
            public void receiveData(Context context, int transactionId, com.getpebble.android.kit.util.PebbleDictionary
                    dictionary) {
                if (accessoryEnabled) {
                    Log.i(TAG, "Received data for transaction ID: " + transactionId);
                }
                if (dictionary != null && accessoryEnabled) {
                    Log.i(TAG, "Received data: " + dictionary.toJsonString());
                }
                // Marks that no notification id could be read; while it stays, no command is
                // carried out.
                int notificationId = -49152;
                if (dictionary != null) {
                    try {
                        // Key 0 carries the id as a string; a missing or non-numeric value leaves
                        // the marker in place.
                        notificationId = Integer.parseInt(dictionary.getString(0));
                    } catch (Exception e) {
                        if (accessoryEnabled) {
                            Logger.warn(TAG, "Pebble failed: No notificationId available");
                        }
                    }
                }

                // Key 9 carries the command; a null dictionary or a missing key yields -1, which
                // reaches the default branch.
                Long command = dictionary != null ? dictionary.getInteger(9) : null;
                switch (command != null ? command.intValue() : -1) {
                    case 3:
                        if (accessoryEnabled) {
                            Log.i(TAG, "Pebble: CMD_OPEN");
                        }
                        if (notificationId != -49152) {
                            openNotification(notificationId);
                        }
                        break;
                    case 0:
                        if (accessoryEnabled) {
                            Log.i(TAG, "Pebble: CMD_DELETE");
                        }
                        if (notificationId != -49152) {
                            deleteNotification(notificationId);
                        }
                        break;
                    case 1:
                        if(accessoryEnabled) {
                            Log.i(TAG, "Pebble: CMD_REPLY1");
                        }
                        if(notificationId != -49152) {
                            invokeAction1(notificationId);
                        }
                        break;
                    case 2:
                        if(accessoryEnabled) {
                            Log.i(TAG, "Pebble: CMD_REPLY2");
                        }
                        if(notificationId != -49152) {
                            invokeAction2(notificationId);
                        }
                        break;
                    default:
                        if(accessoryEnabled) {
                            Log.i(TAG, "Pebble: UNKNOWN COMMAND");
                        }
                        break;
                }
                // Acked for every received message, whatever the command and whether or not the id
                // parsed.
                PebbleKit.sendAckToPebble(PebbleManager.this.context, transactionId);
            }
        });

        PebbleKit.requestDataLogsForApp(context, AppConstants.pebbleUuid);

        if (PebbleKit.isDataLoggingSupported(context)) {
            if (accessoryEnabled) {
                Logger.debug(TAG, "Pebble logging supported");
            }
        }
        PebbleKit.registerDataLogReceiver(this.context, new PebbleKit.PebbleDataLogReceiver(AppConstants.pebbleUuid) {
        });

        PebbleKit.requestDataLogsForApp(context, AppConstants.pebbleUuid);
    }

    /**
     * Creates the instance on the first call only, yet re-reads the preferences on every call;
     * these can switch accessoryEnabled on but are never used to switch it off.
     */
    public static synchronized PebbleManager getInstance(Context mContext) {
        PebbleManager instanceTest = PebbleManager.instance;
        if (instanceTest == null) {
            instanceTest = new PebbleManager(mContext);
            PebbleManager.instance = instanceTest;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean show_accessories = sp.getBoolean("show_accessory", false);
        int current_accessory = sp.getInt("current_accessory", -1);
        if (show_accessories) {
            if (current_accessory == 3) {
                instanceTest.accessoryEnabled = true;
            }
        }
        return instanceTest;
    }

    /**
     * Deletes on a new thread, off the receiver, and passes the delete result to vibrateOnSend.
     */
    private void deleteNotification(final int notificationId) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean result = AppHelper.deleteMessage(context, Integer.toString(notificationId));
                AppHelper.vibrateOnSend(context, result);
            }
        };
        new Thread(r).start();
    }

    private void invokeAction1(int notificationId) {
        // Preset reply text stored in preferences; an empty string is sent when the key is unset.
        String replyData = this.prefs.getString("accessory_action1_data", "");
        sendReply(notificationId, replyData);
    }

    private void invokeAction2(int notificationId) {
        String replyData = this.prefs.getString("accessory_action2_data", "");
        sendReply(notificationId, replyData);
    }

    /**
     * Replies on a new thread with null as the second argument, then passes the outcome to
     * vibrateOnSend.
     */
    private void sendReply(final int notificationId, final String replyData) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean result = AppHelper.replyToNotificationWithText(context, null, Integer.toString(notificationId), replyData);
                AppHelper.vibrateOnSend(context, result);
            }
        };
        new Thread(r).start();
    }

    private void openNotification(int notificationId) {
        AppHelper.processNotification(this.context, Integer.toString(notificationId));
    }

    /**
     * Sends a single entry, key 6 set to 1, under a fixed transaction id that no Transaction holds
     * unless a notification has that id, so its ack takes the no-transaction branch; unsupported
     * firmware is only logged here and the send still happens.
     */
    private void sendPing() {

        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (accessoryEnabled) {
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
            }
        }

        com.getpebble.android.kit.util.PebbleDictionary d = new com.getpebble.android.kit.util.PebbleDictionary();
        d.addInt8(6, (byte) 1);

        PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.pebbleUuid, d, 0x7ffffffe);
    }

    /**
     * Returns without recording anything when the firmware lacks app-message support; otherwise it
     * starts the watch app, pings it, builds both dictionaries and records the transaction before
     * sending the summary.
     */
    public void sendNotification(int notificationId, boolean isWelcome) {

        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (accessoryEnabled) {
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
            }
            return;
        }

        PebbleKit.startAppOnPebble(context, AppConstants.pebbleUuid);
        sendPing();

        com.getpebble.android.kit.util.PebbleDictionary dSummary = new com.getpebble.android.kit.util.PebbleDictionary();
        com.getpebble.android.kit.util.PebbleDictionary dBody = new com.getpebble.android.kit.util.PebbleDictionary();

        if (!isWelcome) {
            // When no row matches the id, both dictionaries stay empty but are still recorded and
            // the empty summary is sent.
            populateFromCursor(notificationId, dSummary, dBody);
        } else {
            populateWelcome(notificationId, dSummary, dBody);
        }

        Transaction t = new Transaction();
        t.summary = dSummary;
        t.body = dBody;
        t.retries = 0;
        t.transactionId = notificationId;
        // Recorded before the send so the ack handler can find the transaction when the summary's
        // ack arrives.
        addTransaction(t);

        try {
            PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.pebbleUuid, dSummary, notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike sendNotification, it does not stop when app messages are unsupported; it only logs
     * and sends anyway.
     */
    private void sendDataMessage(int transactionId, com.getpebble.android.kit.util.PebbleDictionary dBody) {
        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (accessoryEnabled) {
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
            }
        }
        PebbleKit.startAppOnPebble(context, AppConstants.pebbleUuid);
        PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.pebbleUuid, dBody, transactionId);
    }

    private void populateFromCursor(final int notificationId,
                                    com.getpebble.android.kit.util.PebbleDictionary dSummary,
                                    com.getpebble.android.kit.util.PebbleDictionary dBody) {

        ContentResolver cr = this.context.getContentResolver();
        Cursor cursor = null;
        try {
            // Looks up one row by _id; its data4 column holds the encrypted subject and data3 the
            // encrypted body.
            cursor = cr.query(MailProvider.notificationUri, null, "_id=?", new String[]{Integer.toString(notificationId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                dSummary.addString(0, Integer.toString(notificationId));
                // Key 1 carries the current time in whole epoch seconds.
                dSummary.addInt32(1, (int) (System.currentTimeMillis() / 1000L));
                dSummary.addString(2, cursor.getString(cursor.getColumnIndex("replyTo")));

                String subject = cursor.getString(cursor.getColumnIndex("data4"));

                // Stored subject is decrypted and cut to 64 characters
                try {
                    subject = StringCipher.decrypt(context, "<ENCRYPTION_KEY>", subject);
                    int length = subject.length();
                    // Cuts the decrypted subject to 64 characters, so an 80-character subject
                    // keeps its first 64; if decryption throws, the stored value is sent uncut.
                    subject = subject.substring(0, length > 64 ? 64: length);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dSummary.addString(3, subject);
                dSummary.addInt8(5, (byte) prefs.getInt("accessory_pebble_vibration_pattern", 0));
                // Key 7 carries the current UTC offset in seconds, so a zone at UTC+2 gives 7200.
                dSummary.addInt32(7, TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);
                dSummary.addString(8, Integer.toString(notificationId));

                String body3 = cursor.getString(cursor.getColumnIndex("data3"));

                try {
                    body3 = StringCipher.decrypt(context, "<ENCRYPTION_KEY>", body3);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null value becomes empty so the length check below cannot throw.
                if (null == body3) {
                    body3 = "";
                }

                dBody.addString(0, Integer.toString(notificationId));
                // The body is cut to its first 100 characters, so a 250-character body sends 100.
                dBody.addString(4, body3.length() > 100 ? body3.substring(0, 100) : body3);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills the same keys as populateFromCursor with fixed welcome text, so the watch receives the
     * same layout as for a real mail.
     */
    private void populateWelcome(int notificationId,
                                 com.getpebble.android.kit.util.PebbleDictionary dSummary,
                                 com.getpebble.android.kit.util.PebbleDictionary dBody) {
        dSummary.addString(0, Integer.toString(notificationId));
        dSummary.addInt32(1, (int) (System.currentTimeMillis() / 1000L));
        dSummary.addString(2, "Welcome");
        dSummary.addString(3, "Pebble app setup ok!");
        dSummary.addInt8(5, (byte) prefs.getInt("accessory_pebble_vibration_pattern", 0));
        dSummary.addInt32(7, TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);
        dSummary.addString(8, Integer.toString(notificationId));

        // The text is built from the app name and then cut to 100 characters like a mail body.
        String body = "Hello. Welcome to the " + AppConstants.appName + " Pebble app";

        dBody.addString(0, Integer.toString(notificationId));
        dBody.addString(4, body.length() > 100 ? body.substring(0, 100) : body);
    }
}
