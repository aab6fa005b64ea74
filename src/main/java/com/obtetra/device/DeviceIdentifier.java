package com.obtetra.device;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.crypto.core.Encryptor;

import java.util.UUID;

public class DeviceIdentifier {

    private static final String TAG = "DeviceIdentifier";

    private DeviceIdentifier(){
        // No instance required
    }

    /**
     * Tries to return a unique ID for the device, falling back thorugh several options until
     * it has one. A previously stored ID is returned first if there is one.
     *
     * @param c - Context helps in finding out various additional functionality
     * @return A unique ID for this device - not guaranteed to be persistent, survive factory resets,
     * or not spoofable but should suffice for most purposes
     */
    public static String getUniqueId(Context c) {

        // A stored value is returned as is, so only a call with nothing stored runs the fallback
        // chain and encryption.
        String deviceId = getStoredUuid(c);

        // The order is: stored value, Android ID, IMEI, then a random UUID. Each step runs only if
        // the one before gave null or an empty string.
        if(TextUtils.isEmpty(deviceId)) {
            deviceId = getAndroidId(c);

            if(TextUtils.isEmpty(deviceId)) {
                deviceId = getImei((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));

                if(TextUtils.isEmpty(deviceId)) {
                    deviceId = generateFailsafeId();
                }
            }

            // Encrypt the ID before storing it
            try {
                // If encryption throws, the plain ID is stored and returned from then on, so a
                // stored value may be in either form.
                deviceId = Encryptor.encrypt(deviceId);
            } catch (Exception e) {
                Log.e(TAG, "Could not encrypt unique ID");
            }

            // Storing is what makes a random UUID stable; without it each call would produce a new
            // one. commit() writes synchronously before returning.
            storeUuid(c, deviceId);
        }

        return deviceId;
    }

    /**
     * @return the Android device's id, or null if it is empty or the known invalid value
     */
    private static String getAndroidId(Context c) {
        String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

        final String GENYMOTION_ANDROID_ID = "9774d56d682e549c";

        // The value in GENYMOTION_ANDROID_ID is treated like a missing ID, so the chain moves on
        // to the IMEI.
        if(TextUtils.isEmpty(androidId) || androidId.equals(GENYMOTION_ANDROID_ID)) {
            // Missing or known invalid ID
            Log.w(TAG, "Problem with manufacturer's Android ID: " + androidId);
            androidId = null;
        }

        Log.i(TAG, "getAndroidId(): android id is: " + androidId);
        return androidId;
    }

    private static String getImei(TelephonyManager mgr) {
        if (mgr == null) {
            Log.e(TAG, "getImei(): telephony manager null");
            return null;
        }

        String imei = null;
        try {
            // Reading the device ID needs the phone-state permission. Without it a
            // SecurityException is caught and null is returned.
            imei = mgr.getDeviceId();
        } catch (SecurityException e) {
            Log.e(TAG, "getImei(): no permission to read the device id");
        }
        Log.i(TAG, "getImei(): imei is: " + imei);
        return imei;
    }

    private static String generateFailsafeId() {
        String failSafeId = UUID.randomUUID().toString();
        Log.i(TAG, "getAndroidId(): client produced failsafe ID of: " + failSafeId);
        return failSafeId;
    }

    // UUID storage
    private static final String KEY_UUID = "com.obtetra.keys.key_uuid";

    private static String getStoredUuid(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(KEY_UUID, null);
    }

    private static void storeUuid(Context context, String uuidToStore) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_UUID, uuidToStore)
                .commit();
    }
}
