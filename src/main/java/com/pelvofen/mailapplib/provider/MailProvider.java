/*
 * Client-side helpers for one app content provider. initUris builds a content URI for each table
 * from the configured authority, and the nested classes query, insert, update or delete rows
 * through the Context's ContentResolver using those static fields. setupDefaults seeds a default
 * profile, then a default email alert, then a default SMS alert, and stops at the first failed
 * step. Alert creation fills a ContentValues row from fixed defaults, the sound choice and
 * text-to-speech preferences, then adds a trigger row keyed by the new alert's id for most trigger
 * types. The other nested classes are static tables that map stored integer codes to string or
 * drawable resources, display scales or preset server settings, with a fallback for codes they
 * don't list; the URI fields stay null until initUris runs, and only a few methods call it lazily.
 */
package com.pelvofen.mailapplib.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.logging.Logger;

import java.util.Hashtable;
import java.util.Vector;

public class MailProvider {

	/**
	 * Log tag for the outer class and for nested classes that don't declare their own, such as
	 * Trigger and the cleaners.
	 */
	private static final String TAG = "MailProvider";

	static final String basePackage = AppConstants.detailsMimeType;

	public static void initUris() {
		MailProvider.accountUri = Uri.parse("content://" + AppConstants.providerAuthority + "/account");
		MailProvider.alertUri = Uri.parse("content://" + AppConstants.providerAuthority + "/alert");
		MailProvider.autoRespondUri = Uri.parse("content://" + AppConstants.providerAuthority + "/autoRespond");
		MailProvider.batteryAlertUri = Uri.parse("content://" + AppConstants.providerAuthority + "/batteryAlert");
		MailProvider.cannedUri = Uri.parse("content://" + AppConstants.providerAuthority + "/canned");
		MailProvider.contactUri = Uri.parse("content://" + AppConstants.providerAuthority + "/contact");
		MailProvider.dataUri = Uri.parse("content://" + AppConstants.providerAuthority + "/data");
		MailProvider.emailUri = Uri.parse("content://" + AppConstants.providerAuthority + "/email");
		MailProvider.ewsUri = Uri.parse("content://" + AppConstants.providerAuthority + "/ews");
		MailProvider.folderUri = Uri.parse("content://" + AppConstants.providerAuthority + "/folder");
		MailProvider.historyUri = Uri.parse("content://" + AppConstants.providerAuthority + "/history");
		MailProvider.messageUri = Uri.parse("content://" + AppConstants.providerAuthority + "/message");
		MailProvider.notificationUri = Uri.parse("content://" + AppConstants.providerAuthority + "/notification");
		MailProvider.popupUri = Uri.parse("content://" + AppConstants.providerAuthority + "/popup");
		MailProvider.msgUri = Uri.parse("content://" + AppConstants.providerAuthority + "/msg");
		MailProvider.profileUri = Uri.parse("content://" + AppConstants.providerAuthority + "/profile");
		MailProvider.scheduleUri = Uri.parse("content://" + AppConstants.providerAuthority + "/schedule");
		MailProvider.triggerUri = Uri.parse("content://" + AppConstants.providerAuthority + "/trigger");
		MailProvider.vibrateUri = Uri.parse("content://" + AppConstants.providerAuthority + "/vibrate");
	}

	/**
	 * Table URIs shared by every nested class. Each stays null until initUris assigns it, and the
	 * methods that read a field without a null check depend on initUris having run first.
	 */
	public static Uri batteryAlertUri;
	public static Uri accountUri;
	public static Uri alertUri;
	public static Uri autoRespondUri;
	public static Uri cannedUri;
	public static Uri contactUri;
	public static Uri dataUri;
	public static Uri emailUri;
	public static Uri ewsUri;
	public static Uri folderUri;
	public static Uri historyUri;
	public static Uri messageUri;
	public static Uri notificationUri;
	public static Uri popupUri;
	public static Uri msgUri;
	public static Uri profileUri;
	public static Uri scheduleUri;
	public static Uri triggerUri;
	public static Uri vibrateUri;

