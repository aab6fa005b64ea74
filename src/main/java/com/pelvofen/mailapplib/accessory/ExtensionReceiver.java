package com.pelvofen.mailapplib.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the SmartConnect host's broadcasts (registration request, refresh, an action on an event)
 * and hands them on to NotificationExtension.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, NotificationExtension.class);
        context.startService(intent);
    }
}
