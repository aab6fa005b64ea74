/*
 * Turns one incoming message into every alert the user has set up, and re-fires alerts on a timer.
 * notifyEmail is the main entry: it runs spam filtering, then stops early if alerts are off,
 * snoozed or in do-not-disturb. It then plays sound, vibration and speech, posts the status bar
 * notification, popup and accessory or watch alerts, and may forward the message by SMS and send
 * an auto-response. Repeats are kept in a static list shared by all callers; one exact alarm is
 * set for the earliest entry, and onRepeatAlarm re-shows it through showAlert, which reloads the
 * stored notification row and calls notifyEmail again. setMessage must be called before
 * notifyEmail whenever attachment blocking may run.
 */
package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.RepeatInfo;
import com.pelvofen.mailapplib.androidnotification.AccessoryNotifier;
import com.pelvofen.mailapplib.androidnotification.MessageNotifier;
import com.pelvofen.mailapplib.androidnotification.NotificationIdGenerator;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.spam.ContactsHelper;
import com.pelvofen.mailapplib.spam.Snooze;
import com.pelvofen.mailapplib.spam.SmsForwarder;
import com.pelvofen.mailapplib.spam.SpamSeeder;

import java.io.IOException;
import java.util.LinkedList;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;

import org.jsoup.Jsoup;

public class AlertNotifier {
    private static final String TAG = "AlertNotifier";
    /**
     * Key passed to StringCipher for every decrypt in this class, covering both the stored
     * notification fields and the account credentials.
     */
    private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";

    @SuppressLint("StaticFieldLeak")
    private static AlertNotifier instance;
    /**
     * Static, so every instance and caller sees one queue of pending repeats; each entry is keyed
     * by notificationId, and scheduleRepeat keeps at most one entry per id.
     */
    private static final LinkedList<RepeatInfo> pendingRepeats = new LinkedList<>();
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * elapsedRealtime of the last posted status bar notification; it is set only on that path and
     * read by isRecentlyAlerted to space out back-to-back alerts.
     */
    private long lastAlertTime = 0L;
    private final SoundAlertManager notificationHelper;
    @SuppressLint("StaticFieldLeak")
    private static SpamSeeder spamFilter;
    /**
     * Raw message read by countAttachments; it is set only through setMessage, so it must be
     * assigned before notifyEmail runs with attachment blocking on.
     */
    private Message message;

    /**
     * Private so that instances come only from getInstance; the given context is kept for the life
     * of the singleton.
     */
    private AlertNotifier(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        notificationHelper = SoundAlertManager.getInstance(this.context);
        if(AppConstants.spamFeature && (spamFilter == null)) {
            spamFilter = new SpamSeeder(this.context);
        }
    }