	/**
	 * Seeds first-run data in a fixed order: a profile if none exists, then a default alert for
	 * messageType 0 (email), then one for messageType 1 (SMS). A step is skipped when its row
	 * already exists, and the method returns at the first failed insert, so a failed profile means
	 * no alerts are attempted. Being synchronized on the class, two callers in one process cannot
	 * interleave the check and the insert.
	 */
	public static synchronized void setupDefaults(Context context) {
		int profileId = -1;
		// This branch only logs when the URIs are still unset; the first call that initializes
		// them is Profile.hasProfile below.
		if(MailProvider.profileUri == null) {
			try {
				int perm = context.getApplicationContext().checkCallingOrSelfPermission("foo");
				Log.w(TAG, "Ran operation on provider because it hasn't been constructed: " + perm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// hasProfile runs initUris when needed, and this is what sets alertUri before the Alert
		// checks below use it without their own null check.
		if(!Profile.hasProfile(context)) {
			profileId = Profile.createDefaultProfile(context);
			// createDefaultProfile signals a failed insert by returning -1.
			if(profileId == -1) {
				Logger.error(TAG, "Cannot setup default profile");
				return;
			} else {
				Logger.info(TAG, "Profile setup");
			}
		}
		// hasEmailAlert and hasSmsAlert look only for rows with type 1, which createDefaultAlert
		// writes; alerts made by createAlertWithOptions use type 0 and don't count as defaults.
		if(!Alert.hasEmailAlert(context)) {
			if(!Alert.createDefaultAlert(context, profileId, 0)) {
				Logger.error(TAG, "Cannot setup default email alert");
				return;
			} else {
				Logger.info(TAG, "Email default alert created");
			}			
		}
		if(!Alert.hasSmsAlert(context)) {
			if(!Alert.createDefaultAlert(context, profileId, 1)) {
				Logger.error(TAG, "Cannot setup default SMS alert");
				return;
			} else {
				Logger.info(TAG, "SMS default alert created");
			}			
		}
		return;
	}

	/**
	 * Reads and seeds the profile table.
	 */
	public static class Profile {
		private static final String TAG = "com.pelvofen.mailapplib.j.a$o";

		/**
		 * True when the profile table returns at least one row; a null cursor counts as no
		 * profile. The finally block closes the cursor on either return.
		 */
		static boolean hasProfile(Context context) {
			if(MailProvider.profileUri == null) initUris();
			Cursor c = null;
			ContentResolver cr = context.getContentResolver();
			try {
				c = cr.query(MailProvider.profileUri, null, null, null, null);
				if(c != null && c.getCount() > 0)
					return true;
				else
					return false;
			} finally {
				if(c != null)
					c.close();
			}
		}
		/**
		 * Inserts a profile row with active 0 and count 1, named from the localized default
		 * string, and records the new id under the active_profile_id preference. Returns that id,
		 * or -1 when the insert gives no URI.
		 */
		static int createDefaultProfile(Context context) {
			if(MailProvider.profileUri == null) initUris();
			int profileId = -1;
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("active", 0);
			cv.put("count", 1);
			cv.put("name", context.getString(R.string.default_profile));
			Uri uri = cr.insert(MailProvider.profileUri, cv);
			// A null URI is the only failure signal here; it is logged and -1 is returned without
			// touching preferences.
			if(uri == null) {
				Log.e(TAG, "Insert failed: default profile");
			} else {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
				// The id is the second path segment of the returned row URI: for .../profile/5 the
				// segments are profile and 5, giving 5. A URI without a numeric second segment
				// makes parseInt throw instead of returning -1.
				profileId = Integer.parseInt(uri.getPathSegments().get(1));
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background.
				sp.edit().putInt("active_profile_id", profileId).apply();
			}
			return profileId;
		}
		/**
		 * Reads the name column for one profile id. Returns "" when the cursor is null or no row
		 * matches, and the first row when several match; it reads profileUri directly, so initUris
		 * must have run.
		 */
		public static String getProfileName(Context context, String id) {
			String profileName = "";
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			try {
				c = cr.query(MailProvider.profileUri, null, "_id=?", new String[] {id}, null);
				if((c == null) || (c.getCount() == 0))
					return profileName;
				c.moveToFirst();
				profileName = c.getString(c.getColumnIndex("name"));								
			} finally {
				if(c != null)
					c.close();
			}
			return profileName;
		}
	}

	public static class VibrateStore {
		/**
		 * Turns a comma-separated id string into longs, e.g. "3,7,12" gives {3, 7, 12}.
		 * String.split drops trailing empty pieces, so "3,7," gives {3, 7}, but an empty string or
		 * a piece with spaces such as "3, 7" makes Long.parseLong throw NumberFormatException, and
		 * a null string throws NullPointerException.
		 */
		public static long[] parseIdList(String idList) {
			String[] ids = idList.split(",");
			long[] longs = new long[ids.length];
			int i = 0;
			for(String id : ids) {
				longs[i++] = Long.parseLong(id);
			}
			return longs;
		}

		/**
		 * Copies the first matching vibrate row into a ContentValues. Unlike the Notifications and
		 * Accounts lookups, a missing row gives an empty ContentValues rather than null, so an
		 * empty result is what means not found.
		 */
		public static ContentValues readVibrate(Context context, String id) {
			ContentValues cv = new ContentValues();
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			try {
				c = cr.query(MailProvider.vibrateUri, null, "_id=?", new String[] { id }, null);
				if(c != null && c.getCount() > 0) {
					c.moveToFirst();
					DatabaseUtils.cursorRowToContentValues(c, cv);
				}
			} finally {
				if(c != null)
					c.close();
			}
			return cv;
		}
	}

	/**
	 * Alert row creation, plus nested lookup tables for the alert settings the rows store.
	 */
	public static class Alert {
		private static final String TAG = "com.pelvofen.mailapplib.j.a$d";

		/**
		 * Builds the default alert for one messageType (setupDefaults passes 0 for email and 1 for
		 * SMS): one play, no repeat, a one-minute repeat interval, the default sound and the
		 * current text-to-speech preferences. It is stored with type 1 so hasEmailAlert and
		 * hasSmsAlert can find it. Returns false only when the insert gives no URI, and unlike
		 * createAlertWithOptions it writes no trigger row.
		 */
		public static boolean createDefaultAlert(Context context, int profileId, int messageType) {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("name", context.getString(R.string.default_alert));
			cv.put("fireOrder", 0);
			cv.put("overrideSilent", 0);
			cv.put("overrideVolume", 4);
			cv.put("profile_id", profileId);
			cv.put("repeat", 0);
			cv.put("repeatCount", 1);
			cv.put("repeatInterval", 60000);
			applyDefaultSound(context, cv);
			cv.put("type", 1);
			applyTtsPrefs(context, cv, messageType);
			cv.put("messageType", messageType);
			// ttsOn is added only when the build-time flag is set; otherwise the row is inserted
			// without that column.
			if(AppConstants.ttsEnabled) {
				cv.put("ttsOn", 1);
			}
			Uri uri = cr.insert(MailProvider.alertUri, cv);
			if(uri == null) {
				Log.e(TAG, "insert failed: default alert");
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Checks for a default email alert, a row with type 1 and messageType 0, fetching only
		 * _id. It reads alertUri without calling initUris; setupDefaults covers this by calling
		 * Profile.hasProfile first.
		 */
		private static boolean hasEmailAlert(Context context) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			try {
				c = cr.query(MailProvider.alertUri, new String[] { "_id" }, "type=1 AND messageType=?", new String[] {"0"}, null);
				if((c != null) && c.getCount() > 0) {
					return true;
				}
			} finally {
				if(c != null)
					c.close();
			}
			return false;
		}

		/**
		 * Same check as hasEmailAlert but for messageType 1, with both values bound as selection
		 * arguments.
		 */
		static boolean hasSmsAlert(Context context) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			try {
				c = cr.query(MailProvider.alertUri, new String[] { "_id" }, "type=? AND messageType=?", new String[] {"1", "1"}, null);
				if((c != null) && c.getCount() > 0) {
					Log.i(TAG, "has default");
					return true;
				}
			} finally {
				if(c != null)
					c.close();
			}
			return false;
		}

		/**
		 * Shorthand for createAlertWithOptions with the default sound (-1), no vibrate id and not
		 * spam. name is passed as the trigger value, which that method also stores as the alert's
		 * name.
		 */
		public static Uri createAlert(Context context, int profileId, int triggerType, String name, int fireOrder, int messageType) {
			return createAlertWithOptions(context, profileId, triggerType, name, fireOrder, messageType, -1, null, null, null, false);
		}

		/**
		 * Inserts a user alert (type 0) and then its trigger row. soundType -1 selects the default
		 * sound and ignores displayName and soundFile; any other value stores all three as given.
		 * vibrateId and isSpam are written only when set. Returns the alert's row URI, or null
		 * when the alert insert fails, in which case no trigger is written.
		 */
		public static Uri createAlertWithOptions(Context context, int profileId, int triggerType, String triggerValue,
				int fireOrder, int messageType, int soundType, String displayName, String soundFile, String vibrateId, boolean isSpam) {
			ContentResolver cr = context.getContentResolver();
			Uri pu = null;
			ContentValues cv = new ContentValues();
			/* Alert table */
			cv.put("profile_id", profileId);
			cv.put("name", triggerValue);
			cv.put("fireOrder", fireOrder);
			cv.put("overrideSilent", 0);
			cv.put("repeat", 0);
			cv.put("repeatCount", 1);
			cv.put("repeatInterval", 60000); /* One minute */
			if(isSpam)
			    cv.put("isSpam", 1);
			if(soundType == -1) { /* Default */
				applyDefaultSound(context, cv);
			} else {
				cv.put("soundType", soundType);
				cv.put("displayName", displayName);
				cv.put("soundFile", soundFile);
			}
			if(vibrateId != null) {
				cv.put("vibrateId", vibrateId);
			}
			cv.put("triggerType", triggerType);
			cv.put("type", 0);
			cv.put("messageType", messageType);
			applyTtsPrefs(context, cv, messageType);
			pu = cr.insert(MailProvider.alertUri, cv);
			// The trigger is linked by the alert id, taken from the second path segment of the
			// returned URI. Trigger type 5 gets no trigger row, and TriggerFormat has no label for
			// 5 either. A failed trigger insert is only logged, so a non-null return does not
			// prove the trigger row exists.
			if(pu != null) {
				if(triggerType != 5)
					Trigger.insertTrigger(context, pu.getPathSegments().get(1), triggerType, triggerValue);
				return pu;
			}
			return null;
		}

		/**
		 * Copies text-to-speech settings from the default shared preferences into the alert row,
		 * using the literal fallbacks when a preference is unset. Booleans become 1 or 0, and
		 * ttsBodyN defaults to -1. The subject prefix fallback depends on messageType: 0 gets
		 * "Subject" and any other value "Text".
		 */
		private static void applyTtsPrefs(Context context, ContentValues cv, int messageType) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			cv.put("ttsBefore", sp.getString("tts_before", ""));
			cv.put("ttsReadSender", sp.getBoolean("tts_read_sender", true) ? 1 : 0);
			cv.put("ttsPreSender", sp.getString("tts_pre_sender", "Message From"));
			if(messageType == 0) {
				cv.put("ttsPreSubjecct", sp.getString("tts_pre_subject", "Subject"));
			} else {
				cv.put("ttsPreSubjecct", sp.getString("tts_pre_subject", "Text"));
			}
			cv.put("ttsReadSubject", sp.getBoolean("tts_read_subject", true) ? 1 : 0);
			cv.put("ttsReadBody", sp.getBoolean("tts_read_body", false) ? 1 : 0);
			cv.put("ttsPreBody", sp.getString("tts_pre_body", "Message Body"));
			cv.put("ttsBodyN", sp.getInt("tts_body_n", -1));
			cv.put("ttsAfter", sp.getString("tts_after", ""));
		}

		/**
		 * Always sets displayName, soundType and soundFile together. With bundled sound enabled it
		 * uses the app's own sound path and type; otherwise it stores type 64 and the string form
		 * of the system default-notification URI, which points at the user's current default
		 * setting rather than a fixed file.
		 */
		private static void applyDefaultSound(Context context, ContentValues cv) {
			if(AppConstants.Features.Capabilities.bundledSound) {
				cv.put("displayName", context.getString(R.string.default_sound_name));
				cv.put("soundType", AppConstants.DEFAULT_SOUND_TYPE);
				cv.put("soundFile", AppConstants.defaultAlertSoundPath);
			} else {
				cv.put("displayName", "Default");
				cv.put("soundType", 64);
				Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				cv.put("soundFile", defaultSound.toString());
			}
		}
		public static class Priority {
			/**
			 * Maps priority -2 to 2 to a label resource; any other value is labelled normal.
			 */
			public static int getPriorityLabel(int priority) {
				int label = 0;
				switch(priority) {
				case 1:
					label = R.string.high;
					break;
				case -1:
					label = R.string.low;
					break;
				case 0:
					label = R.string.normal;
					break;
				case 2:
					label = R.string.very_high;
					break;
				case -2:
					label = R.string.very_low;
					break;
				default:
					label = R.string.normal;
					break;
				}
				return label;
			}

			/**
			 * Scales for priorities -2 to 2 are 0.5, 0.75, 1, 1.5 and 2. Values outside that range
			 * get 0.16 here, so priority 3 is labelled normal by getPriorityLabel but scaled 0.16.
			 */
			public static float getPriorityScale(int priority) {
				float scale = 0.16f;
				switch(priority) {
				case 1:
					scale = 1.5f;
					break;
				case -1:
					scale = 0.75f;
					break;
				case 0:
					scale = 1f;
					break;
				case 2:
					scale = 2f;
					break;
				case -2:
					scale = 0.5f;
					break;
				default:
					scale = 0.16f;
					break;
				}
				return scale;
			}
		}
		public static class RepeatInterval {
			/**
			 * The interval is in milliseconds: 60000, 120000, 300000 and 600000 name one, two,
			 * five and ten minutes. Any other value, including 0, reads as continuous.
			 */
			public static String getRepeatIntervalLabel(Context context, int interval) {
				String label = "";
				switch(interval) {
				case 60000:
					label = context.getString(R.string.one_minute);
					break;
				case 120000:
					label = context.getString(R.string.two_minutes);
					break;
				case 300000:
					label = context.getString(R.string.five_minutes);
					break;
				case 600000:
					label = context.getString(R.string.ten_minutes);
					break;
				default:
					label = context.getString(R.string.continuous);
					break;
				}
				return label;
			}
		}
		public static class RepeatCount {
			/**
			 * Counts 1 to 4 get their number; any other count, such as 0 or 5, reads as until the
			 * app opens.
			 */
			public static String getRepeatCountLabel(Context context, int count) {
				String label = "";
				switch(count) {
				case 1:
					label = context.getString(R.string.one);
					break;
				case 2:
					label = context.getString(R.string.two);
					break;
				case 3:
					label = context.getString(R.string.three);
					break;
				case 4:
					label = context.getString(R.string.four);
					break;
				default:
					label = context.getString(R.string.until_app_opens);
					break;
				}
				return label;
			}
		}
		public static class TextSpacing {
			/**
			 * Same -2 to 2 scale as the other label maps, with unknown values shown as normal.
			 */
			public static int getTextSpacingLabel(int spacing) {
				int label = 0;
				switch(spacing) {
				case 2:
					label = R.string.very_long;
					break;
				case 1:
					label = R.string.long_str;
					break;
				case 0:
					label = R.string.normal;
					break;
				case -1:
					label = R.string.short_string;
					break;
				case -2:
					label = R.string.very_short;
					break;
				default:
					label = R.string.normal;
					break;
				}
				return label;
			}
			/**
			 * Replaces every newline in body: 2 turns each one into eight newlines, 1 into four, 0
			 * and unknown values into two, -1 leaves the text unchanged, and -2 joins lines with
			 * single spaces. For example "a\nb" at 1 becomes a, four newlines, then b. A null body
			 * throws NullPointerException except at -1, where it is returned as is.
			 */
			public static String applyTextSpacing(int textSpacing, String body) {
				String newBody = body;
				switch(textSpacing) {
				case 2:
					newBody = body.replace("\n","\n\n\n\n\n\n\n\n");
					break;
				case 1:
					newBody = body.replace("\n","\n\n\n\n");
					break;
				case 0:
					newBody = body.replace("\n","\n\n");
					break;
				case -1:
					newBody = body;
					break;
				case -2:
					newBody = body.replace("\n"," ");
					break;
				default:
					newBody = body.replace("\n","\n\n");
					break;
				}
				return newBody;
			}
		}
		public static class SpeechRate {
			/**
			 * Rates -2 to 2 map to very slow through very fast; unknown rates are labelled normal.
			 */
			public static int getSpeechRateLabel(int rate) {
				int label = 0;
				switch(rate) {
				case 2:
					label = R.string.very_fast;
					break;
				case 1:
					label = R.string.fast;
					break;
				case 0:
					label = R.string.normal;
					break;
				case -1:
					label = R.string.slow;
					break;
				case -2:
					label = R.string.very_slow;
					break;
				default:
					label = R.string.normal;
					break;
				}
				return label;
			}
			/**
			 * Rates -2 to 2 scale from 0.5 to 2; unknown rates get 0.82 rather than the normal 1.
			 */
			public static float getSpeechRateScale(int rate) {
				float scale = 0.82f;
				switch(rate) {
				case 1:
					scale = 1.5f;
					break;
				case 0:
					scale = 1f;
					break;
				case -1:
					scale = 0.75f;
					break;
				case 2:
					scale = 2f;
					break;
				case -2:
					scale = 0.5f;
					break;
				default:
					scale = 0.82f;
					break;
				}
				return scale;
			}
		}
	}

	public static class Trigger {
		/**
		 * Inserts one trigger row for an alert, with fireOrder 0. alertId is the id string taken
		 * from the alert's row URI. Failures are only logged, together with the values that were
		 * sent.
		 */
		public static void insertTrigger(Context context, String alertId, int triggerType, String triggerValue) {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("alert_id", alertId);
			cv.put("triggerType", triggerType);
			cv.put("triggerValue", triggerValue);
			cv.put("fireOrder", 0);
			Uri uri = cr.insert(MailProvider.triggerUri, cv);
			if(uri == null)
				Log.e(TAG, "insert failed: " + cv);
		}
		public static class TriggerFormat {
			/**
			 * Formats a localized label with triggerValue substituted for types 0 to 4, 7, 8 and
			 * 10. Types 6, 9 and 11 use fixed strings and ignore the value, and type 5 and unknown
			 * types give "".
			 */
			public static String getTriggerLabel(Context context, int triggerType, String triggerValue) {
				switch(triggerType) {
				case 0:			
					return String.format(context.getString(R.string.domain_format), triggerValue);

				case 1:
					return String.format(context.getString(R.string.account_format), triggerValue);

				case 2:
					return String.format(context.getString(R.string.sender_format), triggerValue);

				case 3:
					return String.format(context.getString(R.string.subject_format), triggerValue);

				case 4:
					return String.format(context.getString(R.string.recipient_format), triggerValue);

				case 6:
					return context.getString(R.string.priority_format);

				case 7:
					return String.format(context.getString(R.string.phone_number_format), triggerValue);

				case 8:
					return String.format(context.getString(R.string.sms_text_format), triggerValue);

				case 9:
					return context.getString(R.string.sender_contact);

				case 10:
					return String.format(context.getString(R.string.email_body_format), triggerValue);

				case 11:
					return context.getString(R.string.sender_favorite_contact);

				default:
					return "";
				}
			}
		}
	}

	public static class Schedule {
		public static class ScheduleText {
			/**
			 * days is a bit mask with Monday in bit 0 (1) through Sunday in bit 6 (64); all seven
			 * bits set, 127, give the every-day string. Otherwise the set days are joined by
			 * single spaces in Monday-to-Sunday order, e.g. 5 (1 + 4) gives Monday then Wednesday,
			 * and 0 gives "". Higher bits are ignored, so 255 is not equal to 127 and lists all
			 * seven days one by one.
			 */
			public static String getDaysText(Context context, int days) {
				StringBuilder sb = new StringBuilder();
				if(days == 127) {
					sb.append(context.getString(R.string.every_day));
				} else {
					if((days & 1) == 1) {
						sb.append(context.getString(R.string.mon));
					}
					if((days & 2) == 2) {
						// Adds a separator only after some day is already present, so the text
						// never starts with a space.
						if(sb.length() > 0) sb.append(" ");
						sb.append(context.getString(R.string.tue));
					}
					if((days & 4) == 4) {
						if(sb.length() > 0) sb.append(" ");
						sb.append(context.getString(R.string.wed));
					}
					if((days & 8) == 8) {
						if(sb.length() > 0) sb.append(" ");
						sb.append(context.getString(R.string.thu));
					}
					if((days & 16) == 16) {
						if(sb.length() > 0) sb.append(" ");
						sb.append(context.getString(R.string.fri));
					}
					if((days & 32) == 32) {
						if(sb.length() > 0) sb.append(" ");
						sb.append(context.getString(R.string.sat));
					}
					if((days & 64) == 64) {
						if(sb.length() > 0) sb.append(" ");
						sb.append(context.getString(R.string.sun));
					}
				}
				return sb.toString();
			}
		}
	}

	public static class Backgrounds {
		/**
		 * Maps a stored background code to a drawable. -1 is passed through unchanged instead of
		 * becoming a drawable id, and unlisted codes such as 5 or 16 fall back to the same
		 * drawable as 1.
		 */
		public static int getBackgroundResource(int background) {
			switch(background) {
			case -1:
				return -1;
			case 0:
				return R.drawable.dark_bg;
			case 1:
				return R.drawable.bg_abstract_navy;
			case 2:
				return R.drawable.bg_bright_fractal;
			case 3:
				return R.drawable.bg_broken_glass_dark;
			case 4:
				return R.drawable.bg_broken_glass_light;
			case 6:
				return R.drawable.bg_green_fireflys;
			case 7:
				return R.drawable.bg_grey_flowers;
			case 8:
				return R.drawable.bg_mountain_sky;
			case 9:
				return R.drawable.bg_pink_ballet;
			case 10:
				return R.drawable.bg_red_raindrops;
			case 11:
				return R.drawable.bg_blue_galaxy;
			case 12:
				return R.drawable.bg_striking_colors;
			case 13:
				return R.drawable.bg_yellow_sunflower;
			case 14:
				return R.drawable.bg_surreal_wisp;
			case 15:
				return R.drawable.bg_silver_cubes;
			case 50:
				return R.drawable.bg_material_dark;
			case 51:
				return R.drawable.bg_material_light;
			default:
				return R.drawable.bg_abstract_navy;
			}
		}
		public static class PopupStyle {
			/**
			 * 0 is text, 1 icons and 2 text with icons; any other value gives the generic
			 * command-style string.
			 */
			public static int getPopupStyleResource(int style) {
				int popupStyle = R.string.popup_command_style;
				switch(style) {
				case 1:
					popupStyle = R.string.icons;
					break;
				case 0:
					popupStyle = R.string.popup_command_style_text;
					break;
				case 2:
					popupStyle = R.string.popup_command_style_text_icons;
					break;
				default:
					popupStyle = R.string.popup_command_style;
					break;
				}
				return popupStyle;
			}
		}
		public static class FontSize {
			/**
			 * Size codes 14, 16, 18, 20, 23, 28 and 33 map to labels from smallest to largest;
			 * unknown sizes share the smallest label with 14.
			 */
			public static int getFontSizeResource(int size) {
				int fontResourceId = R.string.smallest;
				switch(size) {
				case 33:
					fontResourceId = R.string.largest;
					break;
				case 23:
					fontResourceId = R.string.large;
					break;
				case 20:
					fontResourceId = R.string.normal;
					break;
				case 18:
					fontResourceId = R.string.small;
					break;
				case 28:
					fontResourceId = R.string.very_large;
					break;
				case 16:
					fontResourceId = R.string.very_small;
					break;
				case 14:
				default:
					fontResourceId = R.string.smallest;
					break;
				}
				return fontResourceId;
			}
			/**
			 * Shifts the three smallest codes down by one: 14 to 13, 16 to 15 and 18 to 17. Other
			 * sizes, e.g. 20, come back unchanged.
			 */
			public static int normalizeFontSize(int size) {
				int fontSize = size;
				switch(size) {
				case 14:
					fontSize = 13;
					break;
				case 16:
					fontSize = 15;
					break;
				case 18:
					fontSize = 17;
					break;
				default:
					break;
				}
				return fontSize;
			}
		}
		public static class LayoutStyle {
			/**
			 * 0 gives flat; 1 and any other value give minimal.
			 */
			public static int getLayoutStyleResource(int style) {
				int layoutStyle = R.string.minimal;
				switch(style) {
				case 1:
					layoutStyle = R.string.minimal;
					break;
				case 0:
					layoutStyle = R.string.flat;
					break;
				default:
					layoutStyle = R.string.minimal;
					break;				
				}
				return layoutStyle;
			}
		}
	}	

	public static class WearableDevices {
		/**
		 * One entry in devices: its id equals its index in that array, with resource ids for its
		 * icon and help texts and an options block.
		 */
		public static class WearableDevice {
			public static class WearableOptions {
				/**
				 * Every capability starts false and vibrateCount starts at 3; the static block
				 * below overrides only some of them per device.
				 */
				public boolean supportsNotifications = false;
				public boolean supportsSound = false;
				public boolean supportsVibrate = false;
				public boolean supportsReply = false;
				public boolean supportsVibrateOnly = false;
				public int vibrateCount = 3;
				public boolean useDefault = false;
			}
			public int id;
			public int iconId;
			/**
			 * notesBody and commandInstructions stay 0 for the entries that don't set them, ids 2
			 * to 6.
			 */
			public int notesBody;
			public int commandInstructions;
			public final WearableOptions options = new WearableOptions();
		}
		/**
		 * Fixed table of eight devices filled once in the static block. Slot i holds the device
		 * whose id is i, so an id can index the array directly. The elements are shared instances,
		 * so a change to one entry's options is seen by every reader.
		 */
		public static final WearableDevice[] devices = new WearableDevice[8];
		static {
			WearableDevice temp = new WearableDevice();
			temp.id = 0;
			temp.iconId = R.drawable.ic_list_toq;
			temp.options.supportsNotifications = true;
			temp.options.supportsSound = false;
			temp.options.supportsReply = true;
			temp.options.supportsVibrateOnly = true;
			temp.options.vibrateCount = 5;
			temp.notesBody = R.string.toq_notes_body;
			temp.commandInstructions = R.string.toq_command_instructions;
			temp.options.supportsVibrate = true;
			devices[0] = temp;
			temp = new WearableDevice();
			temp.id = 1;
			temp.iconId = R.drawable.ic_list_liveware;
			temp.options.supportsNotifications = true;
			temp.options.supportsSound = false;
			temp.options.supportsReply = true;
			temp.options.supportsVibrateOnly = true;
			temp.notesBody = R.string.sony_notes_body;
			temp.commandInstructions = R.string.sony_command_instructions;
			devices[1] = temp;
			temp = new WearableDevice();
			temp.id = 2;
			temp.iconId = R.drawable.ic_list_pebble;
			temp.options.supportsNotifications = false;
			temp.options.supportsSound = false;
			temp.options.supportsReply = false;
			temp.options.supportsVibrateOnly = false;
			devices[2] = temp;
			temp = new WearableDevice();
			temp.id = 3;
			temp.iconId = R.drawable.ic_list_pebble;
			temp.options.supportsNotifications = true;
			temp.options.supportsSound = true;
			temp.options.supportsReply = false;
			temp.options.supportsVibrateOnly = false;
			devices[3] = temp;
			temp = new WearableDevice();
			temp.id = 4;
			temp.iconId = R.drawable.ic_list_liveview;
			temp.options.supportsNotifications = false;
			temp.options.supportsSound = false;
			temp.options.supportsReply = false;
			temp.options.supportsVibrateOnly = false;
			devices[4] = temp;
			temp = new WearableDevice();
			temp.id = 5;
			temp.iconId = R.drawable.ic_list_metawatch;
			temp.options.supportsNotifications = false;
			temp.options.supportsSound = true;
			temp.options.supportsReply = false;
			temp.options.supportsVibrateOnly = false;
			devices[5] = temp;
			temp = new WearableDevice();
			temp.id = 6;
			temp.iconId = R.drawable.ic_list_motoactv;
			temp.options.supportsNotifications = false;
			temp.options.supportsSound = false;
			temp.options.supportsReply = false;
			temp.options.supportsVibrateOnly = false;
			devices[6] = temp;
			temp = new WearableDevice();
			temp.id = 7;
			temp.iconId = R.drawable.ic_list_wear;
			temp.options.supportsNotifications = true;
			temp.options.supportsSound = false;
			temp.options.supportsReply = false;
			temp.options.supportsVibrateOnly = true;
			temp.options.vibrateCount = 3;
			temp.options.useDefault = true;
			temp.notesBody = R.string.toq_notes_body;
			temp.commandInstructions = R.string.wear_command_instructions;
			devices[7] = temp;
		}
		public static class WearableDeviceNames {
			/**
			 * Maps device ids 0 to 7 to name resources; unknown ids return -1. Ids 2 and 3 share
			 * one icon but have different names.
			 */
			public static int getDeviceName(int device) {
				int name = -1;
				switch(device) {
				case 1:
					name = R.string.liveware;
					break;
				case 4:
					name = R.string.liveview;
					break;
				case 0:
					name = R.string.toq;
					break;
				case 2:
					name = R.string.pebble;
					break;
				case 3:
					name = R.string.pebble_app;
					break;
				case 5:
					name = R.string.metawatch;
					break;
				case 6:
					name = R.string.motoactv;
					break;
				case 7:
					name = R.string.android_wear;
					break;
				default:
					break;
				}
				return name;
			}

			/**
			 * Uses the same ids and icons as the devices table; unknown ids return -1 instead of a
			 * drawable.
			 */
			public static int getDeviceIcon(int device) {
				int icon = -1;
				switch(device) {
				case 1:
					icon = R.drawable.ic_list_liveware;
					break;
				case 4:
					icon = R.drawable.ic_list_liveview;
					break;
				case 0:
					icon = R.drawable.ic_list_toq;
					break;
				case 2:
					icon = R.drawable.ic_list_pebble;
					break;
				case 3:
					icon = R.drawable.ic_list_pebble;
					break;
				case 5:
					icon = R.drawable.ic_list_metawatch;
					break;
				case 6:
					icon = R.drawable.ic_list_motoactv;
					break;
				case 7:
					icon = R.drawable.ic_list_wear;
					break;
				default:
					break;
				}
				return icon;
			}
		}
	}

	public static class AlertIcon {
		/**
		 * Picks a list icon from a messageType code: 256 and 128 get their own icons, 2 and 4 the
		 * silent icon, and 8 and 32 the override icon only when useAlertIcon is true. Everything
		 * else, including 8 and 32 when the flag is false, gets the plain alert icon. The switch
		 * matches whole values, so 10 falls to the default.
		 */
		public static int getAlertIcon(int messageType, boolean useAlertIcon) {
			int icon = 0;
			switch(messageType) {
			case 256:
				icon = R.drawable.ic_list_sms;
				break;
			case 128:
				icon = R.drawable.ic_list_mail;
				break;
			case 2:
			case 4:
				icon = R.drawable.ic_list_silent;
				break;
			case 8:
			case 32:
				if(!useAlertIcon)
					icon = R.drawable.ic_list_alert;
				else
					icon = R.drawable.ic_list_override;
				break;
			default:
				icon = R.drawable.ic_list_alert;
				break;
			}
			return icon;
		}
	}

	public static class AlertStateText {
		/**
		 * 0 is disabled, 1 enabled, 2 do nothing and 3 non-final; unknown states read as enabled.
		 */
		public static int getStateText(int state) {
			int stateId = 0;
			switch(state) {

			case 2:
				stateId = R.string.state_do_nothing;
				break;
			case 1:
				stateId = R.string.state_enabled;
				break;
			case 0:
				stateId = R.string.state_disabled;
				break;
			case 3:
				stateId = R.string.state_non_final;
				break;

			default:
				stateId = R.string.state_enabled;
				break;
			}
			return stateId;
		}
	}

	public static class AlertTypeIcon {
		/**
		 * 1 gets the SMS type icon and 0 the email icon; any other type gets the transparent
		 * drawable.
		 */
		public static int getTypeIcon(int messageType) {
			int icon = 0;
			switch(messageType) {
			case 1:
				icon = R.drawable.ic_type_sms;
				break;
			case 0:
				icon = R.drawable.ic_type_email;
				break;
			default:
				icon = R.drawable.transparent;
				break;
			}
			return icon;
		}
		/**
		 * Types 0 and 1 share the alert table, and 2 and 3 map to the battery-alert and data
		 * tables. Other types return null, and because the current field value is returned, the
		 * result is also null before initUris runs.
		 */
		public static Uri getTypeUri(int messageType) {
			switch(messageType) {
			case 1:
			case 0:
				return MailProvider.alertUri;
			case 2:
				return MailProvider.batteryAlertUri;
			case 3:
				return MailProvider.dataUri;
			default:
				return null;
			}
		}
	}
	public static class AlertFlagIcon {
		/**
		 * Same as getFlagIconFor with the flag false, so 8, 16, 32 and 64 get the plain alert
		 * icon.
		 */
		public static int getFlagIcon(int overrideFlags) {
			return getFlagIconFor(overrideFlags, false);
		}
		/**
		 * True only for the exact values 1, 2 and 4; the switch compares the whole int, so 3 or 6
		 * return false.
		 */
		public static boolean isSilentFlag(int overrideFlags) {
			boolean ret = false;
			switch(overrideFlags) {
			case 1:
			case 2:
			case 4:
				ret = true;
				break;
			default:
				ret = false;
				break;
			}
			return ret;
		}
		/**
		 * Silent icon for 1, 2 and 4. For 8, 16, 32 and 64 the boolean picks the override icon
		 * over the alert icon, and any other value gets the alert icon.
		 */
		public static int getFlagIconFor(int overrideFlags, boolean emulator) {
			int icon = 0;
			switch(overrideFlags) {
			case 1:
			case 2:
			case 4:
				icon = R.drawable.ic_list_silent;
				break;
			case 8:
			case 16:
			case 32:
			case 64:
				if(emulator)
					icon = R.drawable.ic_list_override;
				else
					icon = R.drawable.ic_list_alert;
				break;
			default:
				icon = R.drawable.ic_list_alert;
				break;
			}
			return icon;
		}
	}

	public static class ContactPhone {
		/**
		 * Returns mobile_phone_number from the first contact row whose alias matches, requesting
		 * only that column. Returns null when no row matches or the cursor is null.
		 */
		public static String getContactPhone(Context context, String alias) {
			String[] columns = new String[] {
					"mobile_phone_number"
			};
			String path = null;
			Cursor c = null;
			try {
				ContentResolver cr = context.getContentResolver();
				c = cr.query(MailProvider.contactUri, columns, "alias=?", new String[] {alias}, null);
				if((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					path = c.getString(c.getColumnIndex("mobile_phone_number"));					
				}
			} finally {
				if(c != null)
					c.close();
			}
			return path;
		}
	}

	public static class MsgCleaner {
		/**
		 * Deletes every msg row whose account_id equals accountId. If initUris hasn't run it only
		 * logs a warning, and the delete count only decides which debug message is written.
		 */
		public static void clearAccountMsgs(Context context, String accountId) {
			ContentResolver cr = context.getContentResolver();
			if(msgUri == null) {
				Log.w(TAG, "Message table URI is null");
			} else {
				String selClause = "account_id=?";
				int res = cr.delete(msgUri, selClause, new String[] {accountId});
				if(res <= 0)
					Logger.debug(TAG, "clear state: no account state");
				else
					Logger.debug(TAG, "clear state: account state cleared");
			}
		}
	}

	@Deprecated
	public static class MessageCleaner {
		/**
		 * Same as MsgCleaner.clearAccountMsgs but against the message table.
		 */
		public static void clearAccountMessages(Context context, String accountId) {
			ContentResolver cr = context.getContentResolver();
			if(messageUri == null) {
				Log.w(TAG, "Message table URI is null");
			} else {
				String selClause = "account_id=?";
				int res = cr.delete(messageUri, selClause, new String[] {accountId});
				if(res <= 0)
					Logger.debug(TAG, "clear state: no account state");
				else
					Logger.debug(TAG, "clear state: account state cleared");
			}
		}
	}

	public static class EwsState {
		/**
		 * Deletes the ews row whose _id equals the account id, so rows in that table are keyed by
		 * account id. ewsUri must already be set by initUris.
		 */
		public static void clearEwsState(Context context, String accountId) {
			ContentResolver cr = context.getContentResolver();
			String selClause = "_id=?";
			int res = cr.delete(ewsUri, selClause, new String[] {accountId});
			if(res <= 0)
				Logger.debug(TAG, "clear state: no EWS account state");
			else
				Logger.debug(TAG, "clear state: EWS account state cleared");
		}
	}

	public static class Notifications {
		/**
		 * Returns every column of the notification row as ContentValues, or null when there is no
		 * row. The values are copied before finally closes the cursor, so the result stays usable
		 * afterwards.
		 */
		public static ContentValues getNotification(Context context, int notificationId) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			try {
				c = cr.query(MailProvider.notificationUri, null, "_id=?", new String[] { Integer.toString(notificationId) }, null);
				if((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);
					return cv;
				} else {
					return null;
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
		}

		/**
		 * Marks the notification by setting cancelled to 1 rather than deleting the row. Returns
		 * true only when exactly one row was updated, so an unknown id gives false.
		 */
		public static boolean cancelNotification(Context context, int notificationId) {
			ContentValues cv = new ContentValues();
			cv.put("cancelled", 1);
			ContentResolver cr = context.getContentResolver();
			int res = cr.update(MailProvider.notificationUri, cv, "_id=?", new String[] { Integer.toString(notificationId) });
			if(res == 1)
				return true;
			else
				return false;
		}

		/**
		 * Takes the id as a string, unlike cancelNotification. Returns true only when exactly one
		 * row changes.
		 */
		public static boolean setSpamStatus(Context context, String notificationId, int spamStatus) {
			ContentValues cv = new ContentValues();
			cv.put("spam_status", spamStatus);
			ContentResolver cr = context.getContentResolver();
			int res = cr.update(MailProvider.notificationUri, cv, "_id=?", new String[] { notificationId });
			if(res == 1)
				return true;
			else
				return false;
		}

		/**
		 * Writes status, confidence and reason in a single update call; returns true only when
		 * exactly one row was updated.
		 */
		public static boolean setSpamDetails(Context context, String notificationId, int spamStatus, double spamConfidence, int spamReason) {
			ContentValues cv = new ContentValues();
			cv.put("spam_status", spamStatus);
			cv.put("spam_confidence", spamConfidence);
			cv.put("spam_reason", spamReason);
			ContentResolver cr = context.getContentResolver();
			int res = cr.update(MailProvider.notificationUri, cv, "_id=?", new String[] { notificationId });
			if(res == 1)
				return true;
			else
				return false;
		}
	}

	public static class Accounts {
		/**
		 * Counts accounts with hidden=0, fetching only _id. Returns 0 when there is no resolver or
		 * the query gives a null cursor, and calls initUris lazily, so it works even if
		 * setupDefaults never ran.
		 */
		public static int countVisibleAccounts(Context context) {
			int count = 0;
			ContentResolver cr = context.getContentResolver();
			if(cr == null) return count;
			if(MailProvider.accountUri == null)
				MailProvider.initUris();
			Cursor c = null;
			try {
				String[] columns = new String[] {
						"_id"
				};
				c = cr.query(MailProvider.accountUri, columns, "hidden=0", null, null);
				if(c != null)
					count = c.getCount();
				// Returning inside try still runs the finally block, which closes the cursor after
				// the count is read.
				return count;
			} finally {
				if(c != null)
					c.close();
			}
		}
		/**
		 * Returns the matching account row as ContentValues, or null when no row matches. It reads
		 * accountUri directly, so initUris must have run.
		 */
		public static ContentValues getAccountValues(Context context, int accountId) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
			ContentValues cv = new ContentValues();
			try {
				c = cr.query(MailProvider.accountUri, null, "_id=?", new String[] { Integer.toString(accountId) }, null);
				if((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					DatabaseUtils.cursorRowToContentValues(c, cv);
					return cv;
				} else {
					return null;
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
		}

		/**
		 * One preset server entry. The fields marked final hold the same value in every entry, so
		 * the ServerTable getters that read them (security, auth, path type, path, suffix, port
		 * offsets, retry count, max size, idle timeout) return the same result whatever indices
		 * are passed.
		 */
		public static class ServerSettings {
			final String smtpUser = "";

			public int type;
			int accountTypeId;
			int id;
			String imapHost;
			String smtpHost;
			String smtpPort;
			/**
			 * Default mailbox name; the preset at index 4 sets "Inbox" instead.
			 */
			String inbox = "INBOX";
			final int securityType = 0;
			final int authType = 0;
			final int pathType = 0;
			final int portOffset = -1;
			final int smtpPortOffset = -1;
			final int retryCount = 1;
			final String path = null;
			final int maxSize = -1;
			final String suffix = null;
			final int idleTimeout = -1;
			/**
			 * Defaults to true, but every preset in ServerTable sets it explicitly.
			 */
			boolean ssl = true;	
			int checkInterval;
			int pollMode;
			/**
			 * -1 by default; two presets at index 0 and index 7 store a string resource id here.
			 */
			private int iconId = -1;
			private boolean pushable = false;
		}

		/**
		 * Display record for one account type: a label resource, the type id and an icon drawable.
		 */
		public static class AccountType {
			public int labelId = 0;
			public int typeId = 0;
			public int iconId = 0;
		}

		public static class CheckIntervals {
			/**
			 * Reverse of getCheckIntervalLabel: matches the localized label text and returns
			 * milliseconds, with -1 for push. Text matching no label gives 600000, the same ten
			 * minutes the reverse map shows for unknown values, so a label round-trips, e.g. the
			 * five-minute label gives 300000 and back. A null interval throws
			 * NullPointerException.
			 */
			public static int parseCheckInterval(Context context, String interval) {
				int result = 0;
				if(interval.equals(context.getString(R.string.push_email))) {
					result = -1;
				} else if(interval.equals(context.getString(R.string.every_minute))) {
					result = 60000;
				} else if(interval.equals(context.getString(R.string.every_5_minutes))) {
					result = 300000;
				} else if(interval.equals(context.getString(R.string.every_10_minutes))) {
					result = 600000;
				} else if(interval.equals(context.getString(R.string.every_15_minutes))) {
					result = 900000;
				} else if(interval.equals(context.getString(R.string.every_30_minutes))) {
					result = 1800000;
				} else if(interval.equals(context.getString(R.string.every_hour))) {
					result = 3600000;
				} else if(interval.equals(context.getString(R.string.every_15_seconds))) {
					result = 15000;
				} else if(interval.equals(context.getString(R.string.every_30_seconds))) {
					result = 30000;
				} else {
					result = 600000;
				}
				return result;
			}
			/**
			 * Milliseconds to label: -1 is push, and unknown values show the ten-minute label.
			 */
			public static String getCheckIntervalLabel(Context context, int interval) {
				String result = "";
				switch (interval) {
				case -1:
					result = context.getString(R.string.push_email);
					break;
				case 60000:
					result = context.getString(R.string.every_minute);
					break;
				case 300000:
					result = context.getString(R.string.every_5_minutes);
					break;
				case 600000:
					result = context.getString(R.string.every_10_minutes);
					break;
				case 900000:
					result = context.getString(R.string.every_15_minutes);
					break;
				case 1800000:
					result = context.getString(R.string.every_30_minutes);
					break;
				case 3600000:
					result = context.getString(R.string.every_hour);
					break;
				case 15000:
					result = context.getString(R.string.every_15_seconds);
					break;
				case 30000:
					result = context.getString(R.string.every_30_seconds);
					break;
				default:
					result = context.getString(R.string.every_10_minutes);
				break;
				}
				return result;
			}
		}

		public static class ServerTable {
			/**
			 * Presets by list index. The static block adds ten tables, and the table at index i
			 * holds entries whose type is i, 0 to 9. Within a table entries are keyed by their id:
			 * index 0 holds ids 1 and 3, indexes 5 and 7 hold ids 1 and 2, and the rest hold id 1
			 * only.
			 */
			private static final Vector<Hashtable<Integer, ServerSettings>> serverTypes = new Vector<Hashtable<Integer, ServerSettings>>();

			static {
				Hashtable<Integer, ServerSettings> generic = new Hashtable<Integer, ServerSettings>();
				// Each preset is stored under its own id, which the getters below receive as
				// serverType.
				ServerSettings newSettings = new ServerSettings();
				newSettings.type = 0;
				newSettings.accountTypeId = 0;
				newSettings.id = 3;
				// Entries with an empty host, at index 0 and 7, never set smtpHost or smtpPort, so
				// those stay null.
				newSettings.imapHost = "";
				newSettings.iconId = -1;
				newSettings.pollMode = 0;
				newSettings.checkInterval = 1800000;
				newSettings.ssl = false;
				generic.put(newSettings.id, newSettings);
				newSettings = new ServerSettings();
				newSettings.type = 0;
				newSettings.accountTypeId = 0;
				newSettings.id = 1;
				newSettings.imapHost = "";
				newSettings.iconId = R.string.imap_host;
				newSettings.pollMode = 1;
				newSettings.pushable = true;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 1;
				newSettings.accountTypeId = 1;
				newSettings.id = 1;
				newSettings.imapHost = "imap.gmail.com";
				newSettings.smtpHost = "smtp.gmail.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = -1;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 2;
				newSettings.accountTypeId = 2;
				newSettings.id = 1;
				newSettings.imapHost = "imap.aol.com";
				newSettings.smtpHost = "smtp.aol.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 0;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 3;
				newSettings.accountTypeId = 3;
				newSettings.id = 1;
				newSettings.imapHost = "imap.aim.com";
				newSettings.smtpHost = "smtp.aim.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 0;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				newSettings.accountTypeId = 4;
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 4;
				newSettings.id = 1;
				newSettings.imapHost = "imap.mail.yahoo.com";
				newSettings.smtpHost = "smtp.mail.yahoo.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				newSettings.inbox = "Inbox";
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 5;
				newSettings.id = 2;
				newSettings.imapHost = "pop3.live.com";
				newSettings.smtpHost = "smtp.live.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = 900000;
				newSettings.ssl = false;
				generic.put(newSettings.id, newSettings);
				newSettings = new ServerSettings();
				newSettings.type = 5;
				newSettings.id = 1;
				newSettings.imapHost = "imap-mail.outlook.com";
				newSettings.smtpHost = "smtp-mail.outlook.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 6;
				newSettings.id = 1;
				newSettings.imapHost = "imap.mail.me.com";
				newSettings.smtpHost = "smtp.mail.me.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);
				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 7;
				newSettings.id = 1;
				newSettings.imapHost = "";
				newSettings.iconId = R.string.imap_host;
				newSettings.pollMode = 1;
				newSettings.pushable = true;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				newSettings = new ServerSettings();
				newSettings.type = 7;
				newSettings.id = 2;
				newSettings.imapHost = "";
				newSettings.iconId = R.string.pop3_host;
				newSettings.pollMode = 1;
				newSettings.pushable = true;
				newSettings.checkInterval = 900000;
				newSettings.ssl = false;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);

				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 8;
				newSettings.id = 1;
				newSettings.imapHost = "outlook.office365.com";
				newSettings.smtpHost = "smtp.office365.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);

				generic = new Hashtable<Integer, ServerSettings>();
				newSettings = new ServerSettings();
				newSettings.type = 9;
				newSettings.id = 1;
				newSettings.imapHost = "imap-mail.outlook.com";
				newSettings.smtpHost = "smtp-mail.outlook.com";
				newSettings.smtpPort = "587";
				newSettings.iconId = -1;
				newSettings.pollMode = 1;
				newSettings.checkInterval = 60000;
				newSettings.ssl = true;
				generic.put(newSettings.id, newSettings);
				serverTypes.add(generic);

			}
			/**
			 * Returns the id of the first key the table's key set yields; for single-entry tables
			 * that is the only id. A listIndex outside 0 to 9 throws
			 * ArrayIndexOutOfBoundsException.
			 */
			public static int getServerType(int listIndex) {
				Integer first = serverTypes.get(listIndex).keySet().iterator().next();
				return serverTypes.get(listIndex).get(first).id;
			}
			/**
			 * Every per-entry getter indexes the Vector, then the table. An unknown serverType
			 * makes Hashtable.get return null, and the field access then throws
			 * NullPointerException.
			 */
			public static int getServerSecurity(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).securityType;
			}

			public static int getServerAuth(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).authType;
			}
			public static String getServerHost(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).imapHost;
			}
			/**
			 * Uses the same first-key choice as getServerType, and returns null for tables whose
			 * entries set no SMTP host, index 0 and 7.
			 */
			public static String getDefaultSmtpHost(int listIndex) {
				Integer first = serverTypes.get(listIndex).keySet().iterator().next();
				return serverTypes.get(listIndex).get(first).smtpHost;
			}
			public static String getServerSmtpHost(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).smtpHost;
			}
			public static String getServerSmtpUser(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).smtpUser;
			}
			public static String getServerInbox(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).inbox;
			}
			public static String getServerPath(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).path;
			}
			public static int getServerPathType(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).pathType;
			}
			public static String getServerSuffix(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).suffix;
			}
			public static int getServerPortOffset(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).portOffset;
			}
			public static int getServerSmtpPortOffset(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).smtpPortOffset;
			}
			/**
			 * The port is a string, "587" for every preset that sets one and null otherwise.
			 */
			public static String getDefaultSmtpPort(int listIndex) {
				Integer first = serverTypes.get(listIndex).keySet().iterator().next();
				return serverTypes.get(listIndex).get(first).smtpPort;
			}
			public static String getServerSmtpPort(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).smtpPort;
			}
			public static int getServerPollMode(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).pollMode;
			}
			/**
			 * Returns the idle timeout, which is -1 for every entry.
			 */
			public static int getServerDelay(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).idleTimeout;
			}
			public static int getServerRetryCount(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).retryCount;
			}
			public static boolean isServerSsl(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).ssl;
			}
			public static int getCheckInterval(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).checkInterval;
			}
			public static int getServerMaxSize(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).maxSize;
			}
			/**
			 * Returns -1 or a string resource id, depending on the preset.
			 */
			public static int getServerIconId(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).iconId;
			}

			/**
			 * True only for the presets that set it: id 1 at index 0, and ids 1 and 2 at index 7.
			 */
			public static boolean isServerPushable(int listIndex, int serverType) {
				return serverTypes.get(listIndex).get(serverType).pushable;
			}
		}

		public static class AccountTypes {
			/**
			 * Account types in display order. A list position is not the typeId: positions 0 to 5
			 * match, but positions 6 to 9 hold typeIds 8, 9, 6 and 7, so only the typeId lines up
			 * with a ServerTable index.
			 */
			private static final Vector<AccountType> types = new Vector<AccountType>();
			static {
				types.clear();
				AccountType temp = new AccountType();
				temp.labelId = R.string.exchange;
				temp.typeId = 0;
				temp.iconId = R.drawable.ic_list_exchange2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.gmail;
				temp.typeId = 1;
				temp.iconId = R.drawable.ic_list_gmail2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.aol;
				temp.typeId = 2;
				temp.iconId = R.drawable.ic_list_aol2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.aim;
				temp.typeId = 3;
				temp.iconId = R.drawable.ic_list_aim2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.yahoo;
				temp.typeId = 4;
				temp.iconId = R.drawable.ic_list_yahoo2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.hotmail;
				temp.typeId = 5;
				temp.iconId = R.drawable.ic_list_hotmail2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.office_365_personal;
				temp.typeId = 8;
				temp.iconId = R.drawable.ic_list_exchange2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.outlook_dot_com;
				temp.typeId = 9;
				temp.iconId = R.drawable.ic_list_exchange2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.icloud;
				temp.typeId = 6;
				temp.iconId = R.drawable.ic_list_icloud2;
				types.add(temp);
				temp = new AccountType();
				temp.labelId = R.string.other;
				temp.typeId = 7;
				temp.iconId = R.drawable.ic_list_other2;
				types.add(temp);
			}
			/**
			 * Returns the shared list itself, not a copy, so a change made by one caller is seen
			 * by every later caller.
			 */
			public static Vector<AccountType> getTypes() {
				return types;
			}
		}

		public static class AccountTypeLabel {
			/**
			 * Maps a type id to a label. Id 8 uses the office_365 string while AccountTypes labels
			 * the same id office_365_personal, and unknown ids fall back to the same label as 1.
			 */
			public static int getAccountTypeLabel(int accountType) {
				int labelId = 0;
				switch(accountType) {
				case 0:
					labelId = R.string.exchange;
					break;
				case 1:
					labelId = R.string.gmail;
					break;
				case 2:
					labelId = R.string.aol;
					break;
				case 3:
					labelId = R.string.aim;
					break;
				case 4:
					labelId = R.string.yahoo;
					break;
				case 5:
					labelId = R.string.hotmail;
					break;
				case 6:
					labelId = R.string.icloud;
					break;
				case 8:
					labelId = R.string.office_365;
					break;
				case 9:
					labelId = R.string.outlook_dot_com;
					break;
				case 7:
					labelId = R.string.other;
					break;
				default:
					labelId = R.string.gmail;
					break;
				}
				return labelId;
			}
		}
	}

	public static class AddressInserter {

		/**
		 * Inserts one email-address row per recipient, with addressType 2 for to and 4 for cc. A
		 * null array is skipped. Every element is cast to InternetAddress, so any other Address
		 * subtype throws ClassCastException and stops the loop, leaving the rows already inserted
		 * in place.
		 */
		public static void insertAddresses(Context context, int notificationId, javax.mail.Address[] to,
				javax.mail.Address[] cc) {

			if(to != null) {
				for(javax.mail.Address address: to) {
					javax.mail.internet.InternetAddress add = (javax.mail.internet.InternetAddress)address;
					insertAddress(context, notificationId, 2, 
							add.getPersonal(), add.getAddress());
				}
			}

			if(cc != null) {
				for(javax.mail.Address address: cc) {
					javax.mail.internet.InternetAddress add = (javax.mail.internet.InternetAddress)address;
					insertAddress(context, notificationId, 4, 
							add.getPersonal(), add.getAddress());
				}		
			}
		}

		/**
		 * One row per address, holding the display name, which is null when the address has none,
		 * and the bare address. A failed insert is only logged, so the caller's loop goes on to
		 * the next address.
		 */
		static void insertAddress(Context context, int notificationId, int addressType, String personal, String address) {
			ContentValues cv = new ContentValues();
			
			cv.put("notificationId", notificationId);
			cv.put("addressType", addressType);
			cv.put("name", personal);
			cv.put("address", address);
			ContentResolver cr = context.getContentResolver();
			if(cr.insert(MailProvider.emailUri, cv) == null) {
				Logger.error(TAG, "Error: Cannot insert email address into DB");
			}
		}

	}

	public static class Usage {
		public static final class UsageText {
			/**
			 * 1 gives megabytes used and 2 percent of plan used; any other value gives "".
			 */
			public static String getUsageText(Context context, int usageView) {
				String text = "";
				switch(usageView) {
				case 1:
					text = context.getString(R.string.mb_used);
					break;
				case 2:
					text = context.getString(R.string.percent_plan_used);
					break;
				default:
					break;
				}
				return text;
			}			
		}
	}

}
