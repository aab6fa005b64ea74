/*
 * Gathers the app's static helpers for acting on stored mail alerts. Most message actions follow
 * one path: a notification id selects a MailProvider row, its accountId selects an account row
 * whose credentials StringCipher decrypts, a MailHelper is opened, and then either its EWS driver
 * or a JavaMail folder is used, searching only the newest messages by Message-ID. Replies go out
 * by SMTP, EWS, SMS or a compose intent, chosen by the row's type and the account's server type.
 * Other helpers read SharedPreferences for popups, vibration and quiet hours, build intents and
 * broadcasts, and inflate settings rows. No static field is changed; calls share state through
 * preferences, provider rows and, for SMTP, the JVM system properties.
 */
package com.pelvofen.mailapplib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.crypto.StringCipher;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.NotificationBuilder;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.fragment.PopupEditorFragment;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;
import com.pelvofen.mailapplib.service.scheduling.MailAccountThread;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AppHelper {

	// Fixed-length sample texts, not referenced
	private static String sampleText = "\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n";
	private static String sampleText1400 = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n1400 Chars\n";
	private static String sampleTextPrefixed1400 = "\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2\u00c2012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n1400 Chars\n";

	/**
	 * Groups the SDK-level checks so callers compare Build.VERSION.SDK_INT in one place.
	 */
	public static class SdkCheck {
	    /**
	     * The bound is inclusive: a device running exactly AppConstants.MAX_LEGACY_SDK counts as
	     * legacy.
	     */
	    public static boolean isLegacySdk() {
	    	return (Build.VERSION.SDK_INT <= AppConstants.MAX_LEGACY_SDK);
	    }

	    // true when this Android version is one the app runs on (the manifest's minSdkVersion 16 and up)
	    public static boolean isSdkSupported() {
	    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	    }
	}

    /**
     * Maps a sound-type code to a playable Uri. Code 8 picks a bundled raw resource when raw
     * resources are enabled, and otherwise the system's default notification sound. Code 16 treats
     * userSound as a file path, and 64 parses it as a URI string. Any other code yields null,
     * which callers must handle.
     */
    public static Uri resolveSoundUri(Context context, int soundType, String userSound) {
    	Uri soundUri = null;
    	if (soundType == 8) {
			if (AppConstants.Features.Sound.useRawResources) {
				// FilenameUtils.getBaseName drops both the directory and the extension, so
				// "/sounds/Chime.MP3" becomes "chime" and resolves to raw_chime. A null userSound
				// gives null here, and the next line then throws.
				String baseName = FilenameUtils.getBaseName(userSound);
			    baseName = baseName.toLowerCase();
			    String uriPath = "android.resource://" + context.getPackageName() + "/raw/raw_" + baseName;
				soundUri = Uri.parse(uriPath);       									
			}
			else {
    			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);	    		
			}
    	}
    	else if (soundType == 16) {
    		soundUri = Uri.fromFile(new File(userSound));
    	}
    	else if (soundType == 64) {
    		soundUri = Uri.parse(userSound);
    	}
    	
    	return soundUri;
    }
    
    /**
     * Asks AppOpsManager, through reflection, whether the post-notification operation is allowed
     * for this app's uid and package. checkOpNoThrow and OP_POST_NOTIFICATION are looked up by
     * name rather than called directly. The result is true only for MODE_ALLOWED; a denied or
     * ignored mode gives false.
     */
    public static boolean canPostNotifications(Context context) {
        try {
         AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
         ApplicationInfo appInfo = context.getApplicationInfo();
         String pkg = context.getApplicationContext().getPackageName();
         int uid = appInfo.uid;

         Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());

         // checkOpNoThrow reports a denied operation as a mode value instead of throwing a
         // SecurityException, so the comparison below sees every outcome.
         Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
         Integer.TYPE, String.class);

         Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

         // OP_POST_NOTIFICATION is a static field, so Field.get ignores its argument; the int read
         // here is the operation code passed to checkOpNoThrow.
         int value = (Integer) opPostNotificationValue.get(Integer.class);
         return (Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException ex) {
            Log.e(logTag, "ClassNotFoundException: " + ex.getMessage());
        } catch (NoSuchMethodException ex) {
            Log.e(logTag, "NoSuchMethodException: " + ex.getMessage());
        } catch (NoSuchFieldException ex) {
            Log.e(logTag, "NoSuchFieldException: " + ex.getMessage());
        } catch (InvocationTargetException ex) {
            Log.e(logTag, "InvocationTargetException: " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            Log.e(logTag, "IllegalAccessException: " + ex.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Exception: " + ex.getMessage());
        } catch (Throwable ex) {
            Log.e(logTag, "Throwable: " + ex.getMessage());
        }
        // Every reflective or runtime failure above is only logged and falls through to this line.
        // A device where the lookup fails is therefore treated as allowing notifications, and
        // shouldShowPopup does not block popups on it.
        return true;
    }
    
    /**
     * Decides whether an alert should vibrate from the wearable check, the ringer mode and the
     * alert's sound type. In silent ringer mode, the "vibrate_on_silent" preference alone decides,
     * whatever the sound type. In vibrate or normal mode, only soundType 1 vibrates: ringer normal
     * with soundType 8 returns false. Any other ringer value leaves both flags false and returns
     * false.
     */
    public static boolean shouldVibrate(Context context, int soundType, boolean silent) {
    	boolean vibrate = false;
		boolean vibrateOnSilentOutput = false;
		boolean vibrateOnSoundOutput = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// isAvailable only checks that the wearable companion package is installed, not that a
		// watch is connected.
		boolean anyWearConnected = isAvailable(context);
    	// The silent parameter affects only this early return and does not feed the ringer logic
    	// below. With silent false and the companion installed, the method returns false before
    	// the ringer is read.
    	if (!silent && anyWearConnected) {
    		Logger.debug(logTag, "Not vibrating: Android Wear is set");
    		return false;
    	}
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();

		switch (ringerMode) {
	        case AudioManager.RINGER_MODE_SILENT:
	        	// phone is in silent mode
				vibrateOnSilentOutput = prefs.getBoolean("vibrate_on_silent", false);
				break;
	        case AudioManager.RINGER_MODE_VIBRATE:
	        case AudioManager.RINGER_MODE_NORMAL:
	        	vibrateOnSoundOutput = true;
	        	break;
	        default:
	        	break;
	    }
	    
		if (vibrateOnSilentOutput) {
			vibrate = true;
		    Logger.info(logTag, "Mandatory vibrate on silent");
		}
		else {
			Log.d(logTag, "vibrate on sound: " + soundType +
                ", Vibrate: " + vibrateOnSoundOutput);
			if ((soundType == 1) && vibrateOnSoundOutput) {
		    	vibrate = true;
			}
			else {
		    	Logger.debug(logTag, "Alert set not to vibrate");
			}
		}

		return vibrate;
	}
	
	/**
	 * Tag passed to Log and Logger by every method in the class; as a static constant it is usable
	 * by the methods declared above it.
	 */
	private static final String logTag = "AppHelper";
	  	
    /**
     * Returns the five accessory action labels in slot order, with index 0 holding action 1. A
     * slot with no stored name falls back to the matching localized canned-reply name, so a fresh
     * install shows the canned names.
     */
    public static String[] getAccessoryActionNames(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	String[] accActions = new String[5];
        accActions[0] = prefs.getString("accessory_action1_name", context.getString(R.string.canned_reply_name1));
        accActions[1] = prefs.getString("accessory_action2_name", context.getString(R.string.canned_reply_name2));
        accActions[2] = prefs.getString("accessory_action3_name", context.getString(R.string.canned_reply_name3));
        accActions[3] = prefs.getString("accessory_action4_name", context.getString(R.string.canned_reply_name4));
        accActions[4] = prefs.getString("accessory_action5_name", context.getString(R.string.canned_reply_name5));
        
        return accActions;
    }
		
	/**
	 * Resolves a command name to the reply text stored for its slot. Each slot matches both its
	 * localized canned name and the user's custom name, tried in the order slot 1 canned, slot 1
	 * custom, slot 2 canned and so on. The first equal name wins, so if slot 3's custom name
	 * equals slot 1's canned name, slot 1's text is returned. The text falls back to the slot's
	 * localized default reply. An unmatched name is logged and gives null, and a null commandName
	 * throws.
	 */
	public static String getAccessoryActionData(Context context, String commandName) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
		String retValue = null;

		String cannedReplyName1 = context.getString(R.string.canned_reply_name1);
		String cannedReplyName2 = context.getString(R.string.canned_reply_name2);
		String cannedReplyName3 = context.getString(R.string.canned_reply_name3);
		String cannedReplyName4 = context.getString(R.string.canned_reply_name4);
		String cannedReplyName5 = context.getString(R.string.canned_reply_name5);

		String customReplyName1 = prefs.getString("accessory_action1_name", "");
		String customReplyName2 = prefs.getString("accessory_action2_name", "");
		String customReplyName3 = prefs.getString("accessory_action3_name", "");
		String customReplyName4 = prefs.getString("accessory_action4_name", "");
		String customReplyName5 = prefs.getString("accessory_action5_name", "");
		
		
		if (commandName.equals(cannedReplyName1)) {
			retValue = prefs.getString("accessory_action1_data", context.getString(R.string.canned_reply_default_1));
		}
		else if (commandName.equals(customReplyName1)) {
			retValue = prefs.getString("accessory_action1_data", context.getString(R.string.canned_reply_default_1));
		}
		else if (commandName.equals(cannedReplyName2)) {
			retValue = prefs.getString("accessory_action2_data", context.getString(R.string.canned_reply_default_2));
		}
		else if (commandName.equals(customReplyName2)) {
			retValue = prefs.getString("accessory_action2_data", context.getString(R.string.canned_reply_default_2));
		}
		else if (commandName.equals(cannedReplyName3)) {
			retValue = prefs.getString("accessory_action3_data", context.getString(R.string.canned_reply_default_3));
		}
		else if (commandName.equals(customReplyName3)) {
			retValue = prefs.getString("accessory_action3_data", context.getString(R.string.canned_reply_default_3));
		}
		else if (commandName.equals(cannedReplyName4)) {
			retValue = prefs.getString("accessory_action4_data", context.getString(R.string.canned_reply_default_4));
		}
		else if (commandName.equals(customReplyName4)) {
			retValue = prefs.getString("accessory_action4_data", context.getString(R.string.canned_reply_default_4));
		}
		else if (commandName.equals(cannedReplyName5)) {
			retValue = prefs.getString("accessory_action5_data", context.getString(R.string.canned_reply_default_5));
		}
		else if (commandName.equals(customReplyName5)) {
			retValue = prefs.getString("accessory_action5_data", context.getString(R.string.canned_reply_default_5));
		}
		else {
	    	Logger.error(logTag, "Command not supported: " + commandName);
		}
		
		return retValue;
	}		

	/**
	 * Returns a code for the first wearable-companion package found installed, testing packages in
	 * the fixed order below. Several packages map to the same code, and -1 means none was found.
	 * Because the order decides, a device with two of these apps installed reports only the
	 * earlier one.
	 */
	public static int getWearableType(Context context) {
		int wearableType = -1;
		if (isPackageInstalled(context, "com.google.android.wearable.app")) {
		    wearableType = 7;				
		}
		else if (isPackageInstalled(context, "")) {
		    wearableType = 0;				
		}
		else if (isPackageInstalled(context, "com.sonyericsson.extras.smartwatch")) {
		    wearableType = 1;				
		}
		else if (isPackageInstalled(context, "com.sonymobile.smartconnect.smartwatch2")) {
		    wearableType = 1;				
		}
		else if (isPackageInstalled(context, "com.sonymobile.smartconnect.smartwatch2")) {
		    wearableType = 1;				
		}
		else if (isPackageInstalled(context, "com.getpebble.android")) {
		    wearableType = 2;				
		}
		else if (isPackageInstalled(context, "org.metawatch.communityedition")) {
		    wearableType = 5;				
		}
		else if (isPackageInstalled(context, "org.metawatch.communityedition")) {
		    wearableType = 5;				
		}
		return wearableType;
	}
	
    /**
     * Finds the row in a contacts cursor whose email data matches any of the given addresses and
     * returns that row's position. It returns -1 when addresses is null, empty or nothing matches.
     * For every address, the cursor is rewound and every contact row is visited. Each visit runs a
     * separate Email data query filtered by contact_id, and every email found is compared with
     * recipientMatchesText. That is one query per contact per address, so the cost grows with the
     * address book. The cursor is left on the matching row, but callers move to the returned
     * position themselves.
     */
    private static int findContactPosition(Context context, javax.mail.Address[] addresses, Cursor cursor) {
    	if (addresses == null) return -1;
    	if (addresses.length == 0) return -1;
    	
	    for (javax.mail.Address address : addresses) {
	    	InternetAddress myReci0 = (InternetAddress) address;
	
			// Rewinding to -1 makes the following moveToNext start at the first row. Without it,
			// the second address would start from the end left by the first scan and check
			// nothing.
			cursor.moveToPosition(-1);
	        while (cursor.moveToNext()) {
	            String contactId =
	                cursor.getString(cursor.getColumnIndex(""));
	            Cursor emails = null;
	            try {
			    	emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
			                    "contact_id =?", new String[] { contactId }, null);
			        while (emails != null && emails.moveToNext()) {
			        	String email = emails.getString(emails.getColumnIndex("data1"));
			        	
			        	if (recipientMatchesText(myReci0, email)) {
			        		// Returning from inside the try still runs the finally below, so the
			        		// per-contact email cursor is closed on a match as well.
			        		return cursor.getPosition();
			        	}
			        }
	            }
	            finally {
	            	if (emails != null) emails.close();
	            }
	        }
	    }
	    return -1;
    }

    /**
     * Compares two addresses after normalizeText has lowercased and trimmed them. Names match when
     * the first contains the second, so the test is one-way: "John Smith" against "john" matches,
     * but "john" against "John Smith" does not. When the names give no match, the addresses must
     * be equal after normalization. A null on either side gives false.
     */
    private static boolean recipientsMatch(InternetAddress myReci0, InternetAddress myReci1) {
		boolean retValue = false;
		if (myReci0 == null) return retValue;
		if (myReci1 == null) return retValue;

		String name0 = normalizeText(myReci0.getPersonal());
		String address0 = normalizeText(myReci0.getAddress());
		String name1 = normalizeText(myReci1.getPersonal());
		String address1 = normalizeText(myReci1.getAddress());
		
		if (name0 != null && name1 != null) {
			if (name0.contains(name1)) {
				Log.i(logTag, "name matches");
				return true;
			}
		}

		if (address0 != null && address1 != null) {
			if (address0.equals(address1)) {
				retValue = true;
				Log.i(logTag, "address matches");
			}
		}
		return retValue;
    }
    
    /**
     * Compares a known recipient with free text from a contact's email field. Text that parses and
     * validates as an address goes to recipientsMatch. Text that does not is matched by substring
     * instead, so a stored value that is not a valid address can still hit the recipient's name or
     * address. Empty text or a null recipient gives false.
     */
    private static boolean recipientMatchesText(InternetAddress myReci0, String text1) {
    	if (TextUtils.isEmpty(text1)) return false;
    	if (myReci0 == null) return false;
    	InternetAddress myReci1 = parseRecipient(text1);
    	if (myReci1 == null) return recipientContainsText(myReci0, text1);
    	
    	return recipientsMatch(myReci0, myReci1);
    }

    /**
     * Returns null instead of throwing for any text that the InternetAddress constructor or
     * validate() rejects. recipientMatchesText uses that null to choose the substring fallback.
     */
    private static InternetAddress parseRecipient(String text) {
    	InternetAddress myRecipient = null;
    	try {
    		myRecipient = new InternetAddress(text);
			myRecipient.validate();
		} catch (javax.mail.internet.AddressException ex) {
            myRecipient = null;
		}
    	return myRecipient;
    }
    
    /**
     * Checks whether the raw text, lowercased and trimmed, appears inside the recipient's name,
     * and only when the name gave no match, inside its address. For example, text "smith" matches
     * a recipient named "John Smith" even though it is not an address.
     */
    private static boolean recipientContainsText(InternetAddress myReci0, String text1) {
    	if (TextUtils.isEmpty(text1)) return false;
    	if (myReci0 == null) return false;
    	
    	boolean retValue = false;
		String name0 = normalizeText(myReci0.getPersonal());
		String address0 = normalizeText(myReci0.getAddress());
		String name1 = text1.toLowerCase(Locale.getDefault()).trim();
		
		if (name0 != null) {
			if (name0.contains(name1)) {
				retValue = true;
			}
		}

		if (!retValue && address0 != null) {
			if (address0.contains(name1)) {
				retValue = true;
			}
		}
		return retValue;
    }

    /**
     * Lowercases in the default locale and trims. Empty or null input becomes null, so the
     * comparison helpers treat a missing name or address as absent.
     */
    private static String normalizeText(String text) {
    	if (TextUtils.isEmpty(text)) return null;
    	return text.toLowerCase(Locale.getDefault()).trim();
    }

    /**
     * Returns true for a device whose fingerprint is in AppConstants.WHITELISTED_DEVICES.
     * Otherwise it returns true only when AppConstants.liteVersion is false, so a lite build
     * passes only on listed devices.
     */
    public static boolean isWhitelistedDevice(Context context) {
        String deviceFingerprint = getDeviceFingerprint(context);

        List<String> list = Arrays.asList(AppConstants.WHITELISTED_DEVICES);
        if (list.contains(deviceFingerprint)) {
        	return true;
        }
        
        return !AppConstants.liteVersion;
    }
 
    /**
     * Joins the secure ANDROID_ID, Build.USER, Build.FINGERPRINT and Build.MODEL with no
     * separators. The result is the key compared against the whitelist, so it changes whenever any
     * part changes, for example when a system update alters Build.FINGERPRINT.
     */
    @SuppressLint("HardwareIds")
	public static String getDeviceFingerprint(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        return androidId + Build.USER + Build.FINGERPRINT + Build.MODEL;
	}
    
    /**
     * Asks the manager singleton on every call whether its companion is installed and triggers the
     * install only when it reports that it is not.
     */
    public static void ensureToqInstalled(Context context) {    	
        ToqManager toqManager = ToqManager.getInstance(context);
        if (!toqManager.isInstalled()) {
        	Logger.info(logTag, "Toq: not installed, installing");
        	toqManager.install(context);
        }
    }

    /**
     * Looks up a contact by phone number through PhoneLookup's filter URI, takes the first
     * matching row and returns its photo URI. The number goes through Uri.encode, so characters
     * such as '+' or spaces stay inside one path segment. Null means no contact, no photo row, or
     * a failure, which is only logged.
     */
    public static Uri getContactUriForPhone(Context context, String phoneNumber) {
        Uri myPhoneUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        
        Cursor c = context.getContentResolver().query(myPhoneUri, null, null, null, null);
        
        try {
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    long id = c.getLong(c.getColumnIndex(""));
                    // Returning here still runs the finally, which closes the lookup cursor before
                    // the caller receives the URI.
                    return getContactPhotoUriById(context, id);
                }
            }
        }
        catch(Exception ex) {
        	Logger.warn(logTag, ex.getMessage());
        }
        finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Finds the photo URI of a visible contact holding the given email address. The READ_CONTACTS
     * check comes first, so no provider query runs without the permission; a denied permission
     * returns null. findContactPosition locates the contact by testing every visible contact, and
     * the cursor is then moved back to that position to read its id. An email that InternetAddress
     * rejects throws inside the try and also ends in null.
     */
    public static Uri getContactPhotoUri(Context context, String email) {
    	if (ContextCompat.checkSelfPermission(context,
    			android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
    		Logger.warn(logTag, "Cannot access contact photo: permission denied");
    		return null; 
    	}
    	
        Cursor cursor = null;
        
        try {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
                    new String[] {"1"}, null);
            
            int contactPosition = findContactPosition(context, new InternetAddress[] { new InternetAddress(email) }, cursor);
        	if (cursor != null && contactPosition >= 0) {
        		cursor.moveToPosition(contactPosition);
	            long id = cursor.getLong(cursor.getColumnIndex(""));
	            return getContactPhotoUriById(context, id);
        	}
        }
        catch(Exception ex) {
        	Logger.warn(logTag, ex.getMessage());
        	ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        return null;
    }
    
	/**
	 * Returns a photo URI only when a Data row of the photo MIME type exists for that contact id.
	 * It returns null when no such row exists or the query fails. The URI is built after the
	 * cursor is closed, from the contact URI with the id appended plus the photo directory
	 * segment, since only the existence check needed the cursor.
	 */
	private static Uri getContactPhotoUriById(Context context, long id) {
        ContentResolver contentResolver = context.getContentResolver();
        
        Cursor cursor = null;
        
        try {
            cursor = contentResolver.query(
                        ContactsContract.Data.CONTENT_URI, 
                        null,
                        ContactsContract.Data.CONTACT_ID + "=" + id + " AND " 
                                + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", 
                                null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }       
        
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
    
    /**
     * Overload that turns the numeric id into the string key used by the provider query.
     */
    public static boolean replyToNotification(Context context, int notificationInfoId) {
        return replyToNotificationId(context, Integer.toString(notificationInfoId));    	
    }

    /**
     * Opens a compose screen answering the notification's sender instead of sending anything
     * itself. Type 0 starts an email compose with the replyTo address and a "Re: " subject. Any
     * other type starts an SMS compose to that address, and an SMS app that cannot be started is
     * reported with a toast. The result is false only when the row is missing; once a compose
     * screen has been requested it is true.
     */
    public static boolean replyToNotificationId(Context context, String notificationInfoId) {
        ContentResolver resolver = context.getContentResolver();
        
        Cursor notificationCursor = null;
        
        int type = 0;
        String subject = "";
        String address = "";
        
        try {
			notificationCursor = resolver.query(MailProvider.notificationUri, null,
			        "_id=?", new String[] {notificationInfoId}, null);
			if (notificationCursor == null || notificationCursor.getCount() == 0) {
			    Log.w(logTag, "Notification event no longer exists");
			    return false;
			}

			notificationCursor.moveToFirst();
			type = notificationCursor.getInt(notificationCursor.getColumnIndex("type"));
			address = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
			subject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
			
			try {
				// Subjects are stored encrypted in data4. If decryption throws, the stored text is
				// kept and still receives the "Re: " prefix below.
				subject = StringCipher.decrypt(context, "", subject);
			} catch(Exception ex) {
				ex.printStackTrace();
			} 
			subject = "Re: " + subject;
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		finally {
			if (notificationCursor != null) {
				notificationCursor.close();
			}
		}
		
		if (type == 0) {
	        IntentHelper.sendEmail(context, address, "" + subject);
		}
		else {
		    try {
		        IntentHelper.sendSms(context, address);
		    }
		    catch(AndroidRuntimeException ex) {
		        IntentHelper.showToast(context, "Cannot open SMS app; Please set one", Toast.LENGTH_LONG);
		    }
		}
		return true;
    }

    /**
     * Sends a reply with the given text directly, without a compose screen. The notification row
     * supplies the type, account, replyTo address and encrypted subject. Type 0 sends an email
     * through the account with sendAlertReply; any other type sends an SMS with sendSonyReply.
     * replyToName carries the reply body in both paths. On the email path notificationInfoId must
     * be numeric, since it is parsed to an int for the history entry and a bad value throws
     * NumberFormatException.
     */
    public static boolean replyToNotificationWithText(Context context, String notificationText,
            String notificationInfoId, String replyToName) {
        ContentResolver resolver = context.getContentResolver();
        
        Cursor notificationCursor = null;
        
        int type = 0;
        String subject = "";
        String address = "";
        String accountId = null;
        
        try {
			notificationCursor = resolver.query(MailProvider.notificationUri, null,
			        "_id=?", new String[] {notificationInfoId}, null);
			if (notificationCursor == null || notificationCursor.getCount() == 0) {
			    Log.w(logTag, "Notification event no longer exists");
			    return false;
			}

			notificationCursor.moveToFirst();
			type = notificationCursor.getInt(notificationCursor.getColumnIndex("type"));
			accountId = notificationCursor.getString(notificationCursor.getColumnIndex("accountId"));
		    address = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
			subject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
			
			try {
				subject = StringCipher.decrypt(context, "", subject);
			} catch(Exception ex) {
				ex.printStackTrace();
			} 
			subject = "Re: " + subject;
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		finally {
			if (notificationCursor != null) {
				notificationCursor.close();
			}
		}
		
		boolean retValue = false;
		if (type == 0) {
            retValue = sendAlertReply(context, notificationText, accountId, address, subject,
                    replyToName, Integer.parseInt(notificationInfoId));
		}
		else {
		    retValue = sendSonyReply(context, address, replyToName);
		}
		return retValue;
    }

    /**
     * Sends the reply as one SMS after Jsoup reduces any markup to its text, so HTML from the
     * reply editor arrives as plain words. Empty text returns false without sending, and any
     * failure in parsing or sending is logged and also gives false.
     */
    private static boolean sendSonyReply(Context context, String replyTo, String replyToName) {
        boolean retValue = false;

        try {
            if (!TextUtils.isEmpty(replyToName)) {
                Document doc = Jsoup.parse(replyToName);
                String bodyText = doc.text();
                sendSms(context, replyTo, bodyText);
                retValue = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, "Sony watch cannot reply to sms");
        }
        return retValue;
    }
  
	/**
	 * Wraps the single replyTo address as the only To recipient, with no CC, and passes everything
	 * to sendReplyWithRecipients.
	 */
	private static boolean sendAlertReply(Context context, String notificationText, String accountId, String replyTo, String subject,
            String replyToName, int notificationId) {
        ArrayList<String> toAddresses = new ArrayList<>();
        toAddresses.add(replyTo);

        ArrayList<String> ccAddresses = new ArrayList<>();

        boolean retValue = sendReplyWithRecipients(context, notificationText, accountId, toAddresses, ccAddresses,
                subject, replyToName, notificationId);
        return retValue;
	}
	
	/**
	 * Sends a reply through the account named by accountId and records it in the alert history.
	 * Server type 3 goes through the EWS driver, using only the first To address and the plain
	 * text of replyToName; an unreachable server gives false. Other types send over SMTP via
	 * sendEmailInternal, with replyToName as HTML, and need a stored sender address. History, with
	 * type code 128, is written only after the send call returns. Every exception is logged and
	 * gives false. An unknown account id leaves an empty cursor whose first read throws, which
	 * also ends in false.
	 */
	public static boolean sendReplyWithRecipients(Context context, String notificationText, String accountId,
	                                   List<String> toAddresses, List<String> ccAddresses,
	                                   String subject, String replyToName,
                                       int notificationId) {
        Logger.debug(logTag, "Replying");
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        Cursor accountCursor = null;
        
        MailHelper mailHelper = null;
        
        boolean retValue = true;
        
        try {
            String serverName;
            String serverPort;
            String userName;
            String password;
            String emailAddress;
            String domain;
            String serviceEndpoint;
            int serviceType;
            boolean useTls;
            
            ContentResolver resolver = context.getContentResolver();
            accountCursor = resolver.query(MailProvider.accountUri, null,
                    "_id=?", new String[] { accountId }, null);
            int accServerType = -1;
            if (accountCursor != null) {
                accountCursor.moveToFirst();
                accServerType = accountCursor.getInt(accountCursor.getColumnIndex("serverType"));
            }
            
            if (accServerType == 3) {
				serverName = accountCursor.getString(accountCursor.getColumnIndex("host"));
				userName = accountCursor.getString(accountCursor.getColumnIndex("userName"));
				userName = StringCipher.decrypt(context, "", userName);
				password = accountCursor.getString(accountCursor.getColumnIndex("password"));
				if (!TextUtils.isEmpty(password)) {
					password = StringCipher.decrypt(context, "", password);
				}
				domain = accountCursor.getString(accountCursor.getColumnIndex("domain"));
				serviceEndpoint = accountCursor.getString(accountCursor.getColumnIndex("serviceUrl"));
				mailHelper = new MailHelper(serverName, userName, password, domain, serviceEndpoint);
				mailHelper.open(context, 3, false, new MailHelper.MailHelperProperties());
				EwsDriver ewsDriver = mailHelper.getEwsDriver();

                // The EWS path strips markup with Jsoup, while the SMTP path below sends
                // replyToName as HTML.
                Document doc = Jsoup.parse(replyToName);
                String bodyText = doc.text();
				
				if (ewsDriver.isReachable()) {
					// get(0) on an empty To list throws, and the catch below turns that into
					// false. Any further To addresses and all CC addresses are not sent on this
					// path.
					sendEwsMessage(ewsDriver, toAddresses.get(0), 
							subject, bodyText);

					// History is filed under the active profile, read from "active_profile_id"
					// with profile 1 as the default.
					String profileName = MailProvider.Profile.getProfileName(context,
                            Integer.toString(prefs.getInt("active_profile_id", 1)));
					logAlertHistory(context, profileName, notificationText, toAddresses.get(0), subject,
							128, 0, notificationId);
				}
				else {
			        Logger.error(logTag, "EWS: checkAccount failed");				    			        				
			        retValue = false;
				}
            }
            else {
            	if (accountCursor != null) {
					serviceType = accountCursor.getInt(accountCursor.getColumnIndex("type"));
		            serverName = accountCursor.getString(accountCursor.getColumnIndex("smtp_host"));
		            serverPort = accountCursor.getString(accountCursor.getColumnIndex("smtp_port"));
		            userName = accountCursor.getString(accountCursor.getColumnIndex("userName"));
		            userName = StringCipher.decrypt(context, "", userName);
		            password = accountCursor.getString(accountCursor.getColumnIndex("password"));
		            // An empty password is passed on unchanged. For service type 1,
		            // sendEmailInternal takes that as the signal to authenticate with an OAuth
		            // token instead.
		            if (!TextUtils.isEmpty(password)) {
		                password = StringCipher.decrypt(context, "", password);
		            } 
		            emailAddress = accountCursor.getString(accountCursor.getColumnIndex("emailAddress"));
		            if (!TextUtils.isEmpty(emailAddress)) {
		                emailAddress = StringCipher.decrypt(context, "", emailAddress);
		            } 
		            else {
		            	Logger.info(logTag, "Email reply will fail: No 'email address' specified on account edit screen");
		            	// Throwing here skips both the send and the history entry and lets the
		            	// generic catch return false.
		            	throw new Exception("No email address");
		            }
		            
			        useTls = accountCursor.getInt(accountCursor.getColumnIndex("use_tls")) == 1;
			        sendEmailInternal(context, serviceType, serverName, serverPort, useTls, userName, password, emailAddress, toAddresses, ccAddresses, subject, replyToName);

	                String profileName = MailProvider.Profile.getProfileName(context,
	                        Integer.toString(prefs.getInt("active_profile_id", 1)));
				    logAlertHistory(context, profileName, notificationText, toAddresses.get(0), subject,
				    		128, 0, notificationId);
            	}
            }
		}
		catch(SQLException ex) {
	        Logger.error(logTag, "SQLException: " + ex.getMessage());
	        retValue = false;
		}
		catch(SecurityException ex) {
	        Logger.error(logTag, "SecurityException: " + ex.getMessage());
	        retValue = false;
		}
        catch(IllegalArgumentException ex) {
	        Logger.error(logTag, "IllegalArgumentException: " + ex.getMessage());
	        retValue = false;
        }
        catch(JSONException ex) {
	        Logger.error(logTag, "JSONException: " + ex.getMessage());
	        retValue = false;
        }
        catch (Exception ex) {
            Logger.error(logTag, "Exception: " + ex.getMessage());
            retValue = false;
        }
        finally {
			if (accountCursor != null) {
				accountCursor.close();
			}
			// Errors from closing the helper are only printed, so they do not change the result
			// already decided.
			if (mailHelper != null) {
				try	{
					mailHelper.close(true);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        }
		return retValue;
	}	        				

	/**
	 * For an email row (type 0), replaces the message with a copy carrying the header "X-Priority:
	 * 1", using appendMessageWithHeader, which appends the copy and deletes the original. No SEEN
	 * flag is set here. Any other type returns false without connecting.
	 */
	public static boolean markReadWithPriority(Context context, String notificationInfoId) {
        ContentResolver resolver = context.getContentResolver();
        
        Cursor notificationCursor = null;
        
        int type = 0;
        String messageId = "";
        String accountId = null;
        String folderName = "";
        
        try {
			notificationCursor = resolver.query(MailProvider.notificationUri, null,
			        "_id=?", new String[] {notificationInfoId}, null);
			if (notificationCursor == null || notificationCursor.getCount() == 0) {
			    Log.w(logTag, "Notification event no longer exists");
			    return false;
			}

			notificationCursor.moveToFirst();
			type = notificationCursor.getInt(notificationCursor.getColumnIndex("type"));
			accountId = notificationCursor.getString(notificationCursor.getColumnIndex("accountId"));
			messageId = notificationCursor.getString(notificationCursor.getColumnIndex("msgId"));
			folderName = notificationCursor.getString(notificationCursor.getColumnIndex("folder"));
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		finally {
			if (notificationCursor != null) {
				notificationCursor.close();
			}
		}
		
		boolean retValue = false;
		if (type == 0) {
		    Logger.info(logTag, "Sony: Attempting to mark message as read");
			retValue = appendMessageWithHeader(context, accountId, folderName, messageId, "X-Priority", "1");
		}
		return retValue;
	}

	/**
	 * Marks the notification's message as read on the server, with the row's changeKey choosing
	 * the protocol. With no change key, flagMessage sets the SEEN flag through a JavaMail folder.
	 * With a change key, the EWS driver marks the item using the id and key. A missing row returns
	 * false before any connection.
	 */
	public static boolean markRead(Context context, String notificationInfoId) {
        ContentResolver resolver = context.getContentResolver();
        
        Cursor notificationCursor = null;
        
        String messageId = "";
        String accountId = null;
        String changeKey = "";
        String folderName = "";
        
        try {
			notificationCursor = resolver.query(MailProvider.notificationUri, null,
			        "_id=?", new String[] {notificationInfoId}, null);
			if (notificationCursor == null || notificationCursor.getCount() == 0) {
			    Log.w(logTag, "Notification event no longer exists");
			    return false;
			}

			notificationCursor.moveToFirst();
			accountId = notificationCursor.getString(notificationCursor.getColumnIndex("accountId"));
			messageId = notificationCursor.getString(notificationCursor.getColumnIndex("msgId"));
			changeKey = notificationCursor.getString(notificationCursor.getColumnIndex("changeKey"));
			folderName = notificationCursor.getString(notificationCursor.getColumnIndex("folder"));
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		finally {
			if (notificationCursor != null) {
				notificationCursor.close();
			}
		}
		
		boolean retValue = false;

        Flags flags = new Flags();
        flags.add(Flags.Flag.SEEN);
		
		if (TextUtils.isEmpty(changeKey)) {
			retValue = flagMessage(context, accountId, folderName, messageId, flags);
		}
		else {
			retValue = markReadViaEwsWithKey(context, accountId, messageId, changeKey);
		}
		return retValue;
	}

	/**
	 * Opens the account's helper, then calls open with service type 3 and default properties to
	 * get its EWS driver. It returns the driver's markAsRead result only when the server is
	 * reachable; an unreachable server, a missing account or any exception gives false. The helper
	 * is closed in finally on every path.
	 */
	private static boolean markReadViaEwsWithKey(Context context, String accountId,
			String messageId, String changeKey) {
		MailHelper mailHelper = null;		
		try {
			mailHelper = openMailHelper(context, accountId);
			if (mailHelper == null) return false;

			mailHelper.open(context, 3, false, new MailHelper.MailHelperProperties());
			EwsDriver ewsDriver = mailHelper.getEwsDriver();

			if (ewsDriver.isReachable()) {
				return ewsDriver.markAsRead(messageId, changeKey);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (mailHelper != null) {
				try {
					mailHelper.close(false);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return false;
	}

    /*
        Move to Archive Folder
     */
    public static boolean moveToArchive(Context context, String notificationInfoId) {
        // Reads the message id and its folder from the notification row, and archiveFolderName
        // from the account row, then delegates to moveMessage. A missing notification or account
        // row returns false before any connection is made.
        ContentResolver resolver = context.getContentResolver();
        
        Cursor notificationCursor = null;
        Cursor accountCursor = null;
        
        String messageId = "";
        String accountId = null;
        String archiveFolder = "";

        String folderName = "";
        
        try {
			notificationCursor = resolver.query(MailProvider.notificationUri, null,
			        "_id=?", new String[] {notificationInfoId}, null);
			if (notificationCursor == null || notificationCursor.getCount() == 0) {
			    Log.w(logTag, "Notification event no longer exists");
			    return false;
			}

			notificationCursor.moveToFirst();
			accountId = notificationCursor.getString(notificationCursor.getColumnIndex("accountId"));
			messageId = notificationCursor.getString(notificationCursor.getColumnIndex("msgId"));
			folderName  = notificationCursor.getString(notificationCursor.getColumnIndex("folder"));

			accountCursor = resolver.query(MailProvider.accountUri, null,
			        "_id=?", new String[] {accountId}, null);
			if (accountCursor == null || accountCursor.getCount() == 0) {
			    Logger.warn(logTag, "Account no longer exists");
			    return false;
			}

			accountCursor.moveToFirst();
			archiveFolder = accountCursor.getString(accountCursor.getColumnIndex("archiveFolderName"));
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		    archiveFolder = "";
		}
		finally {
			if (notificationCursor != null) {
				notificationCursor.close();
			}
			if (accountCursor != null) {
				accountCursor.close();
			}
		}

        new Flags().add(Flags.Flag.SEEN);

        return moveMessage(context, accountId, folderName, archiveFolder, messageId);
	}
    	
	/**
	 * Moves one message by appending a copy to the archive folder and deleting the original; the
	 * result turns true once the copy is appended. Both folders are opened read-write, and the
	 * message is found by Message-ID among the newest messages only. The copy gets the SEEN flag
	 * when "move_mark_read" is on, which is its default. After the append, the original is copied
	 * into the folder marked \Trash, if one exists. The first trash message with that Message-ID
	 * is then deleted there, and finally the original is flagged deleted and its folder expunged.
	 */
	public static boolean moveMessage(Context context, String accountId, String currentFolderName, String archiveFolderName, String messageId) {
		MailHelper mailHelper = null;
		Folder folder = null;
		Folder archiveFolder = null;
		Folder trashFolder = null;
		boolean retValue = false;
		
		try {
			mailHelper = openMailHelper(context, accountId);
			if (mailHelper == null) return false;

			folder = mailHelper.getFolder(currentFolderName);
			if (folder == null) return false;

			// Mode 2 is Folder.READ_WRITE. The source folder must be writable for the DELETED flag
			// and the expunge at the end.
			folder.open(2);
			archiveFolder = mailHelper.getFolder(archiveFolderName);
			if (archiveFolder == null) return false;

			archiveFolder.open(2);

			Message message = null;
			int msgCount = folder.getMessageCount();
			// The window runs from msgCount-32 through msgCount inclusive, so at most 33 messages
			// are checked. With 100 messages the scan covers 68 to 100; with 20 it covers 1 to 20.
			// A match older than the window is not found, and the method returns false.
			int start = msgCount > 32 ? msgCount - 32 : 1;
			Message []messages = folder.getMessages(start, msgCount); 
			// Scanning from the end checks the newest message first, so when several messages
			// share a Message-ID, the newest one is moved.
			for (int index = messages.length - 1; index >= 0; index--) {
				if (messages[index] instanceof MimeMessage) {
					MimeMessage msg = (MimeMessage) messages[index];
					String id = msg.getMessageID();
					if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
						// saveChanges makes JavaMail recompute the copy's headers, including a
						// newly generated Message-ID, before the copy is appended.
						MimeMessage newEmailMsg = new MimeMessage(msg);
						newEmailMsg.saveChanges();
						Flags flags = new Flags();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						boolean markRead = prefs.getBoolean("move_mark_read", true);
						if (markRead) {
							flags.add(Flags.Flag.SEEN);
							newEmailMsg.setFlags(flags, true);
						}
						archiveFolder.appendMessages(new Message[] {newEmailMsg});
						message = msg;
						break;
					}
				}
			}

			// No match inside the window means nothing was appended, so false is returned before
			// the trash step.
			if (message == null) return false;

			// The copy is in the archive folder; failures while cleaning up still count as moved
			retValue = true;

			try {
				// list("*") returns every folder in the store at any depth for findTrashFolder to
				// inspect. A failure here is logged and only skips the trash step.
				trashFolder = findTrashFolder(mailHelper.getStore().getDefaultFolder().list("*"));
			}
			catch(Exception ex) {
				Logger.error(logTag, "Opening folder list in move: " + ex.getMessage());
			}

			if (trashFolder != null) {
				trashFolder.open(2);
				// The copy made here keeps the original's Message-ID, which is what the trash
				// search below compares against.
				folder.copyMessages(new Message[] {message}, trashFolder);
				int trashCount = trashFolder.getMessageCount();
				// Only the newest trash messages are searched. With 25 messages the range is 15 to
				// 25; with 10 or fewer, trashStart is not positive and every trash message is
				// read.
				int trashStart = trashCount - 10;
				Message[] trashMessages;
				if (trashStart > 0) {
					trashMessages = trashFolder.getMessages(trashStart, trashCount);
				}
				else {
					trashMessages = trashFolder.getMessages();
				}
				for (int index = trashMessages.length - 1; index >= 0; index--) {
					Message trashMessage = trashMessages[index];
					String id = ((MimeMessage) trashMessage).getMessageID();
					if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
						trashMessage.setFlag(Flags.Flag.DELETED, true);
						trashFolder.expunge();
						break;
					}
				}
				trashFolder.close(true);
			}
			message.setFlag(Flags.Flag.DELETED, true);
			folder.expunge();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The folders are closed without expunging, because the deletions were already
			// expunged above.
			try {
				if (folder != null) {
					folder.close(false);
				}
				if (archiveFolder != null) {
					archiveFolder.close(false);
				}
				if (trashFolder != null) {
					trashFolder.close(false);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			
			if (mailHelper != null) {
				try {
					mailHelper.close(false);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return retValue;
	}
    	
	/**
	 * Deletes the notification's message from the mail server for email rows (type 0) via
	 * deleteFromServer. SMS rows (type 1) and any other type are only logged and return false.
	 */
	public static boolean deleteMessage(Context context, String notificationInfoId) {
        ContentResolver resolver = context.getContentResolver();
        
        Cursor notificationCursor = null;
        
        int type = 0;
        String messageId = "";
        String accountId = null;
        
        String folderName = "";
        
        try {
			notificationCursor = resolver.query(MailProvider.notificationUri, null,
			        "_id=?", new String[] {notificationInfoId}, null);
			if (notificationCursor == null || notificationCursor.getCount() == 0) {
			    Log.w(logTag, "Notification event no longer exists");
			    return false;
			}

			notificationCursor.moveToFirst();
			type = notificationCursor.getInt(notificationCursor.getColumnIndex("type"));
			accountId = notificationCursor.getString(notificationCursor.getColumnIndex("accountId"));
			messageId = notificationCursor.getString(notificationCursor.getColumnIndex("msgId"));
			folderName  = notificationCursor.getString(notificationCursor.getColumnIndex("folder"));
		}
		catch(Exception ex) {
		    ex.printStackTrace();
		}
		finally {
			if (notificationCursor != null) {
				notificationCursor.close();
			}
		}
		
		boolean retValue = false;
		if (type == 0) {
		    Logger.info(logTag, "Attempting to delete the message");
		    retValue = deleteFromServer(context, accountId, folderName, messageId);
		}
		else if (type == 1){
            Logger.info(logTag, "Delete message not supported for SMS");
		}
		else {
		    Logger.info(logTag, "Delete message not supported");
		}
		return retValue;
	}
	
	/**
	 * Gives haptic feedback after an accessory send when "accessory_vibrate_on_send" is on, which
	 * is its default. The outcome picks a vibration-pattern row id from preferences: "2" for
	 * success and "4" for failure by default. That row's pattern and repeat index go to
	 * vibratePattern. A missing row means no vibration. Query failures are not caught here; only
	 * the cursor is closed.
	 */
	public static void vibrateOnSend(Context context, boolean ok) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    	boolean vibrate = prefs.getBoolean("accessory_vibrate_on_send", true);
    	if (vibrate) {
    		Cursor cursor = null;
    		
    		try {
    			String id;
    			String pattern;
    			
    			if (ok) {
    				id = prefs.getString("accessory_send_success", "2");    				
    			}
    			else {
    				id = prefs.getString("accessory_send_failure", "4");
    			}
    			
    	        cursor = context.getContentResolver().query(MailProvider.vibrateUri, null,
    	                 "_id=?", new String[] { id }, null);
    	        
    	        if (cursor != null && cursor.moveToFirst()) {
		        	pattern = cursor.getString(cursor.getColumnIndex("pattern"));
		        	int repeat = cursor.getInt(cursor.getColumnIndex("repeat_index"));
		        	AppHelper.vibratePattern(context, pattern, repeat);
    	        }
    	    }
    	    finally {
    	    	if (cursor != null) {
    	    		cursor.close();
    	    	}
    	    }
    	}
	}
	
	/**
	 * Runs the configured notice action from "notice_action", which defaults to 2. Value 1 always
	 * opens the app's launcher screen. Value 2 opens the notification through processNotification
	 * when notifyStyle is 0 or 1, and the launcher screen otherwise. Any other value does nothing.
	 */
	public static void notifyByAction(Context context, int notificationInfoId, int notifyStyle) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int noticeAction = prefs.getInt("notice_action", 2);
        switch(noticeAction) {
	        case 1:
	        	openLaunchApp(context);
	        	break;
	        case 2:
	        	if (notifyStyle != 0 && notifyStyle != 1) {
	            	openLaunchApp(context);
	        	}
	        	else {
	        		showNotificationById(context, notificationInfoId);
	        	}
	        	break;
	        default:
	        	break;
        }
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be a service or receiver
	 * rather than an activity.
	 */
	private static void openLaunchApp(Context context) {
	    Intent intent = context.getPackageManager().getLaunchIntentForPackage(AppConstants.PACKAGE_NAME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    context.startActivity(intent);
	}

	private static void showNotificationById(Context context, int notificationInfoId) {
	    processNotification(context, Integer.toString(notificationInfoId));
	}

    /**
     * Opens whatever should show the notification's content. For email rows, the account row's
     * clientPackageName goes to launchEmailClient. For other rows, the "sms_package_name"
     * preference names an app to launch; without one, the messaging app is opened. A missing
     * notification or account row just returns. On the email path both ids must be numeric, since
     * Integer.parseInt throws there and nothing in that block catches it.
     */
    public static void processNotification(Context context, String notificationInfoId) {
        ContentResolver resolver = context.getContentResolver();

        Cursor notificationCursor = null;

        int type = 0;

        String accountId = "1";

        try {
            notificationCursor = resolver.query(MailProvider.notificationUri, null,
                    "_id=?", new String[] {notificationInfoId}, null);
            if (notificationCursor == null || notificationCursor.getCount() == 0) {
                Log.w(logTag, "Notification event no longer exists");
                return;
            }

            notificationCursor.moveToFirst();
            type = notificationCursor.getInt(notificationCursor.getColumnIndex("type"));
            accountId = notificationCursor.getString(notificationCursor.getColumnIndex("accountId"));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (notificationCursor != null) {
                notificationCursor.close();
            }
        }

        if (type == 0) {
            Cursor accountCursor = null;

            try {
                accountCursor = resolver.query(MailProvider.accountUri, null,
                        "_id=?", new String[] {accountId}, null);
                if (accountCursor == null || accountCursor.getCount() == 0) {
                    Log.w(logTag, "Account does not exist");
                    return;
                }

                accountCursor.moveToFirst();
                // The stored value may be a package name or one of the strings "generic", "None"
                // or "Email Viewer", or empty; buildEmailIntent handles each of these.
                String emailClientPackage = accountCursor.getString(accountCursor.getColumnIndex("clientPackageName"));
                launchEmailClient(context, Integer.parseInt(accountId), emailClientPackage, Integer.parseInt(notificationInfoId));
            }
            finally {
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String emailClientPackage = prefs.getString("sms_package_name", "");
            try {
                if (!TextUtils.isEmpty(emailClientPackage)) {
                    startEmailApp(context, emailClientPackage);
                }
                else {
                    openSmsApp(context);
                }
            }
            catch(Exception ex) {
                Logger.info(logTag, "cannot launch email client: " + emailClientPackage);
            }
        }
    }

    /**
     * Viewing a bare "sms:" URI, which names no recipient, lets the system pick the messaging app
     * to handle the intent.
     */
    private static void openSmsApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Copies every trigger row for alertId into its own ContentValues, in cursor order. A null
     * cursor gives an empty list. An exception partway through is printed, and the rows copied so
     * far are returned.
     */
    public static List<ContentValues> getAlertValues(Context context, String alertId) {
        ContentResolver resolver = context.getContentResolver();
        List<ContentValues> values = new ArrayList<ContentValues>();
        
        Cursor triggersCursor = null;
        
        try {
            triggersCursor = resolver.query(MailProvider.triggerUri, null,
            		"alert_id=?", new String[] {alertId}, null);
			if (triggersCursor == null) return values;
			
            while (triggersCursor.moveToNext()) {
            	ContentValues cv = new ContentValues();
            	DatabaseUtils.cursorRowToContentValues(triggersCursor, cv);
            	values.add(cv);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (triggersCursor != null) {
                triggersCursor.close();
            }
        }
        return values;
    }
    
    /**
     * Performs the same copy as getAlertValues but from the schedule table. The filter column
     * there is also alert_id, so queryId is matched against that column.
     */
    public static List<ContentValues> getQueryValues(Context context, String queryId) {
        ContentResolver resolver = context.getContentResolver();
        List<ContentValues> values = new ArrayList<ContentValues>();
        
        Cursor scheduleCursor = null;
        
        try {
            scheduleCursor = resolver.query(MailProvider.scheduleUri, null,
            		"alert_id=?", new String[] {queryId}, null);
			if (scheduleCursor == null) return values;
			
            while (scheduleCursor.moveToNext()) {
            	ContentValues cv = new ContentValues();
            	DatabaseUtils.cursorRowToContentValues(scheduleCursor, cv);
            	values.add(cv);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (scheduleCursor != null) {
            	scheduleCursor.close();
            }
        }
        return values;
    }
	
    /**
     * Sends text as SMS and does nothing for empty text. The 160 test counts bytes in the
     * platform's UTF-8 default, not characters, so 100 accented letters (200 bytes) take the
     * multipart path. divideMessage splits the text, and the parts are cut to
     * "ets_max_message_parts" (default 6): a text that divides into 9 parts sends only the first
     * 6. Sent and delivery intents are null, so no result is reported back.
     */
    public static void sendSms(Context context, String dest, String text) {
    	if (TextUtils.isEmpty(text)) return;

    	SmsManager smsManager = SmsManager.getDefault();
    	
	    if (text.getBytes().length > 160) {
	    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	int maxMessageParts = prefs.getInt("ets_max_message_parts", 6);
	        
	        ArrayList<String> parts = smsManager.divideMessage(text);
	
	    	// copy refers to the same list as parts, so clearing the sublist trims parts in place.
	    	ArrayList<String> copy = parts;
	    	if (copy.size() > maxMessageParts) {
	    		copy.subList(maxMessageParts, copy.size()).clear();
	    	}
	        smsManager.sendMultipartTextMessage(dest, null, copy, null, null);
	    }
	    else {
	        smsManager.sendTextMessage(dest, null, text, null, null);
	    }
    }
    
    /**
     * When "wakeup_screen" is on, turns the screen on by acquiring and at once releasing a bright
     * wake lock with ACQUIRE_CAUSES_WAKEUP. ON_AFTER_RELEASE keeps the screen lit for the normal
     * timeout after the release instead of going dark at once. With "remove_screen_lock" also on,
     * the keyguard is disabled through a KeyguardLock created here.
     */
    public static void wakeScreen(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean wakeScreen = prefs.getBoolean("wakeup_screen", false);    	
    	if (wakeScreen) {
            Logger.info(logTag, "Wakeup screen on");
    		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		PowerManager.WakeLock myWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
    				PowerManager.ACQUIRE_CAUSES_WAKEUP |
    				PowerManager.ON_AFTER_RELEASE,
    				"wakeupScreen");
    		myWakeLock.acquire();
    		myWakeLock.release();
    		
    		boolean removeScreenLock = prefs.getBoolean("remove_screen_lock", false);
    		if (removeScreenLock) {
                Logger.info(logTag, "removing screen lock");
    			KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    			KeyguardManager.KeyguardLock lock = keyGuardManager.newKeyguardLock("keyguard");
    			lock.disableKeyguard();
    		}
    	}
    }
    
    /**
     * Inserts one history row stamped with the current time, unless the "icognito" preference
     * (spelled that way) is on. The alertId argument goes into the "type" column and exceptionId
     * into "overrode_silent"; the reply senders pass 128 and 0. A null insert result is only
     * logged, and the caller gets no signal of it.
     */
    public static void logAlertHistory(Context context, String profileName, String alertName, String sender,
            String subject, int alertId, int exceptionId, int noticeId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean icognito = prefs.getBoolean("icognito", false);
    	
    	if (icognito) {
            Logger.info(logTag, "incognito -- history not logged");
    		return;
    	}
    	
        ContentValues cv = new ContentValues();
        cv.put("date", System.currentTimeMillis());
        cv.put("profile", profileName);
        cv.put("alert_name", alertName);
        cv.put("sender", sender);
        cv.put("subject", subject);
        cv.put("type", alertId);
        cv.put("overrode_silent", exceptionId);
        cv.put("notification_id", noticeId);
        Uri returnUri = context.getContentResolver().insert(MailProvider.historyUri, cv);
        if (returnUri == null) {
            Logger.info(logTag, "insert failed: " + cv.toString());
        }
    }

    /**
     * Returns the client list for pickers: the app's own package is left out of the real apps, and
     * the "None" and "Email Viewer" entries are added at the top.
     */
    public static List<ResolveInfo> getEmailClients(Context context) {
    	return queryEmailClients(context, true);
    }
    
    /**
     * Builds the list of apps that can act as a mail client, one entry per package. First come
     * activities that accept message/rfc822 content, then launcher activities of packages not yet
     * listed. With skipGeneric, the app's own package is marked seen up front, so it is not listed
     * as a client. Its launcher entry is reused as the "Email Viewer" entry, and a synthetic
     * "None" entry goes before it. The result order is None, Email Viewer, rfc822 handlers, then
     * other apps. buildEmailIntent and getAppLabel recognise these two strings in packageName.
     */
    public static List<ResolveInfo> queryEmailClients(Context context, boolean skipGeneric) {
    	List<ResolveInfo> emailClients = new ArrayList<ResolveInfo>();
    	
        final Intent intent = new Intent();
        intent.setType("message/rfc822");
        
        final Hashtable<String, Integer> seenPackages = new Hashtable<String, Integer>();
        if (skipGeneric) {
        	seenPackages.put(AppConstants.PACKAGE_NAME, 1);
        }
        
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        if (resInfos != null) {
        	for (ResolveInfo resInfo : resInfos) {
        		// An app with several rfc822 activities appears once, with the first activity the
        		// query returned.
        		if (!seenPackages.containsKey(resInfo.activityInfo.packageName)) {
        			seenPackages.put(resInfo.activityInfo.packageName, 1);
            		emailClients.add(resInfo);        		
        		}
        	}
        }

        ResolveInfo ownAppEntry = null;
        
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resInfos = packageManager.queryIntentActivities(launcherIntent, 0);
        if(resInfos != null) {
            for (ResolveInfo resInfo: resInfos) {
            	if (!seenPackages.containsKey(resInfo.activityInfo.applicationInfo.packageName)) {
            		seenPackages.put(resInfo.activityInfo.packageName, 1);
            		emailClients.add(resInfo);        		
            	}
            	else {
            		// Only packages already seen reach this branch, so the app's own launcher
            		// entry is captured here when skipGeneric pre-seeded its name.
            		if (resInfo.activityInfo.packageName.contains(AppConstants.PACKAGE_NAME)) {
            			ownAppEntry = resInfo;
            		}
            	}
            }
        }
        if (skipGeneric) {
        	if (ownAppEntry == null) {
        		ownAppEntry = new ResolveInfo();
        		ownAppEntry.activityInfo = new ActivityInfo();
        	}
        	// The entry's packageName is overwritten with the sentinel string, which is how later
        	// code tells this entry apart from installed packages.
        	ownAppEntry.activityInfo.packageName = "Email Viewer";
        	emailClients.add(0, ownAppEntry);

        	ResolveInfo noneEntry = new ResolveInfo();
    		noneEntry.activityInfo = new ActivityInfo();
    		noneEntry.activityInfo.packageName = "None";
    		emailClients.add(0, noneEntry);
        }
        	
        return emailClients;
    }

    /**
     * Lists launcher apps for choosing an SMS client, one entry per package, leaving out the app
     * itself. Packages whose name contains "mms" or "sms", ignoring case, come first, and every
     * other launcher app follows in query order. A failing package query returns an empty list.
     */
    public static List<ResolveInfo> querySmsApps(Context context) {
    	List<ResolveInfo> smsClients = new ArrayList<ResolveInfo>();
    	
        PackageManager packageManager = context.getPackageManager();
        
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resInfos;
        try {
        	resInfos = packageManager.queryIntentActivities(launcherIntent, 0);
        } catch (Exception ex) {
        	Logger.error(logTag, "Android framework died retrieving SMS apps"); 
        	return new ArrayList<ResolveInfo>();
        }
        
        Hashtable<String, Integer> seenPackages = new Hashtable<String, Integer>();
        seenPackages.put(AppConstants.PACKAGE_NAME, 1);
        if (resInfos != null) {
        	for (ResolveInfo resInfo : resInfos) {
        		String packageName = resInfo.activityInfo.packageName;
        		if (!TextUtils.isEmpty(packageName) &&
        				(packageName.toLowerCase(Locale.getDefault()).contains("mms") ||
        				packageName.toLowerCase(Locale.getDefault()).contains("sms"))) {
	        		if (!seenPackages.containsKey(resInfo.activityInfo.packageName)) {
	        			seenPackages.put(resInfo.activityInfo.packageName, 1);
	        			smsClients.add(resInfo);        		
	        		}
        		}
        	}
        }

        if (resInfos != null) {
            for (ResolveInfo resInfo: resInfos) {
            	if (!seenPackages.containsKey(resInfo.activityInfo.applicationInfo.packageName)) {
            		seenPackages.put(resInfo.activityInfo.packageName, 1);
            		smsClients.add(resInfo);
            	}
            }
        }
        	
        return smsClients;
    }
    
    /**
     * Compares two phone numbers by their digits only. number2 loses one leading 0 or 1, such as a
     * trunk or country prefix, and the rest must appear inside number1. For "+1 (555) 123-4567"
     * against "15551234567", number1 becomes "15551234567" and number2 becomes "5551234567", which
     * is contained, so the result is true. The test is not symmetric: swapping the arguments can
     * change the result. Empty input on either side gives false.
     */
    public static boolean phoneNumbersMatch(String number1, String number2) {
    	boolean retValue = (TextUtils.isEmpty(number1) || TextUtils.isEmpty(number2)) ? false : true;
    	if (retValue) {
        	number1 = number1.replaceAll("[^0-9]", "");
        	number2 = number2.replaceAll("[^0-9]", "");
        	String number = (number2.startsWith("0") || number2.startsWith("1")) ? number2.substring(1, number2.length()) : number2;
    		retValue = number1.contains(number);
    	}
    	return retValue;
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only case mapped to false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shows the dialog before returning it. The OK listener is empty because AlertDialog buttons
     * dismiss the dialog on click anyway.
     */
    public static AlertDialog createInfoDialog(Activity activity, String title, String message) {
        AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setTitle(title);
        d.setMessage(message);
        d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), 
            new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {}});
        d.show();
        return d;
    }

    /**
     * Returns the display label for a package from the client lists. The "Email Viewer" sentinel
     * maps to a localized string, because no installed package has that name. An uninstalled
     * package gives null, as does a null context, and a null packageName throws.
     */
    public static String getAppLabel(Context context, String packageName) {
        if (context == null) return null;
        
    	if (packageName.equals("Email Viewer")) {
    		return context.getString(R.string.email_viewer);
    	}
    	
        ApplicationInfo appInfo = null;
        final PackageManager pm = context.getPackageManager();
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ex) {
            appInfo = null;
        }
        return (String)(appInfo != null ? pm.getApplicationLabel(appInfo) : null);
    }    
	
	public static void launchEmailClient(Context context, int accountId, String emailClientPackage, int notificationInfoId) {
		launchEmailClientWithOptions(context, accountId, emailClientPackage, notificationInfoId, false);
	}
	
	/**
	 * Starts the intent chosen by buildEmailIntent. If that start fails, for example because no
	 * activity matches, the in-app ClientActivity chooser is started with the account id,
	 * notification id and remember flag, so a client can be picked. A failure in this second start
	 * is not caught.
	 */
	public static void launchEmailClientWithOptions(Context context, int accountId, String emailClientPackage, int notificationInfoId, boolean remember) {
		Intent intent = buildEmailIntent(context, accountId, emailClientPackage, notificationInfoId, remember);
        try {
            context.startActivity(intent);
        }
        catch (Exception ex) {
        	Logger.info("Intent failed trying generic: ", intent.toString());

        	// One last try
			final Intent chooser = new Intent();
            chooser.putExtra("account_id", accountId);
            chooser.putExtra("notification_info_id", notificationInfoId);
            chooser.putExtra("remember_secondary", remember);
            chooser.setComponent(new ComponentName(context, ClientActivity.class));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);    

            Logger.error(logTag, "Cannot launch email app: " + ex.getMessage());
            ex.printStackTrace();
        }
	}
	
	/**
	 * Starts the client for a package without any notification data. A failing start, including
	 * one with a null intent, is logged and swallowed.
	 */
	public static void startEmailApp(Context context, String emailClientPackage) {
        try {
            context.startActivity(buildClientIntent(context, emailClientPackage));
        }
        catch (Exception ex) {
			Logger.error(logTag, "Cannot launch email app: " + ex.getMessage());
            ex.printStackTrace();
        }		
	}
	
	/**
	 * Maps a client package to an intent. "generic" gives a plain ACTION_SEND, and any other name
	 * gives that package's launch intent, which may be null. An empty name, or "None" in any
	 * letter case, gives the ClientActivity chooser with extra type 1.
	 */
	private static Intent buildClientIntent(Context context, String emailClientPackage) {
		Intent intent = null;
		
		if (!TextUtils.isEmpty(emailClientPackage) && !emailClientPackage.equalsIgnoreCase("None")) {
			if (emailClientPackage.equals("generic")) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
			}
			else {
				final PackageManager manager = context.getPackageManager();
				intent = manager.getLaunchIntentForPackage(emailClientPackage);
			}
		}
		else {
			final Intent chooser = new Intent();
            chooser.putExtra("type", 1);
        	chooser.setComponent(new ComponentName(context, ClientActivity.class));
        	intent = chooser;
        }
		return intent;
	}

	/**
	 * Maps the stored client choice to the intent that shows a notification. "Email Viewer" opens
	 * the in-app viewer with remember_secondary forced to false, and "generic" opens a plain
	 * ACTION_SEND. Any other name uses its launch intent, then fallbackIntentForDevice, then
	 * ACTION_SEND when both are missing. An empty name or "None" gives the ClientActivity chooser
	 * carrying the ids and the remember flag. "None" is compared case-sensitively here, unlike in
	 * buildClientIntent, so "none" is treated as a package name.
	 */
	public static Intent buildEmailIntent(Context context, int accountId, String emailClientPackage,
                                          int notificationInfoId, boolean remember) {
		Intent intent = null;
		
		if (!TextUtils.isEmpty(emailClientPackage) && !emailClientPackage.equals("None")) {
			if (emailClientPackage.equals("Email Viewer")) {
    	    	Logger.debug(logTag, "Email app: [package name generic]");
				intent = new Intent(context, EmailViewerActivity.class);
				intent.putExtra("account_id", accountId);
				intent.putExtra("notification_info_id", notificationInfoId);
				intent.putExtra("remember_secondary", false);
			}
			else if (emailClientPackage.equals("generic")) {
    	    	Logger.debug(logTag, "Email app: The App Email Viewer");
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    	Logger.debug(logTag, "Email app: generic chooser");
			}
			else {
				final PackageManager manager = context.getPackageManager();
				intent = manager.getLaunchIntentForPackage(emailClientPackage);
				if (intent == null) {
					// Defective device: no launch intent registered for the package
					Logger.warn(logTag, "Defective Device: no intent registered for package: " +
                            emailClientPackage);

					intent = fallbackIntentForDevice(emailClientPackage);
					if (intent != null) {
						Logger.warn(logTag, "Found in defective device DB: " + emailClientPackage);
					}
					else {
						Logger.warn(logTag, "No entry in defective device DB, contact support to add: " + emailClientPackage);
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
					}
				}
				else {
					Logger.info(logTag, "Email app launch intent found: package = " + emailClientPackage);							
				}
			}
		}
		else {
			if (TextUtils.isEmpty(emailClientPackage)) {
	    	    Logger.debug(logTag, "Email app: [package name empty]");
	    	}
			else {
				Logger.debug(logTag, "Email app: client package name set to none");				
			}
			intent = new Intent();
		    intent.putExtra("account_id", accountId);
		    intent.putExtra("notification_info_id", notificationInfoId);
		    intent.putExtra("remember_secondary", remember);
		    intent.setComponent(new ComponentName(context, ClientActivity.class));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Logger.debug(logTag, "Email app: chooser");
		}
        return intent;
	}
	
	/**
	 * Maps a package name that has no launch intent to a hard-coded ACTION_MAIN component. It
	 * tests lowercased substrings in the order below and takes the first match. A null name
	 * returns null, and a name matching no test returns null, so buildEmailIntent falls back to
	 * ACTION_SEND.
	 */
	private static Intent fallbackIntentForDevice(String packageName) {
		Logger.debug(logTag, "finding launch intent on broken device: " + packageName);
		if (packageName == null) return null;
		
		Intent intent = new Intent();
		if (packageName.toLowerCase(Locale.getDefault()).contains("")) {             
			intent.setAction(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(
					"com.yahoo.mobile.client.android.mail", 
					"com.yahoo.mobile.client.android.mail.activity.MainActivity"));
		}
		else if (packageName.toLowerCase(Locale.getDefault()).contains("google")) {             
			intent.setAction(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(
					"com.google.android.gm", 
					"com.google.android.gm.ConversationListActivityGmail"));
		}
		else if (packageName.toLowerCase(Locale.getDefault()).contains("")) {             
			intent.setAction(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(
					"", 
					"com.fsck.k9.activity.Accounts"));
		}
		else if (packageName.toLowerCase(Locale.getDefault()).contains("moto")) {             
			intent.setAction(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(
					"com.motorola.motoemail", 
					"com.motorola.motoemail.Mailbox"));
		}
		else {
			intent = null;
		}
		return intent;
	}
	
    /**
     * Formats a stream volume as a whole percentage of the stream maximum, or as the localized
     * default word for -1. The fraction is printed with Double.toString and cut at the decimal
     * point, so it truncates: vol 5 of max 7 is 71.428… and shows "71%", while 7 of 7 prints
     * "100.0" and shows "100%". The stream maximum must be positive, because with zero the printed
     * value has no '.' and substring throws.
     */
    public static String getVolumePercent(Context context, int streamType, int vol) {
    	if (vol == -1) return context.getString(R.string.default_word);
    	
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	
    	double doubleVol = vol;
    	int streamMaxVol = audioManager.getStreamMaxVolume(streamType);
    	double doubleMaxVol = streamMaxVol;
    	
    	String volPercent = Double.toString(doubleVol/doubleMaxVol * 100);
    	volPercent = volPercent.substring(0, volPercent.indexOf(".")) + "%"; 
		return volPercent;
    }

	/**
	 * Decides whether a popup may be shown. defaultTo returns defaultToValue at once; otherwise
	 * disabled notifications or a blocked foreground app give false. Then the
	 * "show_popup_nofications" preference decides, except in lite builds while it is off. There, a
	 * two-hour window on elapsedRealtime, measured from "show_popup_nofications_time", applies;
	 * once the window has passed, the preference is switched on and true returned. For example, a
	 * stored 1,000,000 ms and a clock at 8,300,000 ms differ by 7,300,000, which is above
	 * 7,200,000, so popups resume; inside the window the result is false.
	 */
	public static boolean shouldShowPopup(Context context, boolean defaultTo, boolean defaultToValue) {
        if (defaultTo) return defaultToValue;
        
        boolean retValue = true;
        
		if (!canPostNotifications(context)) {
	    	Logger.debug(logTag, "** Warning **: Cannot show popup, disabled in the app [Settings -> Sound & Notifications -> App Notifications -> The app -> Disabled ON");
	    	return false;
	    }
	    
        if (isPopupBlocked(context)) {
            Logger.info(logTag, "** Warning **: Cannot show popup, user has blocked popups for the current foreground app");
            return false;        
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showPopupNotices = prefs.getBoolean("show_popup_nofications", false);
        if (!showPopupNotices && AppConstants.liteVersion) {
            // A missing time defaults to 0, so the two-hour window (7,200,000 ms) is counted from
            // boot and opens once the device has been up that long.
            long lastPopupTime = prefs.getLong("show_popup_nofications_time", 0);
            long currTime = SystemClock.elapsedRealtime();
            // elapsedRealtime restarts at boot, so a stored time ahead of the clock means a
            // reboot. In that case the stored time is zeroed, the preference is switched on, and
            // retValue keeps its initial true.
            if ((lastPopupTime) > currTime) {
                Logger.debug(logTag, "Show popup: device rebooted");
                prefs.edit().putLong("show_popup_nofications_time", 0).apply();
                prefs.edit().putBoolean("show_popup_nofications", true).apply();
            }
            else {
                if (currTime - lastPopupTime > 7200000L) {
                    Logger.debug(logTag, "Show popup: lite version window expired");
                    prefs.edit().putBoolean("show_popup_nofications", true).apply();
                }
                else {
                    Logger.debug(logTag, "Show popup: not showing lite version within window");
                    retValue = false;                    
                }
            }
        }
        else {
            retValue = showPopupNotices;
        }
        
	    return retValue;
	}

    /**
     * Returns true when the foreground app's package is in the "popup_blocker_list" set. A missing
     * or empty set returns false without querying the foreground app. Any exception from the
     * foreground lookup is printed and also gives false.
     */
    private static boolean isPopupBlocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);        
        Set<String> blockedPackages = prefs.getStringSet("popup_blocker_list", null);
        if (blockedPackages != null) {
            try {
                if (blockedPackages.size() > 0) {
	                com.rvalerio.fgchecker.AppChecker appsChecker = new com.rvalerio.fgchecker.AppChecker();
	                String foreGroundAppName = appsChecker.getForegroundApp(context);
	                return blockedPackages.contains(foreGroundAppName);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return false;
    }

	/**
	 * As in the other should* checks, defaultTo bypasses the preference; otherwise
	 * "show_system_tray_notifications" decides and defaults to true.
	 */
	public static boolean shouldShowSystemTray(Context context, boolean defaultTo, boolean defaultToValue) {
		if (defaultTo) return defaultToValue;
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean showSystemTray = prefs.getBoolean("show_system_tray_notifications", true);
	    return showSystemTray;
	}	

	/**
	 * Follows the same pattern as shouldShowSystemTray, but "show_accessory" defaults to false, so
	 * accessory output stays off until enabled.
	 */
	public static boolean shouldShowAccessory(Context context, boolean defaultTo, boolean defaultToValue) {
		if (defaultTo) return defaultToValue;
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean showAccessory = prefs.getBoolean("show_accessory", false);
	    return showAccessory;
	}	

	/**
	 * Shows the popup for one notification. When shouldPopupNow allows it, PopupActivity is
	 * started with NEW_TASK, since the caller may not be an activity. Otherwise the same extras go
	 * out as an AppConstants.actionPopup broadcast, so no popup activity starts over the chooser
	 * or the reply screen.
	 */
	public static void showPopup(Context context, int notificationInfoId, String senderName, String recipient,
                                 String mailSubject, String body, int accountId, String emailClientPackage, int type) {
        final Intent intent = new Intent();
        intent.putExtras(buildPopupBundle(notificationInfoId, senderName, recipient, mailSubject, body,
                accountId, emailClientPackage, type));
        if (shouldPopupNow()) {
            intent.setComponent(new ComponentName(context, PopupActivity.class));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);    
        }
        else {
        	intent.setAction(AppConstants.actionPopup);
        	context.sendBroadcast(intent);
        }
	}
	
	/**
	 * Previews popup settings using the same bundle as showPopup, with -1 ids, no recipient, no
	 * client package and type 0, plus the PopupSettings parcel under "model". Only NEW_TASK is set
	 * here, not the clearing and reordering flags showPopup adds.
	 */
	public static void showPopupModel(Context context, PopupEditorFragment.PopupSettings popupSettings, String senderName, String mailSubject, String body) {
        final Intent intent = new Intent();
        Bundle bundle = buildPopupBundle(-1, senderName, null, mailSubject, body, -1, null, 0);
        bundle.putParcelable("model", popupSettings);
        intent.putExtras(bundle);
        if (shouldPopupNow()) {
            intent.setComponent(new ComponentName(context, PopupActivity.class));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);    
        }
        else {
        	intent.setAction(AppConstants.actionPopup);
        	context.sendBroadcast(intent);
        }
	}

	// NOTICE there are 8 params.
    private static Bundle buildPopupBundle(int notificationInfoId, String senderName, String recipient,
                                           String mailSubject, String body, int accountId,
                                           String emailClientPackage, int type) {
        // Null strings are stored as null extras. Callers that have no notification or account
        // pass -1 for those ids.
        Bundle bundle = new Bundle();
        bundle.putString("sender", senderName);
        bundle.putString("reply_to", recipient);
        bundle.putString("subject", mailSubject);
        bundle.putString("body", body);
        bundle.putString("email_client_package", emailClientPackage);
        bundle.putInt("account_id", accountId);
        bundle.putInt("notification_info_id", notificationInfoId);
        bundle.putInt("type", type);
        
        return bundle;
    }
	
    /**
     * Reads the static flags ClientActivity.isStarted and ReplyActivity.visible. Either one being
     * set gives false, and the callers then broadcast instead of starting the popup activity.
     */
    private static boolean shouldPopupNow() {
    	if (ClientActivity.isStarted) {
    		Logger.info(logTag, "shouldPopup: Not popping up client chooser activity active");
    		return false;
    	}
    	if (ReplyActivity.visible) {
    		Logger.info(logTag, "shouldPopup: Not popping up reply activity active");
    		return false;
    	}
    	
		return true;
    }
    
    /**
     * Sends the account-change action to MailAppServiceStarter only. Naming the component makes
     * the broadcast explicit, so no other receiver gets it. The sync, refresh, start, stop and
     * poll senders follow the same pattern with their own actions.
     */
    public static void sendAccountBroadcast(Context context) {
    	Intent intent = new Intent();
	    intent.setAction(AppConstants.actionAccountChange);
	    intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
	    context.sendBroadcast(intent);
    }

    public static void sendSyncBroadcast(Context context) {
    	Intent intent = new Intent();
	    intent.setAction(AppConstants.ACTION_SYNC);
	    intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
	    context.sendBroadcast(intent);
    }

    public static void sendRefreshBroadcast(Context context) {
    	Intent intent = new Intent();
	    intent.setAction(AppConstants.ACTION_REFRESH);
	    intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
	    context.sendBroadcast(intent);
    }
    
    /**
     * Plays a stored pattern. VibrateStore.parseIdList turns the pattern string into a long[] of
     * timings, which plays with repeatIndex: -1 plays once, and any other value is the index to
     * loop from. If parsing or playing throws, a single 300 ms vibration plays instead, so the
     * alert is still felt.
     */
    public static void vibratePattern(Context context, String pattern, int repeatIndex) {
    	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    	try {
	    	MailProvider.VibrateStore vibrateStore = null;
	    	v.vibrate(vibrateStore.parseIdList(pattern), repeatIndex);
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    		v.vibrate(300);
    	}
    }
    
    /**
     * Stops any ongoing vibration. If cancel throws, the catch plays a 300 ms vibration.
     */
    public static void cancelVibration(Context context) {
    	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    	try {
	    	v.cancel();
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    		v.vibrate(300);
    	}
    }
    
    /**
     * The timings come ready-made here, unlike in vibratePattern, and nothing is caught; a
     * repeatIndex of -1 plays the pattern once.
     */
    public static void vibrateWithPattern(Context context, long[] pattern, int repeatIndex) {
    	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(pattern, repeatIndex);
    }

    /**
     * Builds the component from the package and class names, which targets the same receiver as
     * the Context-and-class form used above.
     */
    public static void sendStartBroadcast(Context context) {
    	Intent intent = new Intent();
	    intent.setAction(AppConstants.actionStart);
	    intent.setComponent(new ComponentName(context.getPackageName(), MailAppServiceStarter.class.getName()));
	    context.sendBroadcast(intent);
    }

    public static void sendStopBroadcast(Context context) {
    	Intent intent = new Intent();
	    intent.setAction(AppConstants.ACTION_STOP);
	    intent.setComponent(new ComponentName(context.getPackageName(), MailAppServiceStarter.class.getName()));
	    context.sendBroadcast(intent);
    }

    public static void sendPollBroadcast(Context context) {
    	Intent intent = new Intent();
	    intent.setAction(AppConstants.ACTION_POLL);
	    intent.setComponent(new ComponentName(context.getPackageName(), MailAppServiceStarter.class.getName()));
	    context.sendBroadcast(intent);
    }

    /**
     * Tells whether quiet hours are in force right now. With "enable_do_not_disturb" off, the
     * answer is false at once. Otherwise the stored start and end hour and minute, each defaulting
     * to 0, and the day mask go to isWithinSchedule. The mask defaults to 127, all seven day bits,
     * so a schedule saved without days covers every day.
     */
    public static boolean isDoNotDisturbActive(SharedPreferences prefs) {
    	boolean retVal = false;
        boolean specifySchedule = prefs.getBoolean("enable_do_not_disturb", false);
        if (!specifySchedule) {
            Log.i(logTag, "Do not disturb: off, alerts okay");
            return retVal;
        }
        
        int startHour = prefs.getInt("do_not_disturb_start_hour", 0);
        int startMin = prefs.getInt("do_not_disturb_start_min", 0);
        int endHour = prefs.getInt("do_not_disturb_end_hour", 0);
        int endMin = prefs.getInt("do_not_disturb_end_min", 0);
        int scheduleDays = prefs.getInt("do_not_disturb_days", 127);

        retVal = AppHelper.isWithinSchedule(startHour, startMin, endHour, endMin, scheduleDays);
        if (retVal) {
            Logger.info(logTag, "Do not disturb: No alert processing");
        }
        else {
            Log.i(logTag, "Do not disturb: Alerts okay");
        }
    	return retVal;
    }
        
	/**
	 * Tests the current day and time against a schedule. The weekday must have its bit set in
	 * alertScheduleDays, and the times are then compared as seconds since midnight, with both ends
	 * inclusive. A start at or before the end is a same-day span; a start after the end is an
	 * overnight span running into the next day. The weekday test uses today's flag, so after
	 * midnight an overnight span is judged by the new day's bit. Minutes are the finest unit, so
	 * an equal start and end match during that one minute only.
	 */
	public static boolean isWithinSchedule(int startHour, int startMin, int endHour, int endMin, int alertScheduleDays) {
		boolean retValue = false;
		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		
		if (!AppHelper.hasFlag(alertScheduleDays, currentDay)) {
			Logger.debug(logTag, "[NO] Alert day does not match: Current Day: " + currentDay);
			return retValue;
		}
		
		Logger.debug(logTag, "Schedule: Alert Start Hour: " + startHour + ", StartMin: " + startMin +
				" - End Hour: " + endHour + ", End Min: " + endMin);
		
		// For example, 22:00 gives 79200 and 06:00 gives 21600; an end smaller than the start
		// marks an overnight span.
		int startTime = startHour * 3600 + startMin * 60;
		int endTime = endHour * 3600 + endMin * 60;
		
		Time now = new Time();
		now.setToNow();
		
		Logger.debug(logTag, "Schedule: Device Hour Now: " + now.hour + ", Min Now: " + now.minute);
		
		int currTime = now.hour * 3600 + now.minute * 60;
		if (startTime <= endTime) {
			// One day span
			Logger.debug(logTag, "Schedule: One Day Span [secs]: currTime: " + currTime +
					", startTime: " + startTime + ", endTime: " + endTime);

			// With 09:00 to 17:00 (32400 to 61200), 12:30 is 45000 and inside the span, while
			// 17:01 is 61260 and outside it.
			if (currTime < startTime || currTime > endTime)  {
				// Not time
				return retValue;
			}
		}
		else {
			// Span ends on the next day; times are in seconds
			int endNextDay = 86400 + endTime;
			Logger.debug(logTag, "Schedule: Two Day Span [secs]: currTime: " + currTime +
					", startTime: " + startTime + ", endTime: " + endNextDay);

			if (currTime < startTime || currTime > endNextDay)  {
				// For 22:00 to 06:00, the range is 79200 to 108000. At 23:00 (82800) the first
				// test already matches. At 02:00 (7200) the first test fails, and the shifted
				// 93600 is in range, so it matches. At 07:00 the shifted value 111600 exceeds
				// 108000, so the result is false.
				currTime += 86400;
				if (currTime < startTime || currTime > endNextDay)  {
					// Not time
					return retValue;
				}
			}		
		}				
		Logger.debug(logTag, "[OK] Current day and time match");
		retValue = true;
		return retValue;
	}
    
	/**
	 * Maps a Calendar weekday to its bit, from Monday at 0x01 through Saturday at 0x20, with
	 * Sunday last at 0x40. For example, flags 0x41 allow Monday and Sunday. A weekday value
	 * outside Calendar's seven gives false.
	 */
	private static boolean hasFlag(int flags, int weekDay) {
		boolean retValue = false;

		switch(weekDay) {
		case Calendar.SUNDAY:
			retValue = ((flags & 0x40) == 0x40) ? true : false;
			break;
		case Calendar.MONDAY:
			retValue = ((flags & 0x01) == 0x01) ? true : false;
			break;
		case Calendar.TUESDAY:
			retValue = ((flags & 0x02) == 0x02) ? true : false;
			break;
		case Calendar.WEDNESDAY:
			retValue = ((flags & 0x04) == 0x04) ? true : false;
			break;
		case Calendar.THURSDAY:
			retValue = ((flags & 0x08) == 0x08) ? true : false;
			break;
		case Calendar.FRIDAY:
			retValue = ((flags & 0x10) == 0x10) ? true : false;
			break;
		case Calendar.SATURDAY:
			retValue = ((flags & 0x20) == 0x20) ? true : false;
			break;
		}
		return retValue;
	}
	
    /**
     * Checks only that the wearable companion package is installed; it says nothing about a paired
     * or connected watch.
     */
    public static boolean isAvailable(Context context) {
        return isPackageInstalled(context, "com.google.android.wearable.app");
    }
	
	// Connects over SMTP and authenticates with the given access token
	private static SMTPTransport connectSmtpTransport(Session mailSession, String serverName, int serverPort, String userName, String accessToken) throws MessagingException {
		// Authenticates with an OAuth access token instead of a password. connect is called with a
		// null password, then an auth command is built from a format template filled with the user
		// name and token, Base64-encoded, and sent. issueCommand throws a MessagingException
		// unless the server answers 235, the SMTP reply for successful authentication, so a
		// rejected token reaches sendEmailInternal as an exception.
		SMTPTransport transport = new SMTPTransport(mailSession, null);
		transport.connect(serverName, serverPort, userName, null);

		final String oauth = String.format("", userName, accessToken);
		final byte []oauthBytes = BASE64EncoderStream.encode(oauth.getBytes());
		final String oauthStr = new String(oauthBytes);
		transport.issueCommand("" + oauthStr, 235);
		
		return transport;
	}


	/**
	 * Builds a fresh Session that requires STARTTLS and turns SASL off, so JavaMail's own SASL
	 * mechanisms are not used. Session.getInstance returns a new session on each call, unlike
	 * createSessionWithProps.
	 */
	private static Session createMailSession() {
		final Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");
		props.put("mail.smtp.sasl.enable", "false");
		final Session mailSession = Session.getInstance(props);
		return mailSession;
	}

	/**
	 * Configures SMTP for password login. The settings are written into the JVM-wide system
	 * properties, so they outlive the call and are visible to anything else that reads them.
	 * Session.getDefaultInstance keeps one process-wide session built from the first Properties it
	 * received; since this is the same system-properties object each time, later calls' values
	 * still reach it. The read timeout is 5000 ms and the connect timeout 1500 ms.
	 */
	private static Session createSessionWithProps(String serverName, int serverPort, String userName, String password, boolean useTls) {
		final Properties props = System.getProperties();
		props.put("mail.smtp.starttls.enable", useTls ? "true" : "false");
		props.put("mail.smtp.host", serverName);
		props.put("mail.smtp.user", userName);
		props.put("mail.smtp.password", password);
		props.put("mail.smtp.port", serverPort);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.timeout", 5000);
		props.put("mail.smtp.connectiontimeout", 1500);
		return Session.getDefaultInstance(props, null);
	}

	/**
	 * Port "465" selects the "smtps" protocol, which starts TLS on connect. Any other port uses
	 * "smtp", where STARTTLS follows the session's setting. Host, user and password are passed to
	 * connect explicitly, while the port comes from session properties; smtps does not read
	 * "mail.smtp.port", so its own default port applies.
	 */
	private static Transport connectTransport(Session mailSession, String serverName, String userName, String password, String port) throws MessagingException {
		Transport transport;
		if (!TextUtils.isEmpty(port) && port.equals("465")) {
			transport = mailSession.getTransport("smtps");
		} else {
			transport = mailSession.getTransport("smtp");
		}
		transport.connect(serverName, userName, password);
		return transport;
	}

	/**
	 * Fetches an OAuth token for the device's Google account whose name contains the address.
	 * Accounts are listed only when GET_ACCOUNTS is granted. blockingGetAuthToken waits on the
	 * network and must not run on the main thread. With notifyAuthFailure false, it returns null
	 * rather than prompting when access still needs approval. Cancellation, authenticator and I/O
	 * failures are logged, and the initial value is returned. With no matching account,
	 * AccountManager rejects the null account with an exception that is not caught here.
	 */
	public static String getGoogleOauthToken(Context context, String address) {
    	AccountManager accountManager = AccountManager.get(context);

    	Account []googleAccounts = null;
    	try {
	    	if (ContextCompat.checkSelfPermission(context,
	    			android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
	    		googleAccounts = accountManager.getAccountsByType("com.google");	    		
	    	}
    	} catch(Exception ex) {
    		Log.d(logTag, "fix me");
    	}

		Account account = null;
		if (googleAccounts != null) {
			for (Account gaccount: googleAccounts) {
				if (!TextUtils.isEmpty(gaccount.name)) {
					// The match uses contains rather than equals, so an address that is part of a
					// longer account name also matches; the first such account wins.
					if (gaccount.name.contains(address)) {
						account = gaccount;
						break;
					}
				}
			}
		}
		
	    String accessToken = ""; 
	    try {
	         accessToken = accountManager.blockingGetAuthToken(
	            account, "oauth2:https://mail.google.com/", false);
	    } catch (OperationCanceledException ex) {
	        Log.e(logTag, "OperationCanceledException: " + ex.getMessage());
	    } catch (AuthenticatorException ex) {
	        Log.e(logTag, "AuthenticatorException: " + ex.getMessage());
	    } catch (IOException ex) {
	        Log.e(logTag, "IOException: " + ex.getMessage());
	    }
	
	    return accessToken;
	}
	
	/**
	 * Single-recipient entry point to sendEmailInternal with no CC. Exceptions from the send reach
	 * the caller.
	 */
	public static void sendEmail(Context context, int serviceType, String serverName, String serverPort, boolean useTls, String user, String password, String emailAddress, String recipient, String summary, String replyToName) throws MessagingException {
		ArrayList<String> toEmails = new ArrayList<String>();
		toEmails.add(recipient);
		ArrayList<String> ccEmails = new ArrayList<String>();
		sendEmailInternal(context, serviceType, serverName, serverPort, useTls, user, password, emailAddress, toEmails, ccEmails, summary, replyToName);
	}

	/**
	 * Sends an HTML email over SMTP. For an account with no server name, service types 7 and 0
	 * return quietly without sending. Other types take their default host and port from
	 * MailProvider's server table. Service type 1 with no password takes the token path; every
	 * other account uses password login with the stored TLS choice. Connection errors are printed
	 * and rethrown, and a non-numeric port throws NumberFormatException. The body is replyToName
	 * wrapped in a bare html document.
	 */
	private static void sendEmailInternal(Context context, int serviceType, String serverName,
                                          String serverPort, boolean useTls, String user,
                                          String password, String emailAddress,
                                          List<String> toEmails, List<String> ccEmails, String summary,
                                          String replyToName) throws MessagingException {
		
		if (TextUtils.isEmpty(serverName)) {
            if (serviceType == 7 || serviceType == 0) {
            	Logger.info(logTag, "Cannot send: Account has no SMTP details");
            	return;
            }
            else {
            	serverName = MailProvider.Accounts.ServerTable.getDefaultSmtpHost(serviceType);
                serverPort = MailProvider.Accounts.ServerTable.getDefaultSmtpPort(serviceType);
            }
		}
		
		String htmlText = "<html><head></head><body>" + replyToName + "</body></html>";
		
		Transport transport = null;
		Session mailSession = null;

		// Gmail accounts without a password authenticate with an OAuth token
		if (TextUtils.isEmpty(password) && serviceType == 1) {
			try {
				// getGoogleOauthToken blocks on the network, so this path must run off the main
				// thread.
				String accessToken = AppHelper.getGoogleOauthToken(context, user);

				mailSession = AppHelper.createMailSession();
			    transport = AppHelper.connectSmtpTransport(mailSession, serverName,
                        Integer.parseInt(serverPort), user, accessToken);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		} else {
			try {
				mailSession = AppHelper.createSessionWithProps(serverName, Integer.parseInt(serverPort),
                        user, password, useTls);
			    transport = AppHelper.connectTransport(mailSession, serverName, user, password, serverPort);
			}
			catch (Exception ex) {
			    ex.printStackTrace();
			    throw ex;
			}
		}
		
		DataHandler digest = new DataHandler(new javax.mail.util.ByteArrayDataSource("".getBytes(), "text/html"));
	    // create a message
	    MimeMessage msg = new MimeMessage(mailSession);
	    // The From header is the account's decrypted email address, which may differ from the
	    // login user name.
	    msg.setFrom(new InternetAddress(emailAddress));
	    msg.setDataHandler(digest);
		MimeMultipart multipart = new MimeMultipart();
	    
	    for (String toEmail : toEmails) {
	        msg.addRecipient(Message.RecipientType.TO,
	        new InternetAddress(toEmail));	    	
	    }

	    for (String ccEmail: ccEmails) {
	        msg.addRecipient(Message.RecipientType.CC,
	        new InternetAddress(ccEmail));	    		        
	    }
		msg.setSubject(summary);
		msg.setContent(multipart, "text/html; charset=utf-8");
	    // Each content call replaces the one before it, so only setText's HTML, marked text/html
	    // in UTF-8, ends up as the body. The data handler and the empty multipart set above are
	    // not sent.
	    msg.setText(htmlText, "utf-8", "html");
	    
	    if (transport != null) {
		    // getAllRecipients collects the To and CC addresses added above, so every address
		    // receives the message in one send.
		    transport.sendMessage(msg, msg.getAllRecipients());
		    transport.close();
	    }
	}
	
	/**
	 * Passes its arguments to EwsDriver.sendMessage in order. sendReplyWithRecipients supplies the
	 * subject as summary and the stripped reply text as the third argument.
	 */
	public static void sendEwsMessage(EwsDriver ewsDriver, String recipient, String summary, String replyTo) {
		ewsDriver.sendMessage(recipient, summary, replyTo);
	}
	
	/**
	 * Deletes one message on the server for an account. EWS accounts (server type 3) delete by id
	 * through the driver when it is reachable. Other accounts search the newest messages of
	 * folderName, up to 33 and newest first, for a matching Message-ID. A match is first copied to
	 * the folder marked \Trash, when one exists, then flagged deleted and expunged. The result is
	 * true if either the trash copy or the deletion succeeded; when both fail, the scan continues
	 * to older messages with the same id. A missing account returns false.
	 */
	public static boolean deleteFromServer(Context context, String accountId, String folderName, String messageId) {
		MailHelper mailHelper = null;
		boolean retValue = false;
		try {
	        String serverName;
	        String userName;
	        String password;
	        String domain;
	        String serviceUrl;
	        boolean useTls;
	        boolean acceptAllCertificates;
	        boolean acceptAllCertificates2;
	        boolean disableAuthPlain;
	        boolean disableAuthNtlm;
	        boolean usePassword;
	        
	        Cursor accountCursor = null;
	        
	        int serviceType = 0;
	        
	        try {
	            accountCursor = context.getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[] { accountId }, null);
	            if (accountCursor == null || accountCursor.getCount() == 0) {
	                Log.e(logTag, "Account does not exist");
	                return false;
	            }

	            accountCursor.moveToFirst();
	            serviceType = accountCursor.getInt(accountCursor.getColumnIndex("serverType"));
	            serverName = accountCursor.getString(accountCursor.getColumnIndex("host"));
	            userName = accountCursor.getString(accountCursor.getColumnIndex("userName"));
	            userName = StringCipher.decrypt(context, "", userName);
	            password = accountCursor.getString(accountCursor.getColumnIndex("password"));
	            if (!TextUtils.isEmpty(password)) {
	                password = StringCipher.decrypt(context, "", password);
	            } 
	            domain = accountCursor.getString(accountCursor.getColumnIndex("domain"));
	            serviceUrl = accountCursor.getString(accountCursor.getColumnIndex("serviceUrl"));
	            useTls = accountCursor.getInt(accountCursor.getColumnIndex("use_tls")) == 1;
	            acceptAllCertificates = accountCursor.getInt(accountCursor.getColumnIndex("accept_all_certs")) == 1;
	            acceptAllCertificates2 = accountCursor.getInt(accountCursor.getColumnIndex("accept_all_certs2")) == 1;
	            disableAuthPlain = accountCursor.getInt(accountCursor.getColumnIndex("disable_auth_plain")) == 1;
	            disableAuthNtlm = accountCursor.getInt(accountCursor.getColumnIndex("disable_auth_ntlm")) == 1;
	            usePassword = accountCursor.getInt(accountCursor.getColumnIndex("use_password")) == 1;
	            
	            // Reads the same columns and builds the same helper as openMailHelper. Here,
	            // though, a failure inside open lands in the catch below and leaves the result
	            // false.
	            mailHelper = new MailHelper(serverName, userName, password, domain, serviceUrl);
	    		MailHelper.MailHelperProperties mailHelperProperties = new MailHelper.MailHelperProperties();
	    		mailHelperProperties.mUsePassword = usePassword;
	    		mailHelperProperties.mAcceptAllCertificates = acceptAllCertificates;
	    		mailHelperProperties.mAcceptAllCertificates2 = acceptAllCertificates2;
	    		mailHelperProperties.mDisableAuthPlain = disableAuthPlain;
	    		mailHelperProperties.mDisableAuthNtlm = disableAuthNtlm;
	            mailHelper.open(context, serviceType, useTls, mailHelperProperties);
				if (serviceType == 3) {
					EwsDriver ewsDriver = mailHelper.getEwsDriver();
					if (ewsDriver.isReachable()) {
						retValue = ewsDriver.deleteMessage(messageId);
					}
				}
				else {
		            Folder folder = mailHelper.getFolder(folderName);
	                folder.open(2);
	                int msgCount = folder.getMessageCount();
	                // Uses the same window as moveMessage, msgCount-32 to msgCount, so 50 messages
	                // give 18 to 50.
	                int start = msgCount > 32 ? msgCount - 32 : 1;
	                
	                Message []messages = folder.getMessages(start, msgCount); 
	
	                int nm = messages.length - 1;
	                for (int index = nm; index >= 0; index--) {
	                    Message message = messages[index];
	                    if (message instanceof MimeMessage) {
	                        MimeMessage msg = (MimeMessage) message;
		                    String id = msg.getMessageID();
		                    if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
	                    		Message[] m = new Message[1];
	                    		m[0] = message;		 
	                    		// Reset on each match, so the break below depends only on this
	                    		// message's copy or deletion.
	                    		retValue = false;
	                    		
		                    	Folder trashFolder = findTrashFolder(mailHelper.getStore().getDefaultFolder().list("*"));
	                    		if (trashFolder != null) {
	                    			trashFolder.open(2);
	                    			// Keep a copy in the trash folder
	                    			folder.copyMessages(m, trashFolder);
	                    			trashFolder.close(false);
		                    		retValue = true;
	                    		}
        	                    
        	                    try {
                    	            folder.setFlags(m, new Flags(Flags.Flag.DELETED), true);
                    	            folder.expunge();
                    	            folder.close(true);
                    	            
                    	            retValue = true;
	        	                } catch(Exception ex) {
	        	                	ex.printStackTrace();
                    	        }
	                	        
	                	        if (retValue) {
	    		                    break;
	                	        }
    		                }
		                }
	                }
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// The inner finally closes the cursor and the outer finally closes the helper, so
				// both run on every return path.
				if (accountCursor != null) {
					accountCursor.close();
				}				
			}
		}
		finally {
			if (mailHelper != null) {
				try	{
					mailHelper.close(true);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}		
		return retValue;
	}
		
	/**
	 * Returns the first folder carrying the IMAP special-use attribute "\Trash", or null when the
	 * list is null or no folder has it. Each folder is cast to IMAPFolder to read its attributes,
	 * so a list from a non-IMAP store throws ClassCastException, which the callers' catch blocks
	 * absorb.
	 */
	private static Folder findTrashFolder(Folder[] list) throws MessagingException {
		if (list == null)
			return null;
	
		for (Folder candidate : list) {
			
			IMAPFolder folder = (IMAPFolder) candidate;
			for (String attr : folder.getAttributes()) {
				if ("\\Trash".equals(attr)) {
					return candidate;
				}
			}
		}
		
		return null;
	}

	/*
	 * Prepares the mail engine before the service starts its account threads: JavaMail finds its
	 * content handlers through the thread's context class loader, which the threads inherit.
	 */
	public static void openMailHelper(Context context) {
		Thread.currentThread().setContextClassLoader(context.getClassLoader());
	}

	/**
	 * Reads the account row, decrypts its user name and any password, and builds a MailHelper with
	 * the account's TLS, certificate, auth-mechanism and password flags. It then opens the helper
	 * with the stored server type. Null comes back when the row is missing or a failure happens
	 * before the helper is built. A failure inside open is only printed, and the built but
	 * unopened helper is still returned, so a non-null result does not prove the connection is up.
	 */
	private static MailHelper openMailHelper(Context context, String accountId) {
		MailHelper mailHelper = null;
        Cursor accountCursor = null;
		try {
	        String host;
	        String userName;
	        String password;
	        String domain;
	        String serviceUrl;
	        int serviceType;
	        boolean useTls;
	        boolean acceptAllCertificates;
	        boolean acceptAllCertificates2;
	        boolean disableAuthPlain;
	        boolean disableAuthNtlm;
	        boolean usePassword;
	        
            accountCursor = context.getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[] { accountId }, null);
            if (accountCursor == null || accountCursor.getCount() == 0) {
                Log.e(logTag, "Account does not exist");
                return null;
            }

            accountCursor.moveToFirst();
            serviceType = accountCursor.getInt(accountCursor.getColumnIndex("serverType"));
            host = accountCursor.getString(accountCursor.getColumnIndex("host"));
            userName = accountCursor.getString(accountCursor.getColumnIndex("userName"));
            userName = StringCipher.decrypt(context, "", userName);
            password = accountCursor.getString(accountCursor.getColumnIndex("password"));
            // An empty password is kept as it is rather than decrypted.
            if (!TextUtils.isEmpty(password)) {
                password = StringCipher.decrypt(context, "", password);
            } 
            domain = accountCursor.getString(accountCursor.getColumnIndex("domain"));
            serviceUrl = accountCursor.getString(accountCursor.getColumnIndex("serviceUrl"));
            useTls = accountCursor.getInt(accountCursor.getColumnIndex("use_tls")) == 1;
            acceptAllCertificates = accountCursor.getInt(accountCursor.getColumnIndex("accept_all_certs")) == 1;
            acceptAllCertificates2 = accountCursor.getInt(accountCursor.getColumnIndex("accept_all_certs2")) == 1;
            disableAuthPlain = accountCursor.getInt(accountCursor.getColumnIndex("disable_auth_plain")) == 1;
            disableAuthNtlm = accountCursor.getInt(accountCursor.getColumnIndex("disable_auth_ntlm")) == 1;
            usePassword = accountCursor.getInt(accountCursor.getColumnIndex("use_password")) == 1;

            mailHelper = new MailHelper(host, userName, password, domain, serviceUrl);
    		MailHelper.MailHelperProperties mailHelperProperties = new MailHelper.MailHelperProperties();
    		mailHelperProperties.mAcceptAllCertificates = acceptAllCertificates;
    		mailHelperProperties.mAcceptAllCertificates2 = acceptAllCertificates2;
    		mailHelperProperties.mDisableAuthPlain = disableAuthPlain;
    		mailHelperProperties.mDisableAuthNtlm = disableAuthNtlm;
    		mailHelperProperties.mUsePassword = usePassword;
            mailHelper.open(context, serviceType, useTls, mailHelperProperties);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (accountCursor != null) {
				accountCursor.close();
			}				
		}
		return mailHelper;
	}
	
	/**
	 * Sets the given flags on one message, found by Message-ID among the newest messages of
	 * folderName (up to 33, newest first). The result is true only when a match was flagged. A
	 * missing account, no match or any error gives false, and a null folder makes open throw,
	 * which is caught here. The folder is closed without expunging, so a DELETED flag set this way
	 * is not expunged by this method.
	 */
	public static boolean flagMessage(Context context, String accountId, String folderName, String messageId, Flags flags) {
		MailHelper mailHelper = null;
		Folder folder = null;
		boolean retValue = false;
		try {
			mailHelper = openMailHelper(context, accountId);
			if (mailHelper == null) return retValue;
			
			try {
	            folder = mailHelper.getFolder(folderName);
	            folder.open(2);
                int msgCount = folder.getMessageCount();
                int start = msgCount > 32 ? msgCount - 32 : 1;
                Message []messages = folder.getMessages(start, msgCount); 

                int nm = messages.length - 1;
                for (int index = nm; index >= 0; index--) {
                    Message message = messages[index];
                    if (message instanceof MimeMessage) {
                        MimeMessage msg = (MimeMessage) message;
	                    String id = msg.getMessageID();
	                    if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
                    		Message[] m = new Message[1];
                    		m[0] = message;		 
    	    			    folder.setFlags(m, flags, true);
    	    			    folder.close(false);
                    		retValue = true;
    	    			    break;
		                }
	                }
	            }
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if (folder != null) {
					try {
						folder.close(false);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		finally {
			if (mailHelper != null) {
				try	{
					mailHelper.close(false);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}		
		return retValue;
	}

	/**
	 * Replaces a message with a copy carrying one extra header. The match among the newest
	 * messages of inFolderName (up to 33, newest first) is copied, and the header is added.
	 * saveChanges then recomputes the headers and the Message-ID, and the copy is appended to the
	 * same folder. The copy is recorded through logMessageSent, then the original is flagged
	 * deleted and the folder expunged. Once the append has happened the result is true even if a
	 * later step throws, so the original may still be present.
	 */
	public static boolean appendMessageWithHeader(Context context, String accountId, String inFolderName, String messageId, String attributeName, String attributeValue) {
		MailHelper mailHelper = null;
		Folder folder = null;
		boolean retValue = false;
		boolean appended = false;
		try {
			mailHelper = openMailHelper(context, accountId);
			if (mailHelper == null) return false;
			
			try {
				folder = mailHelper.getFolder(inFolderName);
				if (folder == null) return false;
					
	            folder.open(2);
                int msgCount = folder.getMessageCount();
                int start = msgCount > 32 ? msgCount - 32 : 1;
                Message []messages = folder.getMessages(start, msgCount); 
                int nm = messages.length - 1;
                for (int index = nm; index >= 0; index--) { 
                	Message m = messages[index];
                    if (m instanceof MimeMessage) {
                        MimeMessage msg = (MimeMessage) m;
	                    String id = msg.getMessageID();
	                    if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
	                    	MimeMessage newEmailMsg = new MimeMessage(msg);
	                    	newEmailMsg.addHeader(attributeName, attributeValue);
	                    	newEmailMsg.saveChanges();
    	    				folder.appendMessages(new Message[] {newEmailMsg});
    	    				appended = true;
    	    				// The copy is recorded under its newly generated Message-ID, which the
    	    				// log line below also prints.
    	    				logMessageSent(context, accountId, folder.getName(), newEmailMsg);
    	    				Log.d(logTag, "new message ID: " + newEmailMsg.getMessageID());
    	    				
                    		m.setFlag(Flags.Flag.DELETED, true);
    	    			    folder.expunge();
    	    			    retValue = true;
    	    			    break;
		                }
	                }
	            }
			}
			catch(Exception ex) {
				// Once the new copy is appended the operation counts as done
				retValue = appended;
				ex.printStackTrace();
			}
			finally {
				if (folder != null) {
					try {
						folder.close(false);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		finally {
			if (mailHelper != null) {
				try	{
					mailHelper.close(false);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}		
		return retValue;
	}
	
    /**
     * Records the appended copy with MailAccountThread. A key is made from the account id and
     * folder name joined together, the new Message-ID, the first From address and the subject.
     * That key is passed with an empty ContentValues to recordNewMessage. Any failure, such as a
     * message with no From header, is logged and ignored, so the append still counts.
     */
    private static void logMessageSent(Context context, String accountId, String folderName, MimeMessage newEmailMsg) {
    	try {
    		String emailId = newEmailMsg.getMessageID();
    		String subjectText = newEmailMsg.getSubject();
    		String intCode = MailAccountThread.makeMessageKey(context, accountId + folderName, emailId,
    				((InternetAddress)(newEmailMsg.getFrom()[0])).getAddress(), subjectText);
    		ContentValues cv = new ContentValues();
    		MailAccountThread.recordNewMessage(context, cv, accountId, emailId, intCode);
    	} catch(Exception ex) {
    		Logger.info(logTag, "Failed to add message to ignore table");
    		ex.printStackTrace();
    	}
	}

	/**
	 * Single-address form of startEmailIntent, with no CC.
	 */
	public static void sendEmailIntent(Context context, String mailAddress, String subject, String text) {
		startEmailIntent(context, new String[]{mailAddress}, null, subject, text);
	}

	/**
	 * Opens a compose screen with ACTION_SEND and type message/rfc822, leaving null arguments out
	 * of the extras. No chooser wraps the intent, so when no app handles the type, startActivity
	 * throws ActivityNotFoundException to the caller. NEW_TASK lets a non-activity context start
	 * it.
	 */
	public static void startEmailIntent(Context context, String[] mailAddress, String[] ccAddress, String subject, String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setType("message/rfc822");
		if (mailAddress != null) {
		    intent.putExtra(Intent.EXTRA_EMAIL, mailAddress);
		}
		if (ccAddress != null) {
		    intent.putExtra(Intent.EXTRA_CC, ccAddress);
		}
		if (subject != null) {
		    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
		    intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the in-app viewer for one notification, with account_id fixed at -1 and
	 * remember_secondary at false.
	 */
	public static void openEmailViewer(Context context, int notificationInfoId, boolean displayHomeAsUpEnabled) {
		Intent inEmailViewer = new Intent(context, EmailViewerActivity.class);
		inEmailViewer.putExtra("notification_info_id", notificationInfoId);
        inEmailViewer.putExtra("account_id", -1);
        inEmailViewer.putExtra("remember_secondary", false);
		inEmailViewer.putExtra("display_home_as_up_enabled", 
				displayHomeAsUpEnabled);
		inEmailViewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(inEmailViewer);
	}

	/**
	 * Loads the notification on a new thread, so the provider query and the subject decryption
	 * stay off the caller's thread. It then shows the reply popup from that thread with an empty
	 * body, account id -1, no client package and the row's type. A missing row shows nothing. Only
	 * decryption errors are caught, so any other exception ends the thread after the cursor is
	 * closed.
	 */
	public static void sendReplyForAccount(final Context context, final int notificationInfoId) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
			    Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(MailProvider.notificationUri, null,
                            "_id=?",
                            new String[] { Integer.toString(notificationInfoId) }, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
                        String replyToAddress = cursor.getString(cursor.getColumnIndex("replyTo"));
                        String subject = cursor.getString(cursor.getColumnIndex("data4"));
                        try {
                        	subject = StringCipher.decrypt(context, "", subject);
                        } catch(Exception ex) {
                        	ex.printStackTrace();
                        }
                        int alertType = cursor.getInt(cursor.getColumnIndex("type"));
                		AppHelper.showPopup(context, notificationInfoId, senderName,
                            replyToAddress, subject, "", -1, null, alertType);
                    }
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
			}
		};
		
		// The thread is neither kept nor joined, so the caller returns at once.
		Thread replyThread = new Thread(runnable);
		replyThread.start();
	}
	
	/**
	 * Posts a notification for the given sender and subject through the app's NotificationBuilder
	 * with id -1, applying the chain of settings below. For every type other than 64, the sound is
	 * set to null after the chain.
	 */
	public static void showNotification(Context context, int type, final String senderName, 
			String sender, String subject) {
		NotificationBuilder notificationBuilder = new NotificationBuilder(context, type, -1);
		notificationBuilder.setDefaults(0)
				.setLocalOnly(false)
				.setContentTitle(sender)
				.setTicker(senderName)
				.setContentText(subject)
				.applyAccountIcon()
				.applyLedSettings()
				.addCommandActions(context)
				.setDeleteIntent()
	            .applyPriority()
	            .applyVisibility()
				.setOnlyAlertOnce(true)
				.applyNoticeAction();
		if (type != 64) {
			notificationBuilder.setDefaults(0).setSound(null);
		}
		
        notificationBuilder.show(context);		
	}

	/**
	 * Tells whether the address belongs to a visible contact, or, for premium alerts, to a starred
	 * visible contact. findContactPosition does the match, with one email query per contact. An
	 * address that InternetAddress rejects, or any query failure, gives false.
	 */
	public static boolean isContactVisible(Context context, String address, boolean isPremiumAlert) {
		boolean retValue = false;
		Cursor cursor = null;
		
		try {
			if (!isPremiumAlert) {
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				        null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
				        new String[] {"1"}, null);
			}
			else {
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				        null, ContactsContract.Contacts.STARRED + "=? AND " +
				        ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
				        new String[] {"1", "1"}, null);
			}
		
			int contactPosition = findContactPosition(context, new InternetAddress[] { new InternetAddress(address) }, cursor);
	    	if (contactPosition >= 0) {
	    		retValue = true;
	    	}
	    }
	    catch(Exception ex) {
	    	retValue = false;
	    	ex.printStackTrace();
	    }
	    finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
		return retValue;
	}

	/**
	 * For package names without the literal "hermes", returns true when the stored
	 * "sherlock_version" preference (0 when unset) is below AppConstants.SHERLOCK_VERSION. A fresh
	 * install therefore counts as old whenever that constant is positive. Other package names get
	 * false.
	 */
	public static boolean isOldVersion(Context context) {
		boolean retValue = false;
		
		if (!AppConstants.PACKAGE_NAME.toLowerCase().contains("hermes")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int lastVersion = prefs.getInt("sherlock_version", 0);
            retValue = lastVersion < AppConstants.SHERLOCK_VERSION;
        }
		return retValue; 
	}

    /**
     * Reads the "obsolete_db_repaired" flag, which stays false until something stores true.
     */
    public static boolean isDbRepaired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean retValue = prefs.getBoolean("obsolete_db_repaired", false);
        return retValue;
    }

    /**
     * resolveAttribute with resolveRefs true follows references, so data holds the color value
     * itself. A theme without colorAccent leaves data at 0.
     */
    public static int getAccentColor(Context context) {
        final TypedValue colorValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, colorValue, true);
        return colorValue.data;
    }

    /**
     * Shows a rationale dialog and requests the permission only after OK is pressed. The grant
     * result arrives in the activity's onRequestPermissionsResult with requestCode. Dismissing the
     * dialog any other way requests nothing.
     */
    public static void requestPermissionDialog(final Activity activity, final String permission, String message,
            final int requestCode) {
        AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setTitle(R.string.information);
        d.setMessage(message);
        d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), 
            new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      ActivityCompat.requestPermissions(activity,
                              new String[]{permission},
                              requestCode);
                      dialog.dismiss();
                  }
        });
        d.show();
    }

    /**
     * Offers to rate the app. The store app is opened through its market scheme; when no activity
     * handles that, the web store page is opened instead. Both buttons cancel the dialog after
     * acting.
     */
    public static void showRateDialog(final Activity activity) {
        AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setTitle(activity.getString(R.string.title_rate_app));
        d.setMessage(activity.getString(R.string.message_rate_app));
        d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.button_rate_app),
            new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      String appPackageName = activity.getPackageName();
                      try {
                          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                      } catch (ActivityNotFoundException anfe) {
                          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                      }
                      dialog.cancel();
                  }});
        d.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.no),
            new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.cancel();
                          }});
        d.show();
    }

	/**
	 * On N and later, FROM_HTML_MODE_LEGACY keeps the parsing of the older one-argument call,
	 * which is used below N.
	 */
	public static Spanned fromHtml(String s) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(s);
	}

	/**
	 * On N and later, TO_HTML_PARAGRAPH_LINES_CONSECUTIVE wraps consecutive lines in one paragraph
	 * element; below N the one-argument call is used.
	 */
	public static String toHtml(Spanned s) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.toHtml(s, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
		} else {
			return Html.toHtml(s);
		}
	}

    public static void doNothing() {
    	
    }
    
	/**
	 * Allows a transition when nextState is 1, or when nextState is -1 and finalState is not -1.
	 * So isAllowedState(-1, 3) is true, isAllowedState(-1, -1) is false, and any other nextState,
	 * such as 0 or 2, gives false.
	 */
	public static boolean isAllowedState(int nextState, int finalState) {
		boolean retValue = false;
		
		if (nextState == 1) {
			retValue = true;
		}
		else if (nextState == -1) {
			if (finalState != -1) {
				retValue = true;
			}
		}
		return retValue;
	}

    /**
     * Builds paths under the app-specific external files directory and creates each folder on
     * first use.
     */
    public static class StorageDirs {
        public static final String TAG = StorageDirs.class.getCanonicalName();
        
    	/**
    	 * Returns the UserSounds path, or an empty string when external storage is unavailable.
    	 * mkdir creates one level only, which is enough because getExternalFilesDir creates its
    	 * own directory. A failed mkdir is logged and the path is returned anyway, so callers must
    	 * tolerate a missing folder.
    	 */
    	public static String getUserSoundDir(Context context) {
    		Log.i(TAG, "getUserSoundDir");
    		File extDir;
    		try {
    			extDir = context.getExternalFilesDir(null);
    		}
    		catch(Exception ex) {
    			ex.printStackTrace();
    			extDir = null;
    		}
    		if (extDir == null) return "";
    		
    		StringBuilder sb = new StringBuilder(extDir.toString());
    		sb.append("/");
    		sb.append("UserSounds");

    		File dir2 = new File(sb.toString());
    		if (!dir2.exists()) {
    			Log.i(TAG, "getUserSoundDir(): creating");
    			if (!dir2.mkdir()) {
    				Log.i(TAG, "getUserSoundDir(): failed");
    			}
    		}
    		return sb.toString();
        }
    	
    	/**
    	 * Returns null, not an empty string as getUserSoundDir does, when storage is unavailable,
    	 * and creates the folder with mkdirs; a failed creation is only logged.
    	 */
    	public static String getLogDir(Context context) {
    		File extDir;
    		try {
    			extDir = context.getExternalFilesDir(null);
    		}
    		catch(Exception ex) {
    			ex.printStackTrace();
    			extDir = null;
    		}
    		if (extDir == null) {
    			Log.i(TAG, "external storage not available");
    			return null;
    		}
    		
    		String logPath = extDir.toString() + "/Log";
    		File dir = new File(logPath);
    		if (!dir.exists()) {
    			if (!dir.mkdirs()) {
    				Log.w(TAG, "Cannot create log dir");
    			}
    		}    		
    		return logPath;
    	}
    }
    
    /**
     * Holds factory methods that inflate the settings list rows and fill their text views. Int
     * arguments are string resource ids. A parent is passed only so the row gets that parent's
     * layout parameters, since attachToRoot is false; null skips them. Optional hints appear only
     * when given: createToggleRow treats ids of 0 or below as absent, while the other rows use -1.
     */
    public static class RowViews {
    	
		public static View createHeaderView(Context context, ViewGroup parent, int viewId) {
	    	return createHeaderView(context, parent, context.getString(viewId));
		}
		
		public static View createHeaderView(Context context, int viewId) {
	    	return createHeaderView(context, null, context.getString(viewId));
		}

		public static View createHeaderView(Context context, String msg) {
	    	return createHeaderView(context, null, msg);
		}

		public static View createHeaderView(Context context, ViewGroup parent, String msg) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_header, parent, false);
	        
	        TextView textCell = (TextView) viewObject.findViewById(R.id.txt_title);
	        textCell.setText(msg);
	    	
	    	return viewObject;
		}

		public static View createFooterView(Context context, int viewId) {
	    	return createFooterView(context, null, viewId);
		}

		public static View createFooterView(Context context, ViewGroup parent, int viewId) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_footer, parent, false);
	        
	        TextView textCell = (TextView) viewObject.findViewById(R.id.txt_title);
	        textCell.setText(viewId);
	    	
	    	return viewObject;
		}

		public static View createToggleRow(Context context, int viewId) {
	    	return createToggleRow(context, viewId, -1);
		}

		public static View createToggleRow(Context context, int viewId, int viewId2) {
	    	return createToggleRow(context, null, viewId, viewId2);
		}

		public static View createToggleRow(Context context, ViewGroup parent, int viewId, int viewId2) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_toggle_button, parent, false);

	        if (viewId > 0) {
		        TextView textCell = (TextView) viewObject.findViewById(R.id.txt);
		        textCell.setText(viewId);
	        }

	        if (viewId2 > 0) {
		        TextView textCell = (TextView) viewObject.findViewById(R.id.txt_hint);
		        textCell.setText(viewId2);
		        textCell.setVisibility(View.VISIBLE);
	        }

	        return viewObject;
		}

		public static View createColorPreviewRow(Context context, int viewId) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_color_preview, null, false);
	        TextView textCell = (TextView) viewObject.findViewById(R.id.txt);
	        textCell.setText(viewId);
	        return viewObject;
		}
		
		public static View createTextPreviewRow(Context context, int viewId, String txtPreview) {
	    	return createTextPreviewRow(context, viewId, txtPreview, -1);
		}
		
		public static View createTextPreviewRow(Context context, int viewId, String txtPreview, int hint) {
	        return createTextPreviewRow(context, null, viewId, txtPreview, hint);
		}
		
		public static View createTextPreviewRow(Context context, ViewGroup parent, int viewId, String txtPreview, int hint) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_text_preview, parent, false);
	        
	        TextView textCell = (TextView) viewObject.findViewById(R.id.txt);
	        textCell.setText(viewId);
	        
	        TextView previewCell = (TextView) viewObject.findViewById(R.id.txt_preview);
	        previewCell.setText(txtPreview);
	        
	        if (hint != -1) {
		        TextView hintCell = (TextView) viewObject.findViewById(R.id.txt_hint);
		        hintCell.setText(hint);
		        hintCell.setVisibility(View.VISIBLE);
	        }
	        
	        return viewObject;
		}

		public static View createTwoPreviewRow(Context context, int msg, String hint, String txtPreview, String txtPreview2) {
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.row_text_preview_two_peviews, null, false);
            TextView textCell = (TextView) row.findViewById(R.id.txt);
            textCell.setText(msg);
            textCell = (TextView) row.findViewById(R.id.txt_hint);
            textCell.setText(hint);
		    textCell = (TextView) row.findViewById(R.id.txt_preview);
		    textCell.setText(txtPreview);
		    textCell = (TextView) row.findViewById(R.id.txt_preview2);
		    textCell.setText(txtPreview2);
		    
		    return row;
		}

		public static View createTextRow(Context context, int viewId) {
	    	return createTextRow(context, viewId, -1);
		}

		public static View createTextRow(Context context, int viewId, int hint) {
	    	return createTextRow(context, null, viewId, hint);
		}

		public static View createTextRow(Context context, ViewGroup parent, int viewId, int hint) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_text, parent, false);
	        
	        TextView textCell = (TextView) viewObject.findViewById(R.id.txt);
	        textCell.setText(viewId);
	        
	        if (hint != -1) {
		        TextView hintCell = (TextView) viewObject.findViewById(R.id.txt_hint);
		        hintCell.setText(hint);
		        hintCell.setVisibility(View.VISIBLE);
	        }
	        
	        return viewObject;
		}
		
		public static View createIconTextRow(Context context, int imageResId, int viewId, String txtMain) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.row_icon_text2, null, false);

	        ((ImageView) view.findViewById(R.id.img_icon)).setImageResource(imageResId);
            ((TextView) view.findViewById(R.id.txt1)).setText(viewId);
            ((TextView) view.findViewById(R.id.txt2)).setText(txtMain);
	        
	        return view;
		}

		public static View createSpaceRow(Context context) {
            return createSpaceRow(context, null);
		}
		
		public static View createSpaceRow(Context context, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_space, parent, false);
	        return viewObject;
		}
		
		public static View createBigSpaceRow(Context context) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View viewObject = inflater.inflate(R.layout.row_big_space, null, false);
	        return viewObject;
		}
    }
}
