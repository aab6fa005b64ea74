/*
 * Reacts to a broadcast by asking the ToqManager singleton whether its applet is installed, and
 * installs it through that manager if not. Nothing happens when the applet is already present.
 */
package com.pelvofen.mailapplib.toq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvofen.mailapplib.logging.Logger;

public class ToqAppletInstallationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "com.pelvofen.mailapplib.toq.ToqAppletInstallationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("DeckOfCards", "Toq Installation Broadcast receiver: " + intent);
        final ToqManager toqManager = ToqManager.getInstance(context);
        if (!toqManager.isInstalled()) {
            Logger.info(TAG, "Toq: not installed, installing");
            toqManager.install(context);
        }
    }
}
