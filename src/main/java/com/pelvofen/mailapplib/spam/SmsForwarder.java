/*
 * Sends a text message to a comma-separated recipient list and records each send. forward first
 * removes the "<prefix>:" tag, where the prefix comes from the "prefix" preference (default
 * "ets"). It then splits the rest into Recipient entries, each holding a phone number from
 * ContactsHelper or the entry text itself. For each entry it sends via AppHelper.sendSms, inserts
 * an encrypted copy into MailProvider and logs an alert history entry. Without the unlock checked
 * through IapManager, the message is cut to 80 characters.
 */
package com.pelvofen.mailapplib.spam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsForwarder {
	private final static String TAG = "SmsForwarder";
	
    private final Context mContext;
    private final SharedPreferences mPrefs;

    public SmsForwarder(final Context ctx) {
        mContext = ctx;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public void forward(final String to, final String message) {
        if (isBlocked()) {
            return;
        }

        // make sure user has upgraded, which controls whether or not they
        // can send long messages
        IapManager mgr = new IapManager(mContext);
        String msg = message;
        // Example: without unlock 7, a 120-character message keeps only characters 0 to 79.
        if (!mgr.isColorUnlocked(7)) {
            Logger.info(TAG, "Forward(): User has not upgraded to long messages");
            if (msg.length() > 80) {
                msg = msg.substring(0, 80);
                Logger.info(TAG, "Forward(): ** Warning ** Message too long to send without upgrade");
            }
        } else {
            Logger.info(TAG, "Forward(): User has upgraded to long messages");
        }

        // strip the SMS prefix from the recipients
        String recipients = to;
        String prefix = mPrefs.getString("prefix", "ets");
        // Every occurrence of the tag is removed, so "ets:Ann, 12345" becomes "Ann, 12345".
        recipients = recipients.replace(prefix + ":", "");

    	// expand contact names to phone numbers
		List<Recipient> contacts = parseRecipients(recipients);

		int phoneDeviceCount = 0;
		for (Recipient contact : contacts) {
			String name = contact.name;
			String phoneNumber = contact.address;
			// A failure for one recipient is logged, and the loop moves on to the next.
			try {
			    if (sendSms(phoneNumber, msg)) {
			        ++phoneDeviceCount;
			    }
				// When the entry was already a number, or did not resolve to another value, the
				// history entry uses the name "Phone number".
				if (name.equals(phoneNumber)) {
					name = "Phone number";
				}

	            // The number is passed as both sender name and reply-to; the returned row id, or
	            // -1, links the alert history entry to the stored message.
	            int messageId = insertMessage(mContext, phoneNumber, phoneNumber, msg);
	            AppHelper.logAlertHistory(mContext, null, null, name, phoneNumber, 
	                    256, 0, messageId);
				
			} catch (final Exception e) {
				e.printStackTrace();
				Logger.warn(TAG, "Exception during failed SMS send: " + e.getMessage());
			}			
		}
		Logger.info(TAG, "Sent SMS message(s): " + phoneDeviceCount);
    }    


    private class Recipient {
        String name;
        String address;
    }

    /**
     * Returns the id parsed from the last path segment of the inserted row's Uri, or -1 when
     * insert returns null. If encryption throws, the row is still inserted, just without data4.
     */
    private int insertMessage(Context context, String name, String address, String message) {
        int id = -1;
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("profileName", "Default");
        values.put("date", System.currentTimeMillis());
        if (!TextUtils.isEmpty(message)) {
            try {
                message = StringCipher.encrypt(mContext, "YOUR_CIPHER_KEY", message);

                values.put("data4", message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        values.put("remoteId", 0);
        values.put("senderName", name);
        values.put("replyTo", address);
        values.put("type", 1);

        Uri uri = cr.insert(MailProvider.notificationUri, values);
        if (uri != null) {
            id = Integer.parseInt(uri.getLastPathSegment());
        } else {
            Log.e(TAG, "failed: " + values.toString());
        }

        return id;
    }

    private List<Recipient> parseRecipients(final String to) {
        final List<Recipient> result = new ArrayList<Recipient>();

        // Splits on commas with any surrounding whitespace, so " Ann , Bob" gives "Ann" and "Bob";
        // an empty string yields one empty entry.
        final String[] recipients = to.trim().split("\\s*,\\s*");
        for (final String part : Arrays.asList(recipients)) {
            // resolve contact name to phone number
            final String contact = resolveName(part);

            final Recipient r = new Recipient();
            r.name = part;
            r.address = contact;
            result.add(r);
        }

        return result;
    }


    private String resolveName(final String name) {
        // no contact phone provider is available here
        MailProvider.ContactPhone provider = null;
        String contact = null;
        if (provider != null) {
            contact = provider.getContactPhone(mContext, name);
        }
        // Falls back first to the contacts lookup and then to the input itself, so the result is
        // never null.
        if (contact == null) {
            contact = ContactsHelper.getPhoneNumberByName(mContext, name);
        }

        if (contact == null) {
            contact = name;
        }

        return contact;
    }

    /**
     * Returns true once the message is handed off, so phoneDeviceCount counts handoffs rather than
     * confirmed deliveries.
     */
    private boolean sendSms(String number, String message) {
        AppHelper.sendSms(mContext, number, message);
        return true;
    }

    private boolean isBlocked() {
        return false;
    }
}
