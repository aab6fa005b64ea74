/*
 * Wraps a NotificationCompat.Builder for one mail notification, identified by a notification id
 * and a provider notification-info id, and fills it from default shared preferences. Each setter
 * and apply method changes the wrapped builder and returns this, so callers chain them and finish
 * with show, which builds and posts under the notification id. Taps, actions and dismissals go
 * through broadcast PendingIntents aimed at CommandReceiver, carrying notification_id,
 * notification_info_id and cmd_id extras. The wear command with id 2 opens WearReplyActivity
 * instead. The constructor reads the reply-to address once, and addWearCommands later uses it to
 * look up a contact photo.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.commands.IntentActions;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.pelvofen.mailapplib.spam.MediaUtil;

/**
 * Wraps a notification builder and applies the user's notification preferences to it.
 */
public class NotificationBuilder {
    private static final String TAG = "NotificationBuilder";

    /**
     * Identifies the provider notification row. A value of 0 or less skips all status and wear
     * actions.
     */
    private final int notificationInfoId;
    /**
     * The id that show posts under; every intent also carries it as notification_id.
     */
    private final int notificationId;
    private final Context context;
    /**
     * Stays "" when the lookup throws or finds no row.
     */
    private String replyTo = "";
    private final SharedPreferences prefs;
    private final NotificationCompat.Builder notificationBuilder;
    /**
     * Collects the wear actions and background, and is attached to the builder only at the end of
     * addWearCommands.
     */
    private final NotificationCompat.WearableExtender wearableExtender;

    /**
     * Construct our builder wrapper for this context.
     */
    public NotificationBuilder(Context context, int id, int infoId) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The builder is tied to AppConstants.notificationChannelId and tagged with the "email"
        // category.
        this.notificationBuilder = new NotificationCompat.Builder(context, AppConstants.notificationChannelId);
        this.notificationBuilder.setCategory("email");
        this.notificationId = id;
        this.notificationInfoId = infoId;
        this.wearableExtender = new NotificationCompat.WearableExtender();

