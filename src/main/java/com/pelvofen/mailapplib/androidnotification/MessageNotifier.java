/*
 * Posts email status notifications. A Builder collects per-message Options and a shared context.
 * postNotifications then reads default shared preferences to choose one of three posts: an
 * individual notification under a generated id, an individual notification that reuses the summary
 * id 2048, or an inbox-style summary of recent messages under 2048. Both posting paths format
 * their content and pass it to buildAndPost, which runs NotificationBuilder through a fixed chain
 * of preference-based settings. The info id of each individually posted message is saved under
 * "message_notification_info_id", and the summary later queries the provider from that id onward,
 * so each path depends on state the other leaves.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

public class MessageNotifier {
    private static final String TAG = "MessageNotifier";
    /**
     * context is static: Builder.setContext sets it and every instance shares it. It must be set
     * before build(), because the constructor reads preferences through it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /**
     * Set only when postNotifications reuses id 2048 for an individual message. buildAndPost then
     * treats that post as a normal one and adds both command sets, instead of checking the
     * summary-only preferences.
     */
    private boolean summaryShown = false;
    private Options options = new Options();
    private final SharedPreferences prefs;

    private MessageNotifier(Options options){
        this.options = options;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Returns the id used for the post, or -1 when a summary was posted. Example: summary enabled,
     * stored info id 5, current info id 5, so the individual message is posted under 2048. With
     * stored id 4 and at most one notification slot, a summary is posted instead.
     */
    public int postNotifications() {
        int nextNotificationId;
        // The defaults are one slot and no summary, and with them the summary branch is never
        // taken.
        final int numberOfNotifications = prefs.getInt("number_of_notifications", 1);
        final boolean allowSummary = prefs.getBoolean("notification_summary", false);

        // The current info id is the fallback, so on a first run the stored and current ids match
        // and the summary branch is skipped.
        final int prevMsgNotificationInfoId = prefs.getInt("message_notification_info_id",
            options.infoId);

        if (numberOfNotifications <= 1 && allowSummary && (prevMsgNotificationInfoId != options.infoId)) {
            Logger.info(TAG, "Creating summary system status notification");
            postSummaryNotification();
            // -1 tells the caller that no generated id was used; the summary itself sits under
            // 2048.
            nextNotificationId = -1;
        } else {
            NotificationIdGenerator nidGen = new NotificationIdGenerator(this.context);
            nextNotificationId = nidGen.nextNotificationId();
            // For the same message as last time with summaries on, the individual post takes 2048,
            // replacing the summary, instead of a new generated id. summaryShown records this so
            // buildAndPost adds the full commands.
            if (allowSummary && (prevMsgNotificationInfoId == options.infoId)) {
                summaryShown = true;
                nextNotificationId = 2048;
            }

            Logger.info(TAG, "Creating individual system status notification");
            postIndividualNotification(nextNotificationId);
            // Only this branch writes the stored id, and that id later sets the lower bound of the
            // summary query.
            prefs.edit().putInt("message_notification_info_id", options.infoId).apply();
        }
        return nextNotificationId;
    }

    /**
     * Post an individual message notification.
     *
     * @param requestCode  id to post the notification under.
     */
    private void postIndividualNotification(int requestCode) {
        final String tickerText = String.format(this.context.getString(R.string.email_notification_ticker_text),
                options.sender);

        final NotificationCompat.BigTextStyle style;
        // With "notification_message_body" on, the expanded text is the subject, a blank line,
        // then the body. Example: subject "Hi" and body "See you" give "Hi\n\nSee you". An empty
        // subject gives only the body, and both empty give an empty string.
        if (prefs.getBoolean("notification_message_body", false)) {
            style = new NotificationCompat.BigTextStyle();
            final String s1 = options.sender;
            final String s2 = options.subject;
            style.setBigContentTitle(s1);

            StringBuilder b = new StringBuilder();
            if (!TextUtils.isEmpty(s2)) {
                b.append(s2);


                if (!TextUtils.isEmpty(options.body)) {
                    b.append("\n\n");
                }
            }

            if (!TextUtils.isEmpty(options.body)) {
                b.append(options.body);
            }

            style.bigText(b.toString());
        } else {
            // setStyle receives a null style, so only the title (sender) and text (subject) are
            // shown.
            style = null;
        }

        buildAndPost(requestCode, tickerText, options.sender, options.subject, style);
    }

    /**
     * Builds an inbox-style list from provider rows and posts it under the fixed id 2048, with the
     * title "Recent Messages" and the sender as content text.
     */
    private void postSummaryNotification() {
        final String tickerText = String.format(this.context.getString(R.string.email_notification_ticker_text),
                options.sender);

        // The default 0 applies when no individual post has stored an id yet; the query then
        // matches every row with _id >= 0.
        final int infoId = prefs.getInt("message_notification_info_id", 0);

        /*
		 * Show a list of the most recent messages
		 * =================================================
		 */
        final ContentResolver resolver = context.getContentResolver();
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        Cursor cursor = null;

        try {
            // Selects rows with _id at or above the stored id, newest first, so the lines run from
            // the latest message back to the one last posted individually.
            cursor = resolver.query(
                    MailProvider.notificationUri, null,
                    "_id>=?",
                    new String[]{Integer.toString(infoId)},
                    "_id DESC");

            if (cursor != null) {
                cursor.getCount();
            }

            while (cursor != null && cursor.moveToNext()) {
                final String replyTo = cursor.getString(cursor
                        .getColumnIndex("data2"));
                final String subject = cursor.getString(cursor
                        .getColumnIndex("data4"));

                // The raw column values are the fallbacks: if decryption throws, the stack trace
                // is printed and undecrypted text is shown.
                String dseReplyTo = replyTo;
                String dseSubject = subject;
                try {
                    dseReplyTo = StringCipher
                            .decrypt(this.context, "CIPHER_KEY_PLACEHOLDER", replyTo);
                    dseSubject = StringCipher
                            .decrypt(this.context, "CIPHER_KEY_PLACEHOLDER", subject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each message becomes one line, with the sender in bold and the subject in
                // italic, rendered through AppHelper.fromHtml.
                final String s1 = "<b>" + dseReplyTo + "</b>";
                final String s2 = "<i>" + dseSubject + "</i>";
                final String line = s1 + " " + s2;
                final Spanned htv = AppHelper.fromHtml(line);
                inboxStyle.addLine(htv);

                // With bodies enabled, each message also adds a second line holding its body.
                if (prefs.getBoolean("notification_message_body", false)) {
                    final String body = cursor
                            .getString(cursor
                                    .getColumnIndex("data3"));

                    String dseBody = body;

                    try {
                        dseBody = StringCipher.decrypt(this.context,
                                "CIPHER_KEY_PLACEHOLDER", body);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An empty body adds no line. A longer body is cut to its first 100 characters
                    // before HTML parsing: a 250-character body keeps characters 0 to 99, and a
                    // 40-character body stays whole.
                    if (!TextUtils.isEmpty(dseBody)) {
                        final int maxLength = 100;
                        int length = dseBody.length();

                        if (length > maxLength) {
                            length = maxLength;
                        }

                        inboxStyle.addLine(AppHelper.fromHtml(dseBody.substring(0, length)));
                    }
                }
            }
        } finally {
            // Runs even when the query or a column read throws, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }


        // This uses the same 2048 that postNotifications reuses, so a later individual post under
        // 2048 replaces this summary. Because summaryShown is false here, buildAndPost adds
        // commands only where the summary preferences allow.
        buildAndPost(2048, tickerText, "Recent Messages", options.sender,
                inboxStyle);
    }

    /**
     * Helper method that does the work of posting a notification.
     *
     * @param requestCode
     *            id to post the notification under
     * @param tickerText
     *            the content info text
     * @param primaryText
     *            the content title
     * @param secondaryText
     *            the sub text
     * @param style
     *            optional style for the notification
     */
    private void buildAndPost(int requestCode, String tickerText,
        String primaryText, String secondaryText, NotificationCompat.Style style) {

        NotificationBuilder notificationBuilder = new NotificationBuilder(this.context,
            requestCode, options.infoId);

        // The calls overlap, so order matters. setDeleteIntent installs a dismiss intent with
        // cmd_id -1, but addWearCommands, called below, replaces it with one carrying the
        // "commandOnDismiss" preference.
        notificationBuilder.setDefaults(0)
                .setContentTitle(primaryText)
                .setTicker(tickerText)
                .setContentText(secondaryText)
                .applyAccountIcon()
                .applyLedSettings()
                .applyPriority()
                .applyVisibility()
                .setOnlyAlertOnce(true)
                .applyNoticeAction()
                .setStyle(style)
                .setDeleteIntent();

        if (options.localOnly) {
            notificationBuilder.setLocalOnly(true);
        }

        // The groupKey applied here does not survive the wear block further down, which calls
        // setGroup again with "mail-app-messages"; the later call wins.
        if (!TextUtils.isEmpty(options.groupKey)) {
            notificationBuilder.setGroup(options.groupKey);
        }

        if (options.wearBackground) {
            notificationBuilder.setGroupSummary();
        }

        // A summary under 2048 (summaryShown false) gets commands only if the user enabled them.
        // Every other post, including an individual message that reuses 2048, always gets both the
        // status actions and the wear actions.
        if (requestCode == 2048 && !summaryShown) {
            if (prefs.getBoolean("summary_commands", false)) {
                Logger.debug(TAG, "User has requested commands on summary notifications: " +
                    "Commands apply to the most recent message in the summary");
                notificationBuilder.addCommandActions(this.context);
            }

            if (prefs.getBoolean("stack_commands", false)) {
                Logger.debug(TAG, "User has requested commands on the watch stack notifications: " +
                    "Commands apply to the most recent message in the stack");
                notificationBuilder.addWearCommands(this.context);
            }
        } else {
            notificationBuilder.addCommandActions(this.context);
            notificationBuilder.addWearCommands(this.context);
        }

        // soundPath is filled by Builder.setVibratePattern. Here it is resolved together with
        // soundType through AppHelper.resolveSoundUri, and a null result leaves no sound set.
        if (options.soundPath != null) {
            Uri soundUri = AppHelper.resolveSoundUri(this.context, options.soundType,
                options.soundPath);
            if (soundUri != null) {
                notificationBuilder.setSound(soundUri);
            }
        }

        // Low priority overrides the preference priority with PRIORITY_MIN, reapplies the
        // visibility preference and clears the ticker set in the chain.
        if (options.lowPriority) {
            notificationBuilder.setPriorityValue(NotificationCompat.PRIORITY_MIN);
            notificationBuilder.applyVisibility();
            notificationBuilder.setTicker(null);
        }

        // Group and vibration settings are added only when AppHelper.isAvailable returns true;
        // otherwise a log line records that they were skipped.
        if (AppHelper.isAvailable(this.context)) {
            if (prefs.getBoolean("wear_use_group", true)) {
                notificationBuilder.setGroup("mail-app-messages")
                    .setGroupSummary();
            }

            if (AppConstants.Capabilities.SoundFlags.wearSound) {
                // Here options.ticker supplies the vibration list, not ticker text. Null or empty
                // falls back to "0,300" before MailProvider.VibrateStore.parseIdList turns it into
                // the long[] pattern.
                if (AppHelper.shouldVibrate(this.context, options.wearSoundId,
                    true)) {
                    String parseable = options.ticker;
                    if (TextUtils.isEmpty(parseable)) {
                        parseable = "0,300";
                    }
                    final long[] pattern = MailProvider.VibrateStore.parseIdList(parseable);
                    notificationBuilder.setVibrationPattern(pattern);
                }
            }
        } else {
            Log.i(TAG, "not adding wear properties");
        }

        // show posts under requestCode, which NotificationBuilder uses as the notification id, so
        // posting a repeated id replaces the earlier notification.
        notificationBuilder.show(this.context);
    }

    /**
     * Options for a message notification.
     */
    private static class Options {
        /**
         * Keys the provider notification row and becomes part of the pending-intent request codes
         * built in NotificationBuilder.
         */
        private int infoId;
        private int requestCode;
        private String sender;
        private String subject;
        private String body;
        /**
         * buildAndPost reads this only as the vibration list string.
         */
        private String ticker;
        private int wearSoundId;
        /**
         * Filled by Builder.setVibratePattern and resolved in buildAndPost as a sound location.
         */
        private String soundPath;
        private int soundType;
        private boolean lowPriority;
        private boolean localOnly;
        private String groupKey;
        private boolean wearBackground;
    }

    /**
     * Builder to set options on the message notifier.
     */
    public static class Builder {
        /**
         * build() passes this same Options object to the notifier, so setters called after build()
         * still change that notifier.
         */
        final Options options = new Options();

        public MessageNotifier build() {
            return new MessageNotifier(options);
        }

        /**
         * Writes the static context that every notifier shares. Call this before build(), because
         * the constructor reads preferences through it.
         */
        public Builder setContext(Context context) {
            MessageNotifier.context = context;
            return this;
        }

        public Builder setInfoId(int infoId) {
            options.infoId = infoId;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            options.requestCode = requestCode;
            return this;
        }

        public Builder setSender(String sender) {
            options.sender = sender;
            return this;
        }

        public Builder setSubject(String subject) {
            options.subject = subject;
            return this;
        }

        public Builder setBody(String body) {
            options.body = body;
            return this;
        }

        public Builder setTicker(String ticker) {
            options.ticker = ticker;
            return this;
        }

        public Builder setWearSoundId(int id) {
            options.wearSoundId = id;
            return this;
        }

        /**
         * Stores the string in soundPath, which buildAndPost resolves into a sound URI; no
         * vibration field is written.
         */
        public Builder setVibratePattern(String pattern) {
            options.soundPath = pattern;
            return this;
        }

        public Builder setSoundType(int soundType) {
            options.soundType = soundType;
            return this;
        }

        public Builder setLocalOnly(boolean b) {
            options.localOnly = b;
            return this;
        }

        public Builder setGroupKey(String groupKey) {
            options.groupKey = groupKey;
            return this;
        }

        public Builder setWearBackground(boolean b) {
            options.wearBackground = b;
            return this;
        }
    }
}
