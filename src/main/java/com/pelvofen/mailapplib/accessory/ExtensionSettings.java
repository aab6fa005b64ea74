package com.pelvofen.mailapplib.accessory;

// Settings of the Sony SmartWatch extension registration.
class ExtensionSettings {
    // 1000 = the Yes/No action set; any other value lets the configured commands be used
    static int actionSetType = 0;

    // the notification actions are the user's configured commands
    static boolean useCustomActions = true;
}