        /* look up the reply-to address of the notification info */
        ContentValues values = null;
        // A failed lookup is logged and leaves replyTo empty, so construction still completes.
        try {
            values = MailProvider.Notifications
                .getNotification(context, notificationInfoId);
        } catch (Exception e) {
            Logger.error(TAG, "Issue 1: " + e.getMessage());
        }
        if (values != null) {
            try {
                this.replyTo = values.getAsString("replyTo");
            } catch (Exception e) {
                Logger.error(TAG, "Issue 2: " + e.getMessage());
            }
            // The row is needed only for replyTo, so its values are cleared once read.
            values.clear();
        }
    }

    public NotificationBuilder setDefaults(int defaults) {
        notificationBuilder.setDefaults(defaults);
        return this;
    }

    public NotificationBuilder setGroup(String groupKey) {
        this.notificationBuilder.setGroup(groupKey);
        return this;
    }

    public NotificationBuilder setGroupSummary() {
        notificationBuilder.setGroupSummary(true);
        return this;
    }

    public NotificationBuilder setLocalOnly(boolean b) {
        notificationBuilder.setLocalOnly(b);
        return this;
    }

    public NotificationBuilder setContentTitle(String title) {
        notificationBuilder.setContentTitle(title);
        return this;
    }

    public NotificationBuilder setContentText(String text) {
        this.notificationBuilder.setContentText(text);
        return this;
    }

    public NotificationBuilder setTicker(String ticker) {
        this.notificationBuilder.setTicker(ticker);
        return this;
    }

    /**
     * Starts from the icon index stored in "not_icon_id" (default 12) and switches to the
     * account's own icon index when the account row holds one other than -1.
     * NotificationHelper.iconResAt maps either index to a resource.
     */
    public NotificationBuilder applyAccountIcon() {
        int iconResId = NotificationHelper.iconResAt(prefs.getInt("not_icon_id", 12));

        ContentValues values = MailProvider
            .Notifications
            .getNotification(context, notificationInfoId);

        // The account is found through the row's accountId column; with no row, the preference
        // icon is kept.
        if (values != null) {
            int accountId = values.getAsInteger("accountId");
            /* get account to find the icon */
            ContentValues accountValues = MailProvider
                .Accounts
                .getAccountValues(context, accountId);
            if (accountValues != null) {
                final int icon = accountValues.getAsInteger("icon");
                if (icon != -1) {
                    iconResId = NotificationHelper.iconResAt(icon);
                }
            }
        }

        notificationBuilder.setSmallIcon(iconResId);
        return this;
    }

    /**
     * With the LED off, all lights are zero. Flashing uses led_on and led_off in milliseconds
     * (1000 and 300 by default). Steady light uses Integer.MAX_VALUE on and 0 off, so it never
     * cycles off.
     */
    public NotificationBuilder applyLedSettings() {
        if (prefs.getBoolean("led", false)){
            boolean blinks = prefs.getBoolean("led_flash", true);
            int public_color = prefs.getInt("led_color", -16777012);
            if (blinks) {
                int public_onMs = prefs.getInt("led_on", 1000);
                int public_offMs = prefs.getInt("led_off", 300);
                notificationBuilder.setLights(public_color, public_onMs, public_offMs);
            }
            else
            {
                notificationBuilder.setLights(public_color, Integer.MAX_VALUE, 0);
            }
        }
        else
        {
            notificationBuilder.setLights(0, 0, 0);
        }
        return this;
    }

    public NotificationBuilder applyPriority() {
        // The stored int goes straight to setPriority, default 0.
        int priority = prefs.getInt("notification_priority", 0);
        notificationBuilder.setPriority(priority);

        return this;
    }

    public NotificationBuilder applyVisibility() {
        // The default 1 matches NotificationCompat.VISIBILITY_PUBLIC.
        int visibility = prefs.getInt("notification_visibility", 1);
        notificationBuilder.setVisibility(visibility);
        return this;
    }

    /**
     * Unlike applyPriority, this ignores preferences; MessageNotifier uses it for low-priority
     * posts.
     */
    public NotificationBuilder setPriorityValue(int value) {
        notificationBuilder.setPriority(value);
        return this;
    }

    public NotificationBuilder setOnlyAlertOnce(boolean onlyOnce) {
        notificationBuilder.setOnlyAlertOnce(onlyOnce);
        return this;
    }

    public NotificationBuilder setSound(Uri uri) {
        notificationBuilder.setSound(uri);
        return this;
    }

    public NotificationBuilder setVibrationPattern(long[] pattern) {
        notificationBuilder.setVibrate(pattern);
        return this;
    }

    /**
     * A stored 0 gives cmd_id -1, and every other value, not only 1, falls through to cmd_id 0,
     * which is sent with the tap intent. Example: info id 7 with cmd_id -1 gives request code 7 *
     * 100 - 1 = 699.
     */
    public NotificationBuilder applyNoticeAction() {
        final int noticeAction = prefs.getInt("notice_action", 1);
        int cmdId;

        switch (noticeAction) {
            case 0:
                cmdId = -1;
                break;

            default:
            case 1:
                cmdId = 0;
                break;
        }

        PendingIntent contentIntent = buildCommandIntent(context,
            IntentActions.StatusIntents.statusCommandContentIntent(context),
            notificationId,
            cmdId,
            notificationInfoId);
        notificationBuilder.setContentIntent(contentIntent);
        return this;
    }

    public NotificationBuilder setStyle(NotificationCompat.Style style) {
        notificationBuilder.setStyle(style);
        return this;
    }

    /**
     * Runs only for a positive info id. Adds three status actions from status_command1 to
     * status_command3 (defaults 0, 9 and 8), each with the command's short name and menu icon.
     * Each slot uses its own statusCommand action, so the intents stay distinct even when two
     * slots share a command.
     */
    public NotificationBuilder addCommandActions(final Context context) {
        if (notificationInfoId > 0) {
            final int cmdId1 = prefs.getInt("status_command1", 0);
            final int cmdId2 = prefs.getInt("status_command2", 9);
            final int cmdId3 = prefs.getInt("status_command3", 8);

            final int iconId1 = CommandMapper.commandMenuIcon(cmdId1);
            final int iconId2 = CommandMapper.commandMenuIcon(cmdId2);
            final int iconId3 = CommandMapper.commandMenuIcon(cmdId3);

            final String name1 = context.getString(CommandMapper.commandShortName(cmdId1));
            final String name2 = context.getString(CommandMapper.commandShortName(cmdId2));
            final String name3 = context.getString(CommandMapper.commandShortName(cmdId3));

            final PendingIntent action1Pi = buildCommandIntent(context,
                IntentActions.StatusIntents.statusCommand1(this.context), notificationId,
                cmdId1, notificationInfoId);


            final PendingIntent action2Pi = buildCommandIntent(context,
                IntentActions.StatusIntents.statusCommand2(this.context), notificationId,
                cmdId2, notificationInfoId);

            final PendingIntent action3Pi = buildCommandIntent(context,
                IntentActions.StatusIntents.statusCommand3(this.context), notificationId,
                cmdId3, notificationInfoId);

            notificationBuilder.addAction(iconId1, name1, action1Pi);
            notificationBuilder.addAction(iconId2, name2, action2Pi);
            notificationBuilder.addAction(iconId3, name3, action3Pi);
        }

        return this;
    }

    /**
     * Dismissal broadcasts cmd_id -1. The request code is SystemClock.elapsedRealtime cast to int,
     * not derived from the ids, and the flags are 0.
     */
    public NotificationBuilder setDeleteIntent() {
        Intent delete = new Intent();
        delete.setComponent(new ComponentName(context, CommandReceiver.class));
        delete.setAction(IntentActions.StatusIntents.statusCommandOnDismiss(context));
        delete.putExtra("notification_id", notificationId);
        delete.putExtra("cmd_id", -1);
        delete.putExtra("notification_info_id", notificationInfoId);
        PendingIntent onDismissIntent = PendingIntent.getBroadcast(context, (int) SystemClock.elapsedRealtime(), delete, 0);
        notificationBuilder.setDeleteIntent(onDismissIntent);
        return this;
    }

    /**
     * For a positive info id, clears the wear actions and adds the first accessory_num_commands
     * (default 3) of five slots in order: 0 adds none, and values above 5 add all five. The slot
     * defaults are 0, 9, 2, 3 and 6, with full command names as labels. It then sets a background,
     * replaces the dismiss intent and attaches the extender, even when no actions were added.
     */
    public NotificationBuilder addWearCommands(final Context context) {
        int numCommands = prefs.getInt("accessory_num_commands", 3);

        if (notificationInfoId > 0) {
            wearableExtender.clearActions();
            if (numCommands >= 1) {
                final int cmdId1 = prefs.getInt("command1", 0);
                final int iconId1 = CommandMapper.commandMenuIcon(cmdId1);
                final String name1 = context.getString(CommandMapper.commandName(cmdId1));
                final PendingIntent action1Pi = buildCommandIntent(context,
                        IntentActions.StatusIntents.statusCommand1(this.context), notificationId,
                        cmdId1, notificationInfoId);
                final NotificationCompat.Action action1 = buildWearAction(context, notificationId, notificationInfoId,
                        cmdId1, iconId1, name1, action1Pi);
                wearableExtender.addAction(action1);
            }

            if (numCommands >= 2) {
                final int cmdId2 = prefs.getInt("command2", 9);
                final int iconId2 = CommandMapper.commandMenuIcon(cmdId2);
                final String name2 = context.getString(CommandMapper.commandName(cmdId2));
                final PendingIntent action2Pi = buildCommandIntent(context,
                        IntentActions.StatusIntents.statusCommand2(this.context), notificationId,
                        cmdId2, notificationInfoId);
                final NotificationCompat.Action action2 = buildWearAction(context, notificationId, notificationInfoId,
                        cmdId2, iconId2, name2, action2Pi);
                wearableExtender.addAction(action2);
            }

            if (numCommands >= 3) {
                final int cmdId3 = prefs.getInt("command3", 2);
                final int iconId3 = CommandMapper.commandMenuIcon(cmdId3);
                final String name3 = context.getString(CommandMapper.commandName(cmdId3));
                final PendingIntent action3Pi = buildCommandIntent(context,
                        IntentActions.StatusIntents.statusCommand3(this.context), notificationId,
                        cmdId3, notificationInfoId);
                final NotificationCompat.Action action3 = buildWearAction(context, notificationId, notificationInfoId,
                        cmdId3, iconId3, name3, action3Pi);
                wearableExtender.addAction(action3);
            }

            if (numCommands >= 4) {
                final int cmdId4 = prefs.getInt("command4", 3);
                final int iconId4 = CommandMapper.commandMenuIcon(cmdId4);
                final String name4 = context.getString(CommandMapper.commandName(cmdId4));
                final PendingIntent action4Pi = buildCommandIntent(context,
                        IntentActions.StatusIntents.statusCommand4(this.context), notificationId,
                        cmdId4, notificationInfoId);
                final NotificationCompat.Action action4 = buildWearAction(context, notificationId, notificationInfoId,
                        cmdId4, iconId4, name4, action4Pi);
                wearableExtender.addAction(action4);
            }

            if (numCommands >= 5) {
                final int cmdId5 = prefs.getInt("command5", 6);
                final int iconId5 = CommandMapper.commandMenuIcon(cmdId5);
                final String name5 = context.getString(CommandMapper.commandName(cmdId5));
                final PendingIntent action5Pi = buildCommandIntent(context,
                        IntentActions.StatusIntents.statusCommand5(this.context), notificationId,
                        cmdId5, notificationInfoId);
                final NotificationCompat.Action action5 = buildWearAction(context, notificationId, notificationInfoId,
                        cmdId5, iconId5, name5, action5Pi);
                wearableExtender.addAction(action5);
            }
        }

        boolean usingBackgroundImage = false;

        // A contact photo found through replyTo comes first. If none is found or loading throws,
        // the background_image preference path is tried next, where "None" means no background.
        final boolean useContactPhotoOrLetter = prefs.getBoolean("show_contact_photo", true);

        if (useContactPhotoOrLetter) {
            final Uri photoUri = AppHelper.getContactPhotoUri(context, replyTo);

            if (photoUri != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
                    wearableExtender.setBackground(bitmap);
                    usingBackgroundImage = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!usingBackgroundImage) {
            final String path = prefs.getString("background_image", "None");

            if (!path.equals("None")) {
                try {
                    float density = context.getResources().getDisplayMetrics().density;
                    // The target size is 256 divided by screen density: density 2.0 gives 128, and
                    // 1.5 gives 170 after int truncation. A decode failure is printed and leaves
                    // no background.
                    int hw = (int)(256f/density);
                    Bitmap bitmap = MediaUtil.decodeSampledBitmap(path, hw, hw);
                    wearableExtender.setBackground(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Replaces the dismiss intent set by setDeleteIntent; cmd_id here comes from
        // "commandOnDismiss" (default -1) instead of a fixed -1.
        Intent delete = new Intent();
        delete.setComponent(new ComponentName(context, CommandReceiver.class));
        delete.setAction(IntentActions.StatusIntents.statusCommandOnDismiss(this.context));
        delete.putExtra("notification_id", notificationId);
        delete.putExtra("cmd_id",
                prefs.getInt("commandOnDismiss", -1));
        delete.putExtra("notification_info_id", notificationInfoId);
        PendingIntent onDismissIntent = PendingIntent.getBroadcast(context, (int) SystemClock.elapsedRealtime(), delete, 0);
        notificationBuilder.setDeleteIntent(onDismissIntent);

        // Attached last so that every action and background gathered above is written into the
        // builder.
        notificationBuilder.extend(wearableExtender);

        return this;
    }

    /**
     * Every command except 2 yields a plain action that fires pi.
     */
    private static NotificationCompat.Action buildWearAction(Context context, int notificationId,
            int notificationInfoId, int cmdId, int iconId, String name, PendingIntent pi) {

        NotificationCompat.Action.Builder b = new NotificationCompat.Action.Builder(iconId, name, pi);

        // command 2 offers preset replies through a remote input
        if (cmdId == 2) {
            final Intent replyIntent = new Intent(context, WearReplyActivity.class);
            replyIntent.putExtra("notification_id", notificationId);
            replyIntent.putExtra("notification_info_id", notificationInfoId);
            replyIntent.putExtra("extra_type", 1);

            // The reply intent is keyed by the info id with FLAG_UPDATE_CURRENT, so each message
            // has one pending reply intent whose extras are refreshed on each build.
            PendingIntent replyPendingIntent = PendingIntent.getActivity(context, notificationInfoId,
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            b = new NotificationCompat.Action.Builder(
                    iconId, name, replyPendingIntent);

            Bundle extras = new Bundle();

            // Create the remote input
            RemoteInput.Builder remoteInput =
                    new RemoteInput.Builder("extra_reply")
                            .setLabel("Preset Replies")
                            .setLabel("Preset Choices")
                            .setChoices(AppHelper.getAccessoryActionNames(context))
                            .addExtras(extras);

            b.addRemoteInput(remoteInput.build());
        }

        return b.build();
    }

    /**
     * The request code is notificationInfoId * 100 + cmdId: info id 12 with command 9 gives 1209.
     * With FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity and takes
     * these extras.
     */
    private static PendingIntent buildCommandIntent(Context context,
            String action, int notificationId, int cmdId, int notificationInfoId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CommandReceiver.class));
        intent.setAction(action);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("cmd_id", cmdId);
        return PendingIntent.getBroadcast(context,
            notificationInfoId * 100 + cmdId,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * build() runs only here. Notifying with an id already in use replaces that notification.
     */
    public void show(Context context) {
        NotificationManagerCompat nm =
                NotificationManagerCompat.from(context);
        nm.notify(notificationId, notificationBuilder.build());
    }
}