    /**
     * Rebuilds an alert from the stored notification row whose _id is notificationId, then hands
     * it to notifyEmail with a null EWS driver and a null replyTo argument. If the row is missing,
     * the method logs and returns without alerting.
     */
    private void showAlert(String accountEmail, ContentValues alert, int notificationId, String soundUri, boolean isRepeat) {
        ContentValues notification = loadMessageValues(notificationId);
        if(notification == null) {
            Logger.warn(TAG, "Cannot repeat alert, notification not found: " + notificationId);
            return;
        }

        // Each decrypt is wrapped separately, so a field that fails to decrypt keeps its stored
        // value and the other fields are still processed.
        String senderName = notification.getAsString("data2");
        try {
            senderName = StringCipher.decrypt(context, CIPHER_KEY, senderName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String subject = notification.getAsString("data4");
        try {
            subject = StringCipher.decrypt(context, CIPHER_KEY, subject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(subject)) {
            subject = "(No Subject)";
        }

        String replyTo = notification.getAsString("replyTo");
        int accountId = notification.getAsInteger("accountId");

        // Both preview and body are decrypted from the data3 column.
        String preview = notification.getAsString("data3");
        try {
            preview = StringCipher.decrypt(context, CIPHER_KEY, preview);
        } catch(Exception e) {
            e.printStackTrace();
        }
        String body = notification.getAsString("data3");
        try {
            body = StringCipher.decrypt(context, CIPHER_KEY, body);
        } catch(Exception e) {
            e.printStackTrace();
        }
        int type = notification.getAsInteger("type");
        String uid = notification.getAsString("msgId");
        String folder = notification.getAsString("folder");

        // The stored replyTo column fills notifyEmail's senderEmail parameter, so spam contact
        // checks, popups and SMS forwarding all use that address.
        notifyEmail(accountEmail, alert.getAsString("name"), alert, notificationId, type,
                senderName, replyTo, subject, preview, body, accountId, folder, uid, soundUri, null, isRepeat, null);
    }

    /**
     * Records spam details with status 1, value 1.0 and the given reason code, and bumps the
     * stat_auto_detected counter. It does not move the message itself; filterSpam does that once
     * for every spam verdict.
     */
    private void moveToSpam(int notificationId, double spamProb, int reason) {
        Logger.info(TAG, "Moving to SPAM: "+reason);
        MailProvider.Notifications.setSpamDetails(context, Integer.toString(notificationId), 1, 1.0D, reason);
        prefs.edit().putInt("stat_auto_detected",
                prefs.getInt("stat_auto_detected", 0)+1).apply();
    }

    /**
     * Sets spam status 4 on the notification row and bumps the stat_blacklisted counter.
     */
    private void markBlacklisted(int notificationId) {
        Logger.info(TAG, "Email blacklisted by user");
        MailProvider.Notifications.setSpamStatus(context, Integer.toString(notificationId), 4);
        prefs.edit().putInt("stat_blacklisted",
                prefs.getInt("stat_blacklisted", 0)+1).apply();
    }

    /**
     * Decides whether a message is spam, checking rules in a fixed order where the first match
     * wins. The order is: an alert flagged isSpam, then a sender who is a visible contact (never
     * spam), then CJK text when spam_block_han is on, then attachments when spam_block_attachments
     * is on, then the classifier. The classifier runs only if auto_move_spam is on and the alert
     * type is 1. On a spam verdict it bumps stat_spam_filtered and moves the message; the return
     * value tells notifyEmail to suppress the alert.
     */
    private boolean filterSpam(ContentValues alert, int notificationId, String senderEmail, String fullText, int accountId,
                               String folder, String replyTo, String uid) {
        boolean spam = false;
        boolean blockHan = prefs.getBoolean("spam_block_han", false);
        boolean blockAttach = prefs.getBoolean("spam_block_attachments", false);
        // An alert row with isSpam 1 makes every message it matches spam: it is marked with status
        // 4, given reason 3 and moved.
        boolean markSafe =(alert.getAsInteger("isSpam") == 1);
        if(markSafe) {
            markBlacklisted(notificationId);
            MailProvider.Notifications.setSpamDetails(context, Integer.toString(notificationId), 1, 1.0D, 3);
            spam = true;
        } else if(ContactsHelper.isVisibleAddress(context, senderEmail) && !senderEmail.startsWith("sampleuser")) {
            Logger.info(TAG, "Not moving to spam: Sender is a contact");
            MailProvider.Notifications.setSpamDetails(context, Integer.toString(notificationId), 2, 0.0, 4);
        } else if(blockHan && SpamSeeder.containsCjk(fullText)) {
            spam = true;
            moveToSpam(notificationId, 1.0D, 5);
        } else if(blockAttach && (countAttachments() > 0)) {
            spam = true;
            moveToSpam(notificationId, 1.0D, 6);
        } else if (!prefs.getBoolean("auto_move_spam", false)) {
            Log.w(TAG, "Auto move SPAM not enabled");
        } else if (alert.getAsInteger("type") == 1) {
            // Refreshes the shared classifier before scoring; spamFilter exists here because this
            // branch is reached only when spamFeature is on.
            spamFilter.refresh();
            // spam_confidence is a whole percentage, so the default 90 gives a limit of 0.90.
            double spamLimit = prefs.getInt("spam_confidence", 90)/100.0;
            try {
                Logger.info(TAG, "Applying automatic spam filter");
                double spamPc = spamFilter.parseValue(fullText);
                // The 0.995 bound catches near-certain spam even when the user limit is higher.
                // For example, spam_confidence 100 gives a limit of 1.0, yet a score of 0.997
                // still counts as spam; a score of 0.95 with the default limit 0.90 is also spam.
                if(spamPc >= spamLimit || spamPc >= 0.995)  {
                    moveToSpam(notificationId, spamPc, 1);
                    spam = true;
                } else {
                    Logger.info(TAG, "Email classified as NOT SPAM, probability it is SPAM: "+spamPc);
                    // A below-limit score is still stored, with status 2 and reason 2, so the row
                    // records the probability the decision was based on.
                    MailProvider.Notifications.setSpamDetails(context, Integer.toString(notificationId), 2, spamPc, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the moved case updates stat_spam_filtered; the contact and not-spam branches record
        // details but leave the message in place.
        if(spam) {
            prefs.edit().putInt("stat_spam_filtered",
                    prefs.getInt("stat_spam_filtered", 0)+1).apply();
            Logger.info(TAG, "Moving the email to SPAM");
            AppHelper.moveMessage(context, Integer.toString(accountId), folder, replyTo, uid);
        }

        return spam;
    }

    /**
     * Builds the "From/Subject/blank line/body" text that is fed to the CJK check and the
     * classifier, so the sender and subject are scored along with the body.
     */
    private String formatMessage(String sender, String subject, String body) {
        StringBuilder builder = new StringBuilder();
        builder.append("From: ");
        builder.append(sender);
        builder.append("\n");
        builder.append("Subject: ");
        builder.append(subject);
        builder.append("\n\n");
        builder.append(body);
        return builder.toString();
    }

    /**
     * Order matters: spam handling runs first and can end the call. Next come the user gates
     * (alerts enabled, snooze, do-not-disturb), which all return before anything is shown. The
     * alert outputs follow, then queued repeats and the auto-response, which are skipped when
     * isRepeat is true. ETS forwarding and history logging always run once the gates pass.
     */
    public void notifyEmail(String accountEmail, String accountName, ContentValues alert, final int notificationId,
                            int type, String senderName, String senderEmail, String subject, String preview, String body, int accountId,
                            String folder, String uid, String alertSoundId, EwsDriver ewsDriver, boolean isRepeat, String replyTo) {

        // This flag is used only when spamFeature is off; with the feature on, filterSpam reads
        // isSpam itself.
        boolean isSpam = (alert.getAsInteger("isSpam") == 1);
        if(AppConstants.spamFeature) {
            prefs.edit().putInt("stat_emails_checked",
                    prefs.getInt("stat_emails_checked", 0)+1).apply();
            // The stat_emails_checked counter is bumped before filtering, so it counts every
            // message seen, spam or not.
            if(filterSpam(alert, notificationId, senderEmail, formatMessage(senderEmail, subject, body), accountId,
                    folder, replyTo, uid)) {
                Logger.info(TAG, "Not showing alert, reason: SPAM");
                return;
            }
        } else if(isSpam) {
            Logger.info(TAG, "Moving the email to SPAM");
            AppHelper.moveMessage(context, Integer.toString(accountId), folder, replyTo, uid);
        }

        // Type 0 messages send subject and body to accessories and the watch app; every other type
        // sends the subject alone.
        String text;
        if(type == 0) {
            text = subject + "\n\n" + body;
        } else {
            text = subject;
        }

        // These gates come after spam handling, so spam moves and counters still happen while
        // alerts are disabled, snoozed or in do-not-disturb.
        boolean isAlertsEnabled = prefs.getBoolean("alerts_enabled", true);
        if(!isAlertsEnabled) {
            Logger.info(TAG, "Alerts disabled");
            return;
        }
        boolean isSnoozed = Snooze.isSnoozed(context);
        if(isSnoozed) {
            Logger.info(TAG, "Alerts snoozed");
            return;
        }
        boolean isDnd = AppHelper.isDoNotDisturbActive(prefs);
        if(isDnd) {
            Logger.info(TAG, "Do not disturb on");
            return;
        }
        // If a status bar notification was posted within the last 2000 ms, this thread sleeps 2 s
        // before alerting again.
        boolean recentAlert = isRecentlyAlerted();
        if(recentAlert) {
            pauseBriefly();
        }

        AppHelper.wakeScreen(context);

        // Both vibrate rows are read before the master switch check; their pattern values later
        // become the notification ticker and the watch app vibration.
        final String vibrateId = alert.getAsString("vibrateId");
        ContentValues vibrate = MailProvider.VibrateStore.readVibrate(context, vibrateId);
        final String accessoryVibrateId = alert.getAsString("accessoryVibrateId");
        final boolean accessoryIsVibrate = (alert.getAsInteger("accessoryIsVibrate") == 1);
        ContentValues accessoryVibrate = MailProvider.VibrateStore.readVibrate(context, accessoryVibrateId);
        final boolean overrideNotifications = (alert.getAsInteger("overrideNotifications") == 1);
        boolean masterSwitch = prefs.getBoolean("master_switch", false);
        // The master switch suppresses the status bar, popup and phone-side sound. It holds only
        // while IapManager reports item 2 unlocked; otherwise the preference is turned off here
        // and this alert proceeds as normal.
        if(masterSwitch) {
            if(!(new IapManager(context)).isColorUnlocked(2)) {
                Logger.info(TAG, "Master switch enabled: " + "AP02");
                prefs.edit().putBoolean("master_switch", false).apply();
                masterSwitch = false;
            } else {
                Logger.info(TAG, "Master switch: "+"Watch only: No status bar notifications");
            }
        }

        String ticker = vibrate.getAsString("pattern");
        String accessoryTicker = accessoryVibrate.getAsString("pattern");

        final int extraSoundType = alert.getAsInteger("soundType");
        boolean attachSound = shouldAttachSound(extraSoundType);
        boolean legacy = AppConstants.legacyNotifications;
        // When the sound is attached to the notification it plays through the notification
        // builder; otherwise it is scheduled here together with the spoken text. Vibration is
        // applied here only in non-legacy mode.
        if(!masterSwitch) {
            if(!attachSound) {
                String ttsText = buildTtsText(alert, senderName, subject, preview);
                notificationHelper.scheduleAlert(alert, vibrate, ttsText);
            }
            if (!legacy) {
                notificationHelper.applyVibration(alert, vibrate);
            }
        }
        boolean watchEnabled = prefs.getBoolean("enable_watch_app", true);
        boolean wearUseGroup = prefs.getBoolean("wear_use_group", true);
        boolean showSystemTray = (alert.getAsInteger("showSystemTray") == 1);
        int vibrateOnSound = alert.getAsInteger("vibrateOnSound");
        // Stays -1 unless a status bar notification is posted; the watch app id below depends on
        // it.
        int notification = -1;
        // Posting also updates lastAlertTime, which is why only this path feeds the 2-second
        // spacing check.
        if(AppHelper.shouldShowSystemTray(context, overrideNotifications, showSystemTray) && !masterSwitch) {
            final MessageNotifier.Builder builder = new MessageNotifier.Builder()
                    .setContext(context)
                    .setInfoId(notificationId)
                    .setRequestCode(type)
                    .setSender(senderName)
                    .setSubject(subject)
                    .setBody(body)
                    .setTicker(ticker)
                    .setWearSoundId(vibrateOnSound)
                    .setLocalOnly(true);
            // With the watch app off and grouping on, the notification joins the
            // "mail-app-messages" group and is allowed to bridge to a wearable instead of staying
            // local.
            if(!watchEnabled && wearUseGroup) {
                builder.setGroupKey("mail-app-messages").setWearBackground(true).setLocalOnly(false);
            }
            if(attachSound) {
                builder.setVibratePattern(alert.getAsString("soundFile"))
                        .setSoundType(alert.getAsInteger("soundType"));
            }
            if(legacy) {
                builder.setTicker(ticker);
            }
            // postNotifications returns the id that is reused below as the watch app notification
            // id.
            notification = builder.build().postNotifications();
            lastAlertTime = SystemClock.elapsedRealtime();
        } else {
            // An attached sound has no other outlet, so with the notification suppressed the alert
            // is silent and this is logged.
            if(attachSound) {
                Logger.warn(TAG, "Not playing sound: Attach to notification is turned on, but notification is disabled");
            }
        }
        // The popup shares the master switch gate with the status bar, but uses its own showPopup
        // flag from the alert row.
        if(AppHelper.shouldShowPopup(context, overrideNotifications,
                (alert.getAsInteger("showPopup") == 1)) && !masterSwitch) {
            AppHelper.showPopup(
                    context,
                    notificationId,
                    senderName,
                    senderEmail,
                    subject,
                    preview,
                    accountId,
                    alertSoundId,
                    type
            );

        }
        // These preferences feed only the vibration timing of one accessory alert call below; the
        // defaults are 500 ms on, 500 ms pause and 3 cycles.
        boolean split = prefs.getBoolean("split_long_emails", false);
        int duration = prefs.getInt("vibrate", 500);
        int pause = prefs.getInt("pause", 500);
        int cycles = prefs.getInt("cycles", 3);

        if(AppHelper.shouldShowAccessory(context, overrideNotifications,
                alert.getAsInteger("showAccessory") == 1)) {
            // Unless current_accessory is 3, clearPebbleNotification is called with -1 before
            // sending.
            int accessory = prefs.getInt("current_accessory", -1);
            if(accessory != 3) {
                AccessoryNotifier.clearPebbleNotification(context, -1);
            }
            // applyDelay can sleep for the configured delay on the calling thread before any
            // accessory alert goes out.
            applyDelay();

            // In split mode the text is cut by NotificationSplitter and each piece is sent to the
            // first five accessory senders as its own alert. The sendToqAlert call gets separate
            // pieces cut from the body only.
            if(split) {
                NotificationSplitter splitter = new NotificationSplitter(context);
                for(String message: splitter.splitMessage(text)) {
                    AccessoryNotifier.sendPebbleAlert(context, senderName, message);
                    AccessoryNotifier.sendSonyNotification(context, Integer.toString(notificationId),
                            Integer.toString(accountId), senderName, message, folder, uid, senderEmail, subject);
                    AccessoryNotifier.sendLiveViewAlert(context, senderName, message);
                    AccessoryNotifier.sendMetaWatchAlert(context, senderName, message, duration, pause, cycles);
                    AccessoryNotifier.sendMotoActvAlert(context, senderName, message);
                }
                for (String message : splitter.splitMessage(body)) {
                    AccessoryNotifier.sendToqAlert(context, Integer.toString(notificationId), senderName, subject, message);
                }
            } else {
                AccessoryNotifier.sendPebbleAlert(context, senderName, text);
                AccessoryNotifier.sendSonyNotification(context, Integer.toString(notificationId),
                        Integer.toString(accountId), senderName, text, folder, uid, senderEmail, subject);
                AccessoryNotifier.sendLiveViewAlert(context, senderName, text);
                // This sender gets the subject placed before text, so for type 0 the subject
                // appears twice.
                String message = subject+"\n\n"+text;
                AccessoryNotifier.sendMetaWatchAlert(context, senderName, message, duration, pause, cycles);
                AccessoryNotifier.sendMotoActvAlert(context, senderName, text);
                AccessoryNotifier.sendToqAlert(context, Integer.toString(notificationId), senderName, subject, body);
            }
            AccessoryNotifier.updatePebbleNotification(context, notificationId);
        }

        String tickerText = String.format(context.getString(R.string.email_notification_ticker_text),
                senderName);

        Logger.info(TAG, "Wear use group: "+wearUseGroup);
        int notificationId2;
        // The watch app uses the status bar notification's id when one was posted; otherwise it
        // uses a fresh id from NotificationIdGenerator.
        if(notification != -1) {
            notificationId2 = notification;
        } else {
            notificationId2 = (new NotificationIdGenerator(context)).nextNotificationId();
        }
        // Watch app and wear notification are exclusive. The wear path runs only when the watch
        // app is off, and only under the same status bar gate as above.
        if(watchEnabled) {
            AccessoryNotifier.sendWatchAppNotification(context, notificationId2, notificationId, tickerText, senderName,
                    text, (accessoryIsVibrate? accessoryTicker:""));
        } else {
            if(AppHelper.shouldShowSystemTray(context, overrideNotifications, showSystemTray) && !masterSwitch) {
                AccessoryNotifier.showWearNotification(context, notificationId, tickerText, senderName, text);
            }
        }

        // With is_ets on, the message is written into the SMS store as a received SMS. A bad
        // sender address throws while the InternetAddress is built, and the catch below skips the
        // write.
        if(prefs.getBoolean("is_ets", false)) {
            try {
                javax.mail.internet.InternetAddress[] addresses = new javax.mail.internet.InternetAddress[1];
                addresses[0] = new javax.mail.internet.InternetAddress(senderEmail);
                forwardToSms(context, addresses, subject, preview);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Repeats are queued only for first-time alerts, so a repeated showing never queues
        // further repeats. A repeatCount of -1 becomes Integer.MAX_VALUE, which repeats until
        // cleared, and a repeatInterval of -1 disables repeating.
        if((alert.getAsInteger("repeat") == 1) && !isRepeat) {
            int times = alert.getAsInteger("repeatCount");
            if(times == -1) {
                times = Integer.MAX_VALUE;
            }
            int interval = alert.getAsInteger("repeatInterval");
            int rowId = alert.getAsInteger("_id");
            if(interval != -1) {
                queueRepeat(rowId, notificationId, alertSoundId, times, interval);
            }
        }

        // Auto-responses are sent only on the first showing, so repeated alerts never reply again.
        if(!isRepeat) {

            // attempt to auto respond
            int autoRespond = alert.getAsInteger("auto_respond");
            String outMessage = alert.getAsString("auto_response");
            if ((autoRespond == 1) && !TextUtils.isEmpty(outMessage)) {
                String alertId = alert.getAsString("_id");
                // Type 0 messages are answered by email, but no more than once per day for the
                // same alert and subject. Every other type gets the HTML-stripped response as an
                // SMS to senderEmail.
                if (type == 0) {
                    if (shouldAutoRespond(alertId, subject)) {
                        // Reassigning subject means the ETS check and the history entry below see
                        // the "Re: " form once a response was attempted.
                        subject = "Re: " + subject;
                        Logger.info(TAG, "Auto Responding");
                        boolean sent = autoRespond(accountName, accountId, senderEmail, subject, outMessage, -1, ewsDriver);
                        if (sent) {
                            recordAutoResponse(alertId, subject);
                            Logger.info(TAG, "Auto response: Sent");
                        } else {
                            Logger.info(TAG, "Auto response: failed");
                        }
                    } else {
                        Logger.info(TAG, "Previous auto response sent: Not sending");
                    }
                } else {
                    // Jsoup keeps only the visible text of the response, so markup is not sent in
                    // the SMS.
                    String out = Jsoup.parse(outMessage).text();
                    AppHelper.sendSms(context, senderEmail, out);
                }
            }
        }

        // ETS SMS
        if(AppConstants.etsFeature) {
            SmsForwarder forwarder = new SmsForwarder(context);
            // The prefix preference defaults to "ets", giving the code "ets:". Only the subject is
            // lowercased before the check, so a prefix containing capitals never matches.
            String code = prefs.getString("prefix", "ets")+":";
            if(!TextUtils.isEmpty(subject) && subject.toLowerCase().contains(code)) {
                forwarder.forward(subject, body);
            } else {
                Logger.info(TAG, "Cannot find 'ets:' in the subject -- ignoring");
            }
        }
        // The alert is recorded in history unless the icognito preference is on.
        int overrideSilent = alert.getAsInteger("overrideSilent");
        boolean isIcognito = prefs.getBoolean("icognito", false);
        if(!isIcognito) {
            AppHelper.logAlertHistory(context, accountEmail, accountName, senderName, subject, extraSoundType,
                    overrideSilent, notificationId);
        } else {
            Logger.info(TAG, ("Incognito: No history update"));
        }
        SharedPreferences settings = prefs;
        // The last alerted notification id and type are kept in preferences after every alert that
        // passes the gates.
        settings.edit().putInt("curr_notification_info_id", notificationId).apply();
        settings.edit().putInt("curr_notification_message_type", type).apply();
    }

    /**
     * Returns true only if attach_sound is on and the sound type is 8, 64 or 16. Any other type,
     * or the preference off, leaves sound scheduling to notificationHelper.
     */
    private boolean shouldAttachSound(int extraSoundType) {
        boolean attach = prefs.getBoolean("attach_sound", false);
        if (attach) {
            Logger.debug(TAG, "Attach sound request");
            if (extraSoundType == 8) {
                Logger.debug(TAG, "Sound type: Asset");
                return true;
            }
            if (extraSoundType == 64) {
                Logger.debug(TAG, "Sound type: URI");
                return true;
            }
            if (extraSoundType == 16) {
                Logger.debug(TAG, "Sound type: File");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a repeat entry that counts from now and passes it to scheduleRepeat, which replaces
     * any entry for the same notification and re-arms the alarm.
     */
    private void queueRepeat(int rowId, int notificationId, String alertSoundId, int times, int interval) {
        RepeatInfo repeat = new RepeatInfo();
        repeat.notificationId = notificationId;
        repeat.rowId = rowId;
        repeat.repeatCount = times;
        repeat.intervalMs = interval;
        repeat.soundUri = alertSoundId;
        repeat.lastShownAt = SystemClock.elapsedRealtime();
        scheduleRepeat(repeat);
    }

    /**
     * Stores "Re: subject" with the current time; shouldAutoRespond later matches it with a LIKE
     * on the original subject.
     */
    private void recordAutoResponse(String alertId, String subject) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("alert_id", alertId);
        values.put("subject", subject);
        values.put("response_date", System.currentTimeMillis());
        Uri response = resolver.insert(MailProvider.autoRespondUri, values);
        if(response == null) {
            Log.e(TAG, "insert failed"+values.toString());
        }
    }

    /**
     * Builds the spoken text as newline-separated segments: ttsBefore, the sender, the subject,
     * the body and ttsAfter, each with its optional prefix. Sender and subject are read when their
     * flag key is absent; the body is read only when ttsReadBody is present and 1. A flag that
     * fails to parse is logged, and sender and subject then default to being read. For example,
     * with no flags set, the result is "\n" + sender + "\n" + subject.
     */
    private String buildTtsText(ContentValues alert, String senderName, String subject, String body) {
        StringBuilder builder = new StringBuilder();
        String temp = alert.getAsString("ttsBefore");
        if(!TextUtils.isEmpty(temp)) {
            builder.append(temp);
        }

        boolean isTtsReadSender;
        try {
            // A missing key means "read"; only an explicit value other than 1 turns the sender
            // off.
            isTtsReadSender = !alert.containsKey("ttsReadSender") ||
                    (alert.getAsInteger("ttsReadSender") == 1);
        } catch(Exception e) {
            e.printStackTrace();
            isTtsReadSender = true;
        }
        if(isTtsReadSender) {
            String prefix = alert.getAsString("ttsPreSender");
            if (!TextUtils.isEmpty(prefix)) {
                builder.append("\n");
                builder.append(prefix);
            }
            builder.append("\n");
            builder.append(senderName);
        }

        boolean isTtsReadSubject;
        try {
            isTtsReadSubject = !alert.containsKey("ttsReadSubject") ||
                    (alert.getAsInteger("ttsReadSubject") == 1);
        } catch(Exception e){
            e.printStackTrace();
            isTtsReadSubject = true;
        }
        if(isTtsReadSubject) {
            String prefix = alert.getAsString("ttsPreSubjecct");
            if (!TextUtils.isEmpty(prefix)) {
                builder.append("\n");
                builder.append(prefix);
            }
            builder.append("\n");
            builder.append(subject);
        }

        // Opposite default to sender and subject: the body is skipped unless the key exists and
        // equals 1.
        boolean isTtsReadBody = false;
        try {
            isTtsReadBody =  alert.containsKey("ttsReadBody") &&
                    (alert.getAsInteger("ttsReadBody") == 1);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(isTtsReadBody) {
            String prefix = alert.getAsString("ttsPreBody");
            if (!TextUtils.isEmpty(prefix)) {
                builder.append("\n");
                builder.append(prefix);
            }
            builder.append("\n");

            // truncate to 256 characters when a body limit is configured
            boolean ttsBodyN = false;
            // The truncation flag needs the ttsBodyN key to be present and the ttsReadBody value
            // to be something other than -1.
            try {
                ttsBodyN =  alert.containsKey("ttsBodyN") &&
                        (alert.getAsInteger("ttsReadBody") != -1);
            } catch(Exception e) {
                e.printStackTrace();
            }
            if(body != null) {
                if(ttsBodyN) {
                    // A 300-character body is cut to its first 256 characters; a 100-character
                    // body is kept whole.
                    int n = (body.length() > 256) ? 256 : body.length();
                    builder.append(body.substring(0, n));
                } else {
                    builder.append(body);
                }
            }
        }

        temp = alert.getAsString("ttsAfter");
        if(!TextUtils.isEmpty(temp)) {
            builder.append("\n");
            builder.append(temp);
        }

        return builder.toString();
    }

    /**
     * Returns the notification row with the given _id as ContentValues, or null when there is no
     * row or the query throws. Callers must handle null.
     */
    private ContentValues loadMessageValues(int notificationId) {
        Cursor cursor = null;
        ContentValues values = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MailProvider.notificationUri, null, "_id=?",
                    new String[] {Integer.toString(notificationId)}, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return values;
    }

    /**
     * True when the last posted notification is at most 2000 ms old, by the elapsed-realtime
     * clock.
     */
    private boolean isRecentlyAlerted() {
        long now = SystemClock.elapsedRealtime();
        long interval = now - lastAlertTime;
        return (interval <= 2000L);
    }

    /**
     * Blocks the calling thread for 2 s. An interrupt ends the pause early and is only logged.
     */
    private void pauseBriefly() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing any existing entry for the same notificationId keeps one repeat per notification.
     * Because scheduleAlarm reuses a single PendingIntent, the alarm is always re-armed for
     * whichever entry nextRepeat finds earliest, not for the one just added.
     */
    private void scheduleRepeat(RepeatInfo repeat) {
        repeat.lastShownAt = SystemClock.elapsedRealtime();
        RepeatInfo existing = findRepeat(repeat.notificationId);
        if(existing != null) {
            pendingRepeats.remove(existing);
        }
        pendingRepeats.add(repeat);
        RepeatInfo info2 = nextRepeat();
        if (info2 != null) {
            Bundle b = new Bundle();
            b.putInt("notification_id", info2.notificationId);
            scheduleAlarm(info2.scheduledAt, b);
        } else {
            Logger.warn(TAG, "Warning 01: repeat info null");
        }
    }

    /**
     * Same as hasPendingRepeats, but any exception is caught and reported as false.
     */
    public boolean hasPendingRepeatsSafely() {
        boolean b = false;
        try {
            b = hasPendingRepeats();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public boolean hasPendingRepeats() {
        return (pendingRepeats.size() > 0);
    }

    /**
     * Drops every queued repeat and cancels the single pending alarm.
     */
    public void clearRepeats() {
        pendingRepeats.clear();
        cancelAlarm();
    }

    /**
     * Must be set before notifyEmail when attachment blocking may run, since countAttachments
     * reads this field.
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Alarm handler: re-shows the entry named by notification_id and uses up one of its repeats,
     * removing the entry when none are left. For example, repeatCount 3 gives three more showings.
     * The finally block re-arms the alarm for the next due entry even after a missing entry or an
     * exception, so the other repeats keep firing.
     */
    public void onRepeatAlarm(Bundle extras) {
        try {
            Log.i(TAG, "repeat list count: "+ pendingRepeats.size());
            int notificationId = extras.getInt("notification_id");
            RepeatInfo info = findRepeat(notificationId);
            if (info == null) {
                Logger.error(TAG, "cannot repeat notification -- does not exist: " + notificationId);
                return;
            }
            Logger.info(TAG, "Repeating notification: " + info.notificationId);
            // lastShownAt is reset after the showing, so the next interval counts from now.
            if (info.repeatCount > 0) {
                repeatAlert(info);
                info.repeatCount--;
                info.lastShownAt = SystemClock.elapsedRealtime();
            }
            if(info.repeatCount <= 0) {
                removeRepeat(info);
            }
        } finally {
            RepeatInfo info2 = null;
            info2 = nextRepeat();
            if (info2 != null) {
                Bundle b = new Bundle();
                b.putInt("notification_id", info2.notificationId);
                scheduleAlarm(info2.scheduledAt, b);
            } else {
                Logger.warn(TAG, "Warning 01: repeat info null");
            }
        }
    }

    /**
     * Synchronized lazy singleton. The first caller's context is the one kept; later contexts are
     * ignored.
     */
    public static synchronized AlertNotifier getInstance(Context context) {
        AlertNotifier notifier = null;
        if (instance != null) {
            notifier = instance;
        }
        if (notifier == null) {
            notifier = new AlertNotifier(context);
            instance = notifier;
        }
        return notifier;
    }

    /**
     * Picks the entry with the least time left, where time left is intervalMs minus the time since
     * lastShownAt, and sets its scheduledAt. For example, an interval of 60000 shown 45000 ms ago
     * is due in 15000 ms, so scheduledAt is now + 15000. Returns null when the queue is empty.
     */
    private RepeatInfo nextRepeat() {
        long shortestTime = Long.MAX_VALUE;
        RepeatInfo info = null;
        if((pendingRepeats == null) || (pendingRepeats.size() == 0)) {
            Log.w(TAG, "nextNotification(): no repeat Notifications");
            return null;
        }
        for(RepeatInfo trial: pendingRepeats) {
            long elapsed = SystemClock.elapsedRealtime() - trial.lastShownAt;
            long timeLeft = trial.intervalMs - elapsed;
            if(timeLeft < shortestTime) {
                shortestTime = timeLeft;
                info = trial;
            }
        }
        // Overdue by less than 12 minutes means scheduledAt is set to now. For example, shown
        // 70000 ms ago with a 60000 interval is overdue by 10000, so it fires at once. At 12
        // minutes or more only a warning is logged, and scheduledAt is not set here.
        if(shortestTime <= 0) {
            // overdue: alert right away unless it is too far behind
            long overdue = Math.abs(shortestTime);
            if(overdue >= DateUtils.MINUTE_IN_MILLIS*12L) {
                Logger.warn(TAG, info.notificationId+" discarding too old");
            } else {
                info.scheduledAt = SystemClock.elapsedRealtime();
            }
        } else {
            if (info != null) {
                info.scheduledAt = SystemClock.elapsedRealtime() + shortestTime;
            }
        }

        return info;
    }

    /**
     * Reloads the alert rule by its row id and re-shows the stored notification with isRepeat
     * true. If the rule row is gone, nothing is shown, but the caller still counts the repeat as
     * used.
     */
    private void repeatAlert(RepeatInfo repeatInfo) {
        ContentValues alert = new ContentValues();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MailProvider.alertUri, null, "_id=?",
                    new String[] {Integer.toString(repeatInfo.rowId)}, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, alert);
                showAlert("", alert, repeatInfo.notificationId, repeatInfo.soundUri, true);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Removes this exact entry object from the shared queue.
     */
    private void removeRepeat(RepeatInfo repeatInfo) {
        pendingRepeats.remove(repeatInfo);
    }

    /**
     * Linear search that returns the first entry for the id, or null.
     */
    private RepeatInfo findRepeat(int notificationId) {
        for(RepeatInfo repeat: pendingRepeats) {
            if(repeat.notificationId == notificationId) {
                return repeat;
            }
        }
        return null;
    }

    /**
     * Sets an exact wakeup alarm on the elapsed-realtime clock that broadcasts the repeat action
     * to MailAppServiceStarter. The request code is always 0 and FLAG_UPDATE_CURRENT is used, so
     * each call replaces the previous alarm and updates its extras; only one repeat alarm exists
     * at a time.
     */
    private void scheduleAlarm(long when, Bundle data) {
        Intent intent = new Intent(context, MailAppServiceStarter.class);
        intent.putExtras(data);
        intent.setAction(AppConstants.actionRepeatNotification);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr != null) {
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Builds the same action, component and request code as scheduleAlarm; extras play no part in
     * PendingIntent matching, so this cancels the pending repeat alarm.
     */
    private void cancelAlarm() {
        Intent intent = new Intent(context, MailAppServiceStarter.class);
        intent.setAction(AppConstants.actionRepeatNotification);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr != null) {
            alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Sleeps for the "delay" preference in milliseconds on the calling thread; 0 or less skips it.
     */
    private void applyDelay() {
        long delay = prefs.getInt("delay", 0);
        if(delay > 0L) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the auto-response. With no EWS driver, the account row's SMTP settings are used, and
     * the result is true only if sendEmail returned without throwing. With a driver, the message
     * goes through EWS and the method returns true. Both paths log a history entry with sound type
     * 128.
     */
    private boolean autoRespond(String accountName, int accountId, String recipientEmail, String subject, String outMessage,
                                    int notificationId, EwsDriver ewsDriver) {

        if(ewsDriver == null) {
            boolean sent = false;
            String host = null;
            String port = null;
            String user = null;
            String password = null;
            String emailAddress = null;
            boolean useTls = false;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                // smtp
                int i = -1;
                cursor = resolver.query(MailProvider.accountUri, null, "_id=?",
                        new String[] {Integer.toString(accountId)}, null);
                if (cursor != null) {
                    if(cursor.moveToFirst()) {
                        i = cursor.getColumnIndex("smtp_host");
                        host = cursor.getString(i);

                        i = cursor.getColumnIndex("smtp_port");
                        port = cursor.getString(i);

                        i = cursor.getColumnIndex("use_tls");
                        useTls = cursor.getInt(i) == 1;

                        i = cursor.getColumnIndex("userName");
                        user = cursor.getString(i);
                        // The user name and email address are always decrypted, but the password
                        // only when it is non-empty.
                        user = StringCipher.decrypt(context.getApplicationContext(), CIPHER_KEY, user);

                        i = cursor.getColumnIndex("password");
                        password = cursor.getString(i);
                        if(!TextUtils.isEmpty(password)) {
                            password = StringCipher.decrypt(context.getApplicationContext(), CIPHER_KEY, password);
                        }

                        i = cursor.getColumnIndex("emailAddress");
                        emailAddress = cursor.getString(i);
                        emailAddress = StringCipher.decrypt(context.getApplicationContext(), CIPHER_KEY, emailAddress);

                        // A send failure is caught here so it is logged with its message; sent
                        // then stays false.
                        try {
                            i = cursor.getColumnIndex("type");
                            int type = cursor.getInt(i);

                            AppHelper.sendEmail(context, type, host, port, useTls, user, password, emailAddress,
                                    recipientEmail, subject, outMessage);
                            sent = true;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            int profileId = prefs.getInt("active_profile_id", 1);
                            String profileName = MailProvider.Profile.getProfileName(context, Integer.toString(profileId));
                            AppHelper.logAlertHistory(context, profileName, accountName,
                                    recipientEmail, subject, 128, 0, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(TAG, "Cannot auto respond: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return sent;
        } else {
            // Nothing on this path sets a false result, so it always reports success; the history
            // entry takes the notificationId argument, which notifyEmail passes as -1.
            AppHelper.sendEwsMessage(ewsDriver, recipientEmail, subject, outMessage);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int profileId = prefs.getInt("active_profile_id", 1);
            String profileName = MailProvider.Profile.getProfileName(context, Integer.toString(profileId));
            AppHelper.logAlertHistory(context, profileName, accountName,
                    recipientEmail, subject, 128, 0, notificationId);
        }
        return true;
    }

    /**
     * Returns false only when an earlier response for this alert has a subject containing this one
     * and was sent within the last day. Only the first matching row is checked. The stored "Re:
     * Hello" matches the pattern "%Hello%", so a second "Hello" within 24 hours gets no reply.
     */
    private boolean shouldAutoRespond(String alertId, String subject) {
        Cursor cursor = null;
        boolean result = true;
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(MailProvider.autoRespondUri, null, "alert_id=? AND subject LIKE ?",
                    new String[]{alertId, "%"+subject+"%"}, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                long upToDate = cursor.getLong(cursor.getColumnIndex("response_date"));
                long now = System.currentTimeMillis();
                if(now - upToDate <= DateUtils.DAY_IN_MILLIS) {
                    result = false;
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * Writes a received, already-read SMS into the system SMS store with the sender as its
     * address. The body is the subject plus the message text, optionally cut to ets_body_n
     * characters. The insert returns null when the app may not write SMS, and that case is only
     * logged.
     */
    private static void forwardToSms(Context context, javax.mail.Address[] addresses, String subject, String originalBody) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String body;
        if(TextUtils.isEmpty(originalBody)) {
            Logger.info(TAG, "message body empty");
            body = "";
        } else {
            body = originalBody;
        }
        // A limit of -1 keeps the whole body. Otherwise, for example, a 100-character body with a
        // limit of 40 becomes its first 40 characters plus "...", while a limit of 200 leaves it
        // unchanged with no ellipsis.
        int limit = prefs.getInt("ets_body_n", -1);
        if (limit != -1) {
            int n = body.length();
            body = body.substring(0, (limit > n) ? n : limit);
            if (body.length() < n) {
                body += "...";
            }
        }
        if(!TextUtils.isEmpty(body)) {
            body = "Subject: " + subject + "\n\n" + body;
        } else {
            body = "Subject: " + subject;
        }

        String address = lookupContactName(context, addresses);

        long timeStamp = System.currentTimeMillis();
        Uri uri = Uri.parse("content://sms");
        ContentValues values = new ContentValues();
        // The phone number found by lookupContactName is used when there is one; otherwise the
        // sender's raw email address is used. addresses[0] must be an InternetAddress for this
        // cast.
        values.put("address", TextUtils.isEmpty(address)? ((javax.mail.internet.InternetAddress) addresses[0]).getAddress(): address);
        values.put("date", timeStamp);
        values.put("read", 1);
        values.put("type", 1);
        values.put("body", body);
        Uri result = context.getContentResolver().insert(uri, values);
        if(result == null) {
            Logger.info(TAG, "Received email, but inserting into SMS DB failed: " +
                    "Is emailToSMS the default app?");
        }
    }

    /**
     * Scans visible contacts for one matching the given addresses and returns the phone number
     * ContactsHelper reports at that position. Any failure gives "".
     */
    private static String lookupContactName(Context context, javax.mail.Address[] addresses) {
        String found;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
                    new String[]{"1"}, null);
            found = ContactsHelper.getPhoneNumberAt(context, cursor,
                    ContactsHelper.findMatchingPosition(context, addresses, cursor));
        } catch (Exception e) {
            e.printStackTrace();
            found = "";
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return found;
    }

    /**
     * Counts the body parts with an "attachment" disposition in the top-level multipart of
     * message. Non-multipart content counts 0, and an IOException or MessagingException is logged
     * and returns the count so far.
     */
    private int countAttachments() {
        int count = 0;
        try {
            Object content = message.getContent();
            if(content instanceof Multipart) {
                Multipart multipartMixed = (Multipart) content;
                for(int i=0; i < multipartMixed.getCount(); i++) {
                    // Each part is cast to MimeBodyPart before its disposition is read.
                    javax.mail.internet.MimeBodyPart part = (javax.mail.internet.MimeBodyPart) multipartMixed.getBodyPart(i);
                    if("attachment".equalsIgnoreCase(part.getDisposition())) {
                        count++;
                    }
                }
            }
        } catch (IOException | MessagingException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Re-sends the newest n stored notifications to the watch app, oldest first, on a new
     * background thread, pausing 200 ms between them.
     */
    public static void forwardRecent(final Context context, final int n) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(MailProvider.notificationUri, null, null,
                            null, "_id ASC");
                    if(cursor != null) {
                        // Positions the cursor just before the last n rows. With 10 rows and n=3,
                        // last is 9 and i is 6, so rows 7, 8 and 9 are sent. With n at least the
                        // row count, i is clamped to -1 and every row is sent; n=0 sends nothing.
                        int last = cursor.getCount()-1;
                        int i = last - n;
                        if(i < -1) {
                            i = -1;
                        }
                        cursor.moveToPosition(i);
                        while(cursor.moveToNext()) {
                            ContentValues values = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(cursor, values);
                            showAccessoryNotification(context, values);
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Builds one watch app alert from a stored notification row. senderName is used as stored,
     * while the subject and accessoryBody are decrypted, keeping the stored value if decryption
     * fails. A fresh id is generated, and the sender fills both the ticker and sender arguments.
     */
    private static void showAccessoryNotification(Context context, ContentValues values) {
        String sender = values.getAsString("senderName");
        String subject  = values.getAsString("data4");
        try {
            subject = StringCipher.decrypt(context.getApplicationContext(), CIPHER_KEY, subject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int type = values.getAsInteger("type");
        String body = values.getAsString("accessoryBody");
        try {
            body = StringCipher.decrypt(context.getApplicationContext(), CIPHER_KEY, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text;
        // Same text rule as notifyEmail: type 0 sends subject and body, and other types send the
        // subject only.
        if(type == 0) {
            text = subject+"\n\n"+body;
        } else {
            text = subject;
        }

        int notificationId = values.getAsInteger("_id");
        int notification = (new NotificationIdGenerator(context)).nextNotificationId();
        AccessoryNotifier.sendWatchAppNotification(context, notification, notificationId, sender,
                sender, text, "");
    }
}
