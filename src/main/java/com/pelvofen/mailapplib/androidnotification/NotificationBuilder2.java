/*
 * Wraps a NotificationCompat.Builder to assemble and post a mail notification, with settings and
 * command choices read from the default SharedPreferences. The constructor looks up the stored
 * notification row to learn whether it is high priority, the fluent setters fill in content, and
 * addActions adds command buttons, a dismiss broadcast and, for high priority, a wearable icon.
 * Command buttons broadcast to CommandReceiver, except command type 2, which opens
 * WearReplyActivity with preset choices. show must come last, since it builds and posts the
 * notification.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.commands.IntentActions;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

public class NotificationBuilder2 {
    /**
     * Set only in the constructor from the stored row; stays false when no row exists, and
     * addActions reads it to decide on the wearable icon.
     */
    private boolean highPriority = false;

    private final NotificationCompat.Builder builder;
    private final SharedPreferences prefs;
    /**
     * notificationId is the id the notification is posted under in show and is sent to
     * CommandReceiver with each command button; notificationInfoId keys the MailProvider
     * notification row and gates whether addActions adds any buttons.
     */
    private final int notificationId, notificationInfoId;

    public NotificationBuilder2(Context context, int notificationId, int notificationInfoId) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        builder = new NotificationCompat.Builder(context);
        builder.setCategory("email");
        this.notificationId = notificationId;
        this.notificationInfoId = notificationInfoId;

        ContentValues cv = MailProvider.Notifications.getNotification(context, notificationInfoId);
        if (cv != null) {
            highPriority = cv.getAsInteger("highPriority")==1;
            cv.clear();
        }

    }

    public NotificationBuilder2 setGroup(String id) {
        builder.setGroup(id);
        return this;
    }

    public NotificationBuilder2 setTitle(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public NotificationBuilder2 setText(String alert) {
        builder.setContentText(alert);
        return this;
    }

    /**
     * Writes to the ticker, the same field setTicker sets, so whichever of the two is called later
     * wins.
     */
    public NotificationBuilder2 setSubText(String text) {
        builder.setTicker(text);
        return this;
    }

    public NotificationBuilder2 setSmallIcon() {
        // The icon choice is an index stored under "not_icon_id", defaulting to 12, which
        // NotificationHelper.iconResAt turns into a drawable resource id.
        int id = prefs.getInt("not_icon_id", 12);
        int resId = NotificationHelper.iconResAt(id);
        builder.setSmallIcon(resId);
        return this;
    }

    public NotificationBuilder2 setOngoing(boolean isOngoing) {
        // Passes the flag to setOnlyAlertOnce, so true makes later posts under the same id update
        // silently instead of alerting again; no ongoing flag is set.
        builder.setOnlyAlertOnce(isOngoing);
        return this;
    }

    public NotificationBuilder2 setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public NotificationBuilder2 setNumber(String number) {
        // The count arrives as a string and is parsed here; a non-numeric or null value throws
        // NumberFormatException.
        builder.setNumber(Integer.parseInt(number));
        return this;
    }

    public NotificationBuilder2 setTicker(String ticker) {
        builder.setTicker(ticker);
        return this;
    }

    /**
     * Slots 1 to 5 each have their own preference key, default command and status action;
     * "accessory_num_commands" (default 3) picks how many are filled, so 3 adds commands 0, 9 and
     * 2, and values above 5 still add five.
     */
    public NotificationBuilder2 addActions(Context context, int folderId) {
        int numCommands = prefs.getInt("accessory_num_commands", 3);
        int type1;

        // A notificationInfoId of zero or less skips all buttons and the dismiss intent; only the
        // wearable icon below can still apply.
        if (notificationInfoId > 0) {
            if (numCommands >= 1) {
                type1 = prefs.getInt("command1", 0);
                int resId = CommandMapper.commandMenuIcon(type1);
                String name = context.getString(CommandMapper.commandName(type1));
                PendingIntent i = createCommandIntent(
                        context,
                        IntentActions.StatusIntents.statusCommand1(context),
                        notificationId, type1, notificationInfoId);

                // folderId, not notificationId, is what buildAction receives as the id for the
                // reply activity; the broadcast intent i already carries notificationId.
                builder.addAction(buildAction(context, folderId,
                        notificationInfoId, type1, resId, name, i));
            }


            if (numCommands >= 2) {
                type1 = prefs.getInt("command2", 9);
                int resId = CommandMapper.commandMenuIcon(type1);
                String name = context.getString(CommandMapper.commandName(type1));
                PendingIntent i = createCommandIntent(
                        context, IntentActions.StatusIntents.statusCommand2(context),
                        notificationId, type1, notificationInfoId);

                builder.addAction(buildAction(context, folderId,
                        notificationInfoId, type1, resId, name, i));
            }

            if (numCommands >= 3) {
                type1 = prefs.getInt("command3", 2);
                int resId = CommandMapper.commandMenuIcon(type1);
                String name = context.getString(CommandMapper.commandName(type1));
                PendingIntent i = createCommandIntent(
                        context, IntentActions.StatusIntents.statusCommand3(context),
                        notificationId, type1, notificationInfoId);

                builder.addAction(buildAction(context, folderId,
                        notificationInfoId, type1, resId, name, i));
            }

            if (numCommands >= 4) {
                type1 = prefs.getInt("command4", 3);
                int resId = CommandMapper.commandMenuIcon(type1);
                String name = context.getString(CommandMapper.commandName(type1));
                PendingIntent i = createCommandIntent(
                        context, IntentActions.StatusIntents.statusCommand4(context),
                        notificationId, type1, notificationInfoId);

                builder.addAction(buildAction(context, folderId,
                        notificationInfoId, type1, resId, name, i));
            }

            if (numCommands >= 5) {
                type1 = prefs.getInt("command5", 6);
                int resId = CommandMapper.commandMenuIcon(type1);
                String name = context.getString(CommandMapper.commandName(type1));
                PendingIntent i = createCommandIntent(
                        context, IntentActions.StatusIntents.statusCommand5(context),
                        notificationId, type1, notificationInfoId);

                builder.addAction(buildAction(context, folderId,
                        notificationInfoId, type1, resId, name, i));
            }

            // Fires when the user dismisses the notification, reporting the "commandOnDismiss"
            // command (-1 when unset) with folderId as the notification id.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context, CommandReceiver.class));
            intent.setAction(IntentActions.StatusIntents.statusCommandOnDismiss(context));
            intent.putExtra("notification_id", folderId);
            intent.putExtra("cmd_id",
                    prefs.getInt("commandOnDismiss", -1));
            intent.putExtra("notification_info_id", notificationInfoId);
            // The elapsed-realtime request code gives each PendingIntent its own identity, so an
            // earlier one with other extras is not reused.
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    context, (int)SystemClock.elapsedRealtime(),
                    intent, 0);

            builder.setDeleteIntent(contentIntent);
        }


        if (highPriority) {
            NotificationCompat.WearableExtender wEx = new NotificationCompat.WearableExtender();
            wEx.setContentIcon(R.drawable.ic_not_important);
            builder.extend(wEx);
        }

        return this;
    }

    private static NotificationCompat.Action buildAction(Context context,
                                               int notificationId,
                                               int notiInfoId,
                                               int commandId,
                                               int icon,
                                               String command,
                                               PendingIntent pi) {
        NotificationCompat.Action.Builder actionBuilder;

        // Command type 2 is the reply command: its button opens WearReplyActivity instead of
        // broadcasting, and pi is ignored.
        if (commandId == 2) {
            Intent intent = new Intent(context, WearReplyActivity.class);
            // A timestamp action makes each reply Intent differ from earlier ones, since
            // PendingIntent matching compares actions but not extras.
            intent.setAction("" + System.currentTimeMillis());
            intent.putExtra("notification_id",notificationId);
            intent.putExtra("notification_info_id",notiInfoId);
            intent.putExtra("extra_type",1);

            PendingIntent replyPendingIntent = PendingIntent.getActivity(
                    context, (int)SystemClock.elapsedRealtime(),
                    intent, 0);

            actionBuilder =
                    new NotificationCompat.Action.Builder(icon, command, replyPendingIntent);

                    /* Create the remote input */
            Bundle ra = new Bundle();
            // The typed reply or chosen preset comes back under "extra_reply"; choices come from
            // AppHelper.getAccessoryActionNames, and the second setLabel replaces the first.
            RemoteInput remoteInput =
                    new RemoteInput.Builder("extra_reply")
                            .setLabel("Preset Replies")
                            .setLabel("Preset Choices")
                            .setChoices(AppHelper.getAccessoryActionNames(context))
                            .addExtras(ra)
                            .build();


                    /* And add to the action builder */
            actionBuilder.addRemoteInput(remoteInput);
        }
        else {
            actionBuilder = new NotificationCompat.Action.Builder(
                    icon, command, pi);
        }

        return actionBuilder.build();
    }

    private static PendingIntent createCommandIntent(Context context, String action, int intentId, int type, int notificationInfoId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CommandReceiver.class));
        intent.setAction(action);
        intent.putExtra("notification_id",intentId);
        intent.putExtra("notification_info_id",notificationInfoId);
        intent.putExtra("cmd_id",type);
        // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take these new extras; the
        // changing request code usually prevents a match at all.
        return PendingIntent.getBroadcast(
                context, (int)SystemClock.elapsedRealtime(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds from the current builder state, so all setters and addActions must run first; posting
     * again with the same notificationId replaces the shown notification.
     */
    public void show(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(notificationId, builder.build());
    }
}
