/*
 * Receives incoming SMS and MMS broadcasts and forwards each sender's text to
 * MailAppServiceStarter as an ACTION_NEW_SMS broadcast with "number" and "text" extras. SMS PDUs
 * are decoded and joined per originating address. MMS push data gives a best-effort sender plus
 * the subject or a default string. processIncomingSms is the separate scanning step: after the
 * global, snooze and SMS switches pass, it runs the active profile's alerts against an
 * SmsScanCallback, which presents the SMS through the mail-oriented AlertManager.AlertSource
 * interface.
 */
package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.spam.ContactsHelper;
import com.pelvofen.mailapplib.spam.Snooze;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.Message;

public class SmsReceiver extends BroadcastReceiver {

    private final static String TAG = "SmsReceiver";

    private SharedPreferences prefs;
    /**
     * True only while processIncomingSms runs. The finally block resets it on every exit,
     * including the early returns.
     */
    private boolean processing = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        // Only a WAP push with the MMS content type takes the MMS route. Every other intent is
        // decoded as SMS PDUs.
        if (action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED") && type.equals("application/vnd.wap.mms-message")) {
            // MMS received
            Logger.info(TAG, "MMS received");
            this.handleMms(context, intent.getExtras());
        } else {
            // SMS received
            Logger.info(TAG, "SMS received");
            this.handleSms(context, intent);
        }
    }

    private void handleMms(Context context, Bundle bundle) {
        Log.d(TAG, "Extras " + bundle);
        if (bundle == null) {
            Logger.info(TAG, "MMS has not data");
            return;
        }

        // The sender stays the empty string when the bundle has no "data" entry.
        String senderNum = "";
        String text = "";

        if (bundle.containsKey("data")) {
            byte[] buffer = bundle.getByteArray("data");
            Log.d(TAG, "buffer " + Arrays.toString(buffer));
            senderNum = extractPhoneNumber(buffer);
            Log.d(TAG, "MMS phone number: " + senderNum);
        }

        if(bundle.containsKey("subject")) {
            byte[] buffer = bundle.getByteArray("subject");
            if(buffer!=null) {
                // Decoded with the platform default charset.
                text = new String(buffer);
            }
            Log.d(TAG,"MMS Subject " + text);
        }
        if (TextUtils.isEmpty(text)) {
            // An absent or empty subject becomes the localized new-MMS text, so the forwarded text
            // is never empty.
            text = context.getString(R.string.new_mms_arrived);
        }
        // transactionId and pduType are only logged, never forwarded.
        if(bundle.containsKey("transactionId")) {
            int mTransactionId = bundle.getInt("transactionId");
            Log.d(TAG, "transactionId " + mTransactionId);
        }
        if(bundle.containsKey("pduType")) {
            int mPduType = bundle.getInt("pduType");
            Log.d(TAG, "pduType " + mPduType);
        }

        // send to service
        Intent broadcastIntent = new Intent(AppConstants.ACTION_NEW_SMS);
        // Explicit component, so only the starter receiver in this package gets the broadcast.
        broadcastIntent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        broadcastIntent.putExtra("number", senderNum);
        broadcastIntent.putExtra("text", text);
        context.sendBroadcast(broadcastIntent);
    }

    private void handleSms(Context context, Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // add or append to list
        Map<String, String> senderMap;
        try {
            // Any decoding failure drops the whole intent instead of forwarding part of it.
            senderMap = extractSmsMessages(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (senderMap == null) {
            return;
        }

        // send to service for handling (singular)
        for (String senderNum : senderMap.keySet()) {
            String text = senderMap.get(senderNum);
            Logger.debug(TAG, "New SMS: From: " + senderNum);

            Intent broadcastIntent = new Intent(AppConstants.ACTION_NEW_SMS);
            broadcastIntent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
            broadcastIntent.putExtra("number", senderNum);
            broadcastIntent.putExtra("text", text);
            context.sendBroadcast(broadcastIntent);
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Synchronized, so scans on the same receiver instance run one at a time.
     */
    public synchronized void processIncomingSms(Context context, String number, String text) {
        processing = true;

        try {

            // load preferences
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Checks run in this order: the global alerts switch (default on), snooze, then the
            // SMS switch (default off). SMS scanning therefore stays off until enabled.
            if (!prefs.getBoolean("alerts_enabled", true)) {
                // global flag is off (no processing)
                Logger.debug(TAG, "New SMS: Alert processing off");
                return;
            }
            if (Snooze.isSnoozed(context)) {
                Logger.info(TAG, "Alerts snoozed");
                return;
            }

            int profileId;

            if (!prefs.getBoolean("sms", false)) {
                // per-SMS flag is off (no processing)
                Logger.debug(TAG, "New SMS: SMS processing off");
                return;
            } else {
                Logger.info(TAG, "New SMS: preparing to scan");
            }

            // Falls back to profile 1 when no active profile was saved.
            profileId = prefs.getInt("active_profile_id", 1);
            String profile = MailProvider.Profile.getProfileName(context, Integer.toString(profileId));

            // set the callback that supplies the SMS data to the triggers
            SmsScanCallback callback = new SmsScanCallback(context, number, text);

            // load the alert items of the active profile
            AlertManager lookup = new AlertManager(context, null, profile, 1);
            // Alerts are reloaded before processing, and the cursor is closed after the scan. The
            // manager was built with type value 1, the same value SmsScanCallback.getAlertType
            // returns.
            lookup.reloadAlerts();
            lookup.processAlerts(callback);

            Logger.info(TAG, "New SMS: Finished Scan");

            // release cursor
            lookup.closeAlertCursor();

        } catch (Exception e) {
            // A failure anywhere in lookup or scanning is logged and ends the scan. processing is
            // still cleared below.
            Logger.error(TAG, "Contact support: " + e.getMessage());
        } finally {
            processing = false;
        }

    }

    /**
     * Handler for incoming MMS data
     * @param message
     * @return
     */
    private String extractPhoneNumber(byte[] message) {

        String messageString = new String(message);
        String ret = messageString;
        // Takes up to 15 characters before the "/TYPE" marker and, when a '+' follows the window's
        // first character, keeps the text from that '+'. Example: a marker at index 40 gives the
        // window 25 to 39, and a '+' at window index 3 yields its last 12 characters. A missing
        // marker, or one at index 15 or less, returns the whole decoded buffer.
        int typeIndex = messageString.indexOf("/TYPE");

        if(typeIndex > 0) {
            int beginIndex = typeIndex - 15;
            if(beginIndex > 0) {
                messageString = messageString.substring(beginIndex,typeIndex);
                ret = messageString;
                int plusIndex = messageString.indexOf("+");
                if(plusIndex > 0) {
                    ret = messageString.substring(plusIndex);
                    Log.d(TAG, "Mobile Number: " + ret);
                }
            }
        }
        return ret;
    }

    private static Map<String,String> extractSmsMessages(Intent intent) {

        Bundle bundle = intent.getExtras();
        // null tells handleSms there is nothing to forward.
        if (bundle == null || !bundle.containsKey("pdus")) {
            return null;
        }

        final Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) {
            return null;
        }

        Map<String,String> mapPduBodies = new HashMap<>(pdus.length);
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, the PDU encoding format is passed in the "format" extra.
                String format = bundle.getString("format");
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            } else {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }

            String from = msgs[i].getOriginatingAddress();
            // Parts from one address are concatenated in PDU order, so a multipart SMS arrives as
            // one text. Different senders in one intent stay separate.
            if (!mapPduBodies.containsKey(from)) {
                mapPduBodies.put(msgs[i].getOriginatingAddress(), msgs[i].getMessageBody());
            } else {
                String existingPartial = mapPduBodies.get(from);
                mapPduBodies.put(from, existingPartial + msgs[i].getMessageBody());
            }
        }
        return mapPduBodies;
    }


    /**
     * Provide specific SMS message data so that triggers can be set
     */
    private class SmsScanCallback implements AlertManager.AlertSource {

        String phoneNumber;
        String body;
        String account;
        String smsPackageName;
        Context context;

        @Override
        public void refresh() {
            // Clears every field. Afterwards matchesPhoneNumber and matchesBody match only empty
            // triggers.
            phoneNumber = null;
            body = null;
            account = null;
            smsPackageName = null;
            context = null;
        }

        /**
         * Constructor
         *
         * @param context context
         * @param number  from phone
         * @param text    SMS text
         */
        SmsScanCallback(Context context, String number, String text) {
            this.phoneNumber = number;
            this.body = text;
            this.account = ContactsHelper.getContactName(context, number);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.smsPackageName = prefs.getString("sms_package_name", null);
            // Keeps the application context. The contact-name lookup above uses the context that
            // was passed in.
            this.context = context.getApplicationContext();
        }

        /**
         * An SMS has no mail account, so the id is 0 and the change key is null.
         */
        @Override
        public int getAccountId() {
            return 0;
        }

        @Override
        public String getChangeKey() {
            return null;
        }

        /**
         * The account, domain, priority, recipient and sender trigger kinds never match an SMS;
         * each logs an error instead.
         */
        @Override
        public boolean matchesAccount(String text) {
            Logger.error(TAG, "Error account trigger applied to SMS");
            return false;
        }

        @Override
        public boolean matchesDomain(String text) {
            Logger.error(TAG, "Error domain trigger applied to SMS");
            return false;
        }

        @Override
        public boolean matchesSubject(String text) {
            // Subject triggers fail silently, unlike the other mail-only kinds.
            return false;
        }

        @Override
        public boolean isHighPriority() {
            Logger.error(TAG, "Error priority trigger applied to SMS");
            return false;
        }

        @Override
        public boolean matchesRecipient(String text) {
            Logger.error(TAG, "Recipient trigger applied to SMS");
            return false;
        }

        @Override
        public boolean matchesSender(String text) {
            Logger.error(TAG, "Sender trigger applied to SMS");
            return false;
        }

        /**
         * The SMS text is not returned here. matchesBody reads it directly, and getSenderName
         * exposes it.
         */
        @Override
        public String getBody() {
            return null;
        }

        /**
         * Mail fields are remapped. The sender name carries the SMS text, the subject carries the
         * number's contact name, and reply-to carries the "sms_package_name" preference. Sender
         * address and sender email both carry the phone number.
         */
        @Override
        public String getSenderName() {
            return body;
        }

        @Override
        public String getSubject() {
            return account;
        }

        @Override
        public String getReplyTo() {
            return this.smsPackageName;
        }

        /**
         * Every setter is a no-op, so callers cannot change the SMS data.
         */
        @Override
        public void setSenderAddress(String address) {

        }

        @Override
        public String getSenderAddress() {
            return phoneNumber;
        }

        @Override
        public void setSenderEmail(String email) {

        }

        @Override
        public void setSubject(String subject) {

        }

        @Override
        public void setReplyTo(String replyTo) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public boolean matchesPhoneNumber(String text) {

            // Both values empty is a match. An empty trigger or a missing number never matches.
            // Otherwise AppHelper.phoneNumbersMatch decides, and an exception counts as no match.
            try {
                // blank number matches empty trigger
                if (TextUtils.isEmpty(text) && TextUtils.isEmpty(phoneNumber)) {
                    Logger.info(TAG, "matched trigger: phone number (both empty)");
                    return true;
                }

                // blank matches nothing
                if (TextUtils.isEmpty(text)) {
                    return false;
                }

                // missing number does not match
                if (TextUtils.isEmpty(phoneNumber)) {
                    return false;
                }

                // do the phone numbers match?
                if (AppHelper.phoneNumbersMatch(phoneNumber, text)) {
                    Logger.info(TAG, "matched trigger: phone number");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Logger.debug(TAG, "trigger not matched: phone number");
            return false;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public boolean matchesBody(String text) {

            try {

                // blank message matches empty trigger
                if (TextUtils.isEmpty(text) && TextUtils.isEmpty(body)) {
                    Logger.info(TAG, "matched trigger: sms text (both empty)");
                    return true;
                }

                // blank matches nothing
                if (TextUtils.isEmpty(text)) {
                    return false;
                }

                // missing message does not match
                if (TextUtils.isEmpty(body)) {
                    return false;
                }

                // does the message text contain the trigger text as substring?
                if (body.toLowerCase(Locale.getDefault()).contains(text.toLowerCase())) {
                    Logger.info(TAG, "matched trigger: sms text");
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Logger.debug(TAG, "trigger not matched: body");
            return false;
        }

        @Override
        public int getAlertType() {
            return 1;
        }

        @Override
        public String getSenderEmail() {
            return phoneNumber;
        }

        @Override
        public Message getMessage() {
            return null;
        }

        @Override
        public void setMessage(Message message) {
        }

        @Override
        public String getMessageUid() {
            return null;
        }

        @Override
        public String getMessageId(boolean full) {
            // The SMS text stands in for the message id.
            return getSenderName();
        }

        @Override
        public void setStatus(final int status) {
        }

        @Override
        public boolean isSenderContact() {
            Log.i(TAG, "onMatchContact (SMS): " + phoneNumber);
            // A sender containing '@' is checked as an email address. Anything else, including
            // null, is checked as a phone number.
            if (phoneNumber != null && phoneNumber.contains("@")) {
                // email address
                return ContactsHelper.isVisibleAddress(context, phoneNumber);
            } else {
                // phone number
                return ContactsHelper.hasContactName(context, phoneNumber);
            }
        }

        @Override
        public boolean isSenderStarredContact() {
            Log.i(TAG, "onMatchContact (SMS): " + phoneNumber);
            // Uses the same address-or-number split as isSenderContact, but tests the starred
            // flag.
            if (phoneNumber != null && phoneNumber.contains("@")) {
                // email address
                return ContactsHelper.isStarredAddress(context, phoneNumber);
            } else {
                // phone number
                return ContactsHelper.isStarredContact(context, phoneNumber);
            }
        }

        @Override
        public EwsDriver getSettings() {
            return null;
        }
    }
}
