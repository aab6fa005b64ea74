/*
 * Loads the active profile's alert rules from the mail content provider and applies them to one
 * incoming or outgoing message at a time. reloadAlerts queries the alert rows for the profile and,
 * when there are any, copies each alert's trigger and schedule rows into per-alert caches. It also
 * registers observers that mark the cursor stale when the data changes. processAlerts takes an
 * AlertSource, reloads if the profile changed or the data went stale, then walks the alerts in
 * descending fireOrder. For each alert it checks the enabled state, the schedule windows and the
 * triggers, and for a match it stores an encrypted notification record and hands everything to
 * AlertNotifier.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class AlertManager {

	private static final String TAG = "AlertManager";

	/**
	 * A null projection makes every query here return all columns of the table.
	 */
	private final static String[] projection = null;
	private final SharedPreferences prefs;
	/**
	 * Set only by reloadAlerts; until then it is 0, which is how processAlerts detects that
	 * nothing has been loaded yet.
	 */
	private int profileId;
	private String profileName;

	private final Context context;
	private final Handler handler;
	private final ContentResolver resolver;
	private final AlertNotifier notifier;
	private final int alertType;
	/**
	 * Shared cursor over this profile's alerts; cacheTriggers, cacheSchedules, processAlerts and
	 * dumpAlerts all iterate it, so each rewinds it with moveToPosition(-1) before looping.
	 */
	private Cursor alertCursor;

	/**
	 * Maps an alert _id to its trigger rows; only alerts with at least one trigger get an entry,
	 * so a missing key means no triggers.
	 */
	private Hashtable<Integer, Vector<ContentValues>> triggerCache;
	private Hashtable<Integer, Vector<ContentValues>> scheduleCache;
	/**
	 * Reassigned from the cacheAlerts preference on every schedule or trigger check, so toggling
	 * the preference takes effect on the next scan without a reload.
	 */
	private boolean cacheEnabled = false;
	/**
	 * Volatile because the observers registered in reloadAlerts set it on the handler's thread
	 * while processAlerts reads and clears it on the scanning thread.
	 */
	private volatile boolean cursorStale;
	/**
	 * Set at the start of each scan so matchTrigger, which takes no source argument, can test the
	 * current message.
	 */
	private AlertSource source;

	/**
	 * A utility for applying alert settings to outgoing and incoming messages.
	 */

	public AlertManager(Context context, Handler handler, String profileName,
			int alertType) {
		// profileId and the caches are left unset here; the first processAlerts call loads them
		// through reloadAlerts.
		this.context = context;
		this.handler = handler;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		resolver = this.context.getContentResolver();
		this.profileName=profileName;
		this.alertType = alertType;
		notifier = AlertNotifier.getInstance(context);
		String message = "Active Profile name: " + this.profileName +":"+this.profileId;
		Log.d(TAG, message);
	}

	private boolean isProfileCurrent() {
		// The preference defaults to 1 while profileId starts at 0, so a fresh manager counts as
		// not current, unless the stored id is 0.
		int activeProfileId=prefs.getInt("active_profile_id", 1);
		boolean result = this.profileId==activeProfileId;
		return result;
	}

	public void reloadAlerts() {
		// Reads the active profile from preferences, so a manager always follows whichever profile
		// is active at reload time.
		this.profileId = prefs.getInt("active_profile_id", 1);	
		try {
			this.profileName = MailProvider.Profile.getProfileName (context, Integer.toString(this.profileId));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String message = "Active Profile name: " + this.profileName + " , profile ID: " + this.profileId;		
		Logger.info(TAG, message);
		
		//open alert manager for this profile
		Log.d(TAG, "alert manager open: Profile ID:" +this.profileId);
		// Closes any earlier cursor before querying so a reload never leaks the old one; its
		// observers go with it.
		if (alertCursor != null) {
			if (!alertCursor.isClosed()) {
				alertCursor.close();
			}
			alertCursor = null;
		}
	
		// messageType 1 selects outgoing alerts, 0 incoming ones
		String selection = "profile_id=? AND messageType=0";
		// Any alertType other than 1 falls back to the incoming selection (messageType=0).
		if (this.alertType==1) {
			selection = "profile_id=? AND messageType=1";
		} 

		message = "Caching alerts";
		Logger.info(TAG, message);
		alertCursor = resolver.query(MailProvider.alertUri, projection,
				selection, new String[]{Integer.toString(this.profileId)},
				"fireOrder DESC"); 

		boolean haveAlerts = false;
		if (alertCursor != null) {
			if (alertCursor.getCount()!=0) {
				haveAlerts = true;
			}
		}

		// Caches are rebuilt only when at least one alert exists, and they must be built after the
		// new cursor is assigned because both loops read alertCursor.
		if (haveAlerts) {
			Log.i(TAG, "Alarms: " + alertCursor.getCount());
			cacheTriggers();
			cacheSchedules();

			// Both observers only raise cursorStale; the actual reload is deferred to the next
			// processAlerts call instead of running inside the callback.
			alertCursor.registerContentObserver(new ContentObserver(handler) {
				@Override
				public void onChange(boolean selfChange) {
					String message = "AlertManager: pending update";
					Logger.info( TAG, message);
					cursorStale = true;
				}

				@Override
				public boolean deliverSelfNotifications() {
					// Returning true lets changes made through this same cursor mark it stale too.
					return true;
				}
			});

			alertCursor.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					String message = "AlertManager: pending update";
					Logger.info( TAG, message);
					cursorStale = true;
					super.onChanged();
				}
			});
		} else {
			Log.e(TAG, "No alarms");
		}
	}

	public void closeAlertCursor() {
		// The field is cleared only when the cursor was open; an already closed cursor stays
		// referenced and is reported by a warning.
		if (alertCursor!=null) {
			if (!alertCursor.isClosed()) {
				alertCursor.close();
				alertCursor = null;
			} else {
				Log.w(TAG, "cursor already closed");
			}
		}		
	}
	
	private void cacheTriggers() {

		String message = "Caching triggers";
		Logger.info(TAG, message);

		// The cache is replaced wholesale, so triggers of deleted alerts cannot survive a reload.
		if (triggerCache != null) {
			triggerCache.clear();
			triggerCache = null;
		}
		triggerCache = new Hashtable<Integer, Vector<ContentValues>>();
		if (alertCursor==null) {
			message = "main alert cursor null";
			Logger.warn(TAG, message);
		} else {
			// Rewinds the shared cursor so the loop starts from the first alert whatever position
			// an earlier scan left it at.
			alertCursor.moveToPosition(-1);
			while (alertCursor.moveToNext()) {
				int alertId = alertCursor.getInt(alertCursor
						.getColumnIndex("_id"));
				Cursor triggers = null;
				try {
					triggers = resolver.query(MailProvider.triggerUri,
							projection,
							"alert_id=?",
							new String[] { Integer.toString(alertId) },
							"fireOrder DESC");
					// A zero-row result stores nothing, so triggerCache.get returns null for this
					// alert and matchesTriggers treats it as matching.
					if (triggers != null && triggers.getCount() != 0) {
						Log.i(TAG, "Triggers: " + triggers.getCount());
						Vector<ContentValues> trigger = new Vector<ContentValues>(triggers.getCount());
						while (triggers.moveToNext()) {
							ContentValues data = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(triggers, data);
							trigger.add(data);
						}
						triggerCache.put(alertId, trigger);
					} else {
						Log.i(TAG, "No triggers");
					}
				} finally {
					// Closed in finally so an exception while copying rows still releases the
					// per-alert cursor.
					if (triggers!=null) triggers.close();
				}
			}
		}
	}

	private void cacheSchedules() {
		String message = "Caching schedules";
		Logger.info(TAG, message);
		
		if (scheduleCache !=null) {
			scheduleCache.clear();
			scheduleCache = null;
		}
		
		scheduleCache = new Hashtable<Integer, Vector<ContentValues>>();

		// Unlike cacheTriggers, this returns silently, leaving an empty cache in which every alert
		// counts as unscheduled and therefore always within schedule.
		if (alertCursor==null) return;

		alertCursor.moveToPosition(-1);
		while (alertCursor.moveToNext()) {
			int alertId = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
			Cursor schedules = null;
			try {
				schedules = resolver.query(MailProvider.scheduleUri, 
						null,
						"alert_id=?", 
						new String[] { Integer.toString(alertId)},
						"fireOrder DESC");
				if (schedules!=null && schedules.getCount()!=0) {
					Log.i(TAG, "Schedules: "+schedules.getCount());
					Vector<ContentValues> schedule = new Vector<ContentValues>(schedules.getCount());
					while (schedules.moveToNext()) {
						ContentValues data = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(schedules, data);
						schedule.add(data);
					}
					scheduleCache.put(alertId, schedule);
				} else {
					Log.i(TAG, "No schedules");
				}
			} finally {
				if (schedules!=null) schedules.close();
			}
		}
	}
	
	public void processAlerts(AlertSource source) {

		String message;
		
		// Switching profiles must happen before the stale check and the loop, otherwise the scan
		// would use the old profile's alerts and caches.
		if (!isProfileCurrent()) {
			message = "Alert profile not current: switching";
			Logger.warn(TAG, message);
			closeAlertCursor();
			reloadAlerts();
		}
		
		if (isSuspended()) {
			return;
		}

		if (prefs.getBoolean("logAlerts", false)) {
			dumpAlerts();
		}

		message = "Alert scan: start: Profile = " + profileName +":"+profileId;
		Logger.info(
				TAG, 
				message);

		boolean haveAlerts = false;
		// Reloading here picks up edits seen by the observers; the flag is cleared only after
		// reloadAlerts has finished.
		if (cursorStale) {
			closeAlertCursor();
			reloadAlerts();
			cursorStale = false;
		}

		this.source = source;
		boolean continueScan = false;

		if (alertCursor != null) {
			if (alertCursor.getCount() != 0) {
				haveAlerts = true;
			}
		}

		if (haveAlerts) {
			alertCursor.moveToPosition(-1);
			// Alerts are visited in descending fireOrder, so a higher fireOrder alert that matches
			// and stops the scan shadows lower ones.
			while (alertCursor.moveToNext()) {
				int alertId = alertCursor.getInt(alertCursor
						.getColumnIndex("_id"));
				String alertName = "";
				try {
					alertName = alertCursor
							.getString(alertCursor
									.getColumnIndex("name"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				message = "Checking alert ["+alertName+"]";
				Logger.debug( TAG, message);

				// 0: disabled, 2: ignore when triggered, 3: alert and keep scanning
				int enabledState = alertCursor.getInt(alertCursor.getColumnIndex("enabled"));

				if (enabledState==0) {
					message = "Alert disabled by user";
					Logger.info( TAG, message);
				} else {

					if (!isWithinSchedule(alertId, alertName)) {
						message = "alert not scheduled: "+alertName+":"+alertId;
						Logger.debug( TAG, message);
					} else {

						message = "Applying alert: "+alertName;
						Logger.debug( TAG, message);

						int triggerMode = alertCursor.getInt(alertCursor.getColumnIndex("trigger_mode"));
						if (!matchesTriggers(alertId, alertName, triggerMode )) {
							message = "alert [" + alertName+ "] does not match";
							Logger.debug( TAG, message);
						} else {
							message = "Alert ["+alertName+"] matches";
							Logger.debug( TAG,message );
							if (enabledState==2) {
								message = "Alert triggered, but set to ignore";
								Logger.info(TAG, message);
								// This break ends the whole scan, not just this alert, so a
								// matching ignore alert suppresses every alert after it.
								break;
							} else {
								boolean requireContact = prefs.getBoolean("contacts_only", false);
								boolean requireStarred = prefs.getBoolean("starred_contacts_only", false);
								// The starred-only setting takes precedence; the plain
								// contacts-only check runs only when starred-only is off. A
								// failing check also ends the whole scan.
								if (requireStarred) {
									boolean inContacts = AppHelper.isContactVisible(context, source.getSenderEmail(), true);
									if (!inContacts) {
										message = "Not sending notification: Sender not starred contact";
										Logger.info(TAG, message);
										break;
									}
								} else if (requireContact) {
									boolean inContacts = AppHelper.isContactVisible(context, source.getSenderEmail(), false);
									if (!inContacts) {
										message = "Not sending notification: Sender not contact";
										Logger.info(TAG, message);
										break;
									}
								}

								String personal = source.getSenderName();
								String subject = source.getSubject();
								// An empty or null subject is replaced by the sender address, so
								// the stored record and the notification always have some title
								// text.
								if (TextUtils.isEmpty(subject)) {
									subject = source.getSenderAddress();
								}
								String senderNameEmail = source.getSenderEmail();
								int accountId = source.getAccountId();
								String replyTo = source.getReplyTo();
								// This local shadows the field: the notifier receives the source's
								// type, while insertAlertRecord below receives this manager's
								// type.
								int alertType = source.getAlertType();
								Address[] to = null;
								Address[] cc = null;
								String body = "";
								String sourceMessageId;
								String sourceChangeKey;
								String changeKey="";
								String folderName="";
								String messageId="";
								// Any failure here, including a message that is not a MimeMessage,
								// is logged and leaves recipients null and changeKey, folderName
								// and messageId as empty strings.
								try {
									message = "calling mMatchCallback.getMessage()";
									Logger.info(TAG, message);
									MimeMessage mime = (MimeMessage) source.getMessage();
									to = mime.getRecipients(Message.RecipientType.TO);
									cc = mime.getRecipients(Message.RecipientType.CC);
									String[] changeKeys =  mime.getHeader("ChangeKey");
									if (changeKeys!=null) {
										// A ChangeKey header is used only when it occurs exactly
										// once; zero or several values leave changeKey empty.
										if (changeKeys.length==1) {
											changeKey = changeKeys [0];
										}
									}
									
									message = "calling mime.getMessageId";
									Logger.info(TAG, message);
									messageId = mime.getMessageID();
									
									// When there is no Message-ID header, the Content-ID is used
									// as the identifier.
									if (TextUtils.isEmpty(messageId)) {
										messageId = mime.getContentID();
									}

									message = "calling getName() on folder";
									Logger.info(TAG, message);
									folderName = source.getMessage().getFolder().getName();
								} catch (Exception e2) {
									Logger.error(TAG, e2.getMessage());
									e2.getStackTrace();
								}
								ContentValues alert = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(alertCursor, alert);
								// Fetching the body can be costly, so it is skipped unless some
								// output or account actually needs it.
								if (shouldFetchBody(alert)) {
									body = source.getBody();
									sourceMessageId = source.getMessageId(true);
									sourceChangeKey = source.getChangeKey();	
								} else {
									message = "Email body retrieval disabled";
									Logger.info(TAG, message);
									body = "";
									sourceMessageId="";
									sourceChangeKey="";
								}
								
								// Arguments bind by position: the subject fills both senderName
								// and subject, the sender email fills source (stored as replyTo),
								// the change key and message id fill bodyHtml and accessoryBody,
								// and changeKey fills remoteId (stored in the changeKey column).
								int notificationId = insertAlertRecord(
										context, 
										this.alertType,
										subject,
										senderNameEmail,
										accountId, 
										subject, 
										personal, 
										body, 
										sourceChangeKey,
										sourceMessageId,
										folderName,
										messageId,
										changeKey);

								// Uses the id returned by the insert, which is -1 when the insert
								// failed.
								MailProvider.AddressInserter.insertAddresses(context, notificationId, to, cc);

								// Must precede notifyEmail so the notifier holds the current
								// message when it builds the notification.
								notifier.setMessage(source.getMessage());
								String alertTitle = alert.getAsString("name"); 
								notifier.notifyEmail(profileName, alertTitle, alert, notificationId, 
										alertType, 
										subject, 
										senderNameEmail, 
										personal, 
										body, 
										sourceMessageId, 
										accountId, 
										folderName, 
										messageId,
										replyTo, 
										source.getSettings(), 
										false, 
										source.getMessageUid());

								// Only state 3 keeps scanning; for example, alerts A (state 3) and
								// B (state 1) both matching notify twice, while if A had state 1
								// only A would notify.
								continueScan = enabledState==3; 

								if (continueScan) {
									message = "Non final alert triggered, applying more alerts";
									Logger.info(TAG, message);
								} else {
									break;
								}
							}
						}
					}
				}
			}

			message = "Alert scan: complete";

			Logger.debug( TAG, message);
		} else {
			message = "AlertManager: no alerts";
			Logger.warn(
					TAG, message);
		}
	}

	private boolean isWithinSchedule(int alertId, String alertName) {
		String message;
		List<ContentValues> schedule = null;
		boolean withinSchedule = true;

		cacheEnabled = prefs.getBoolean("cacheAlerts", true);
		// With caching on, a missing cache or a missing entry both mean the alert has no schedules
		// and is always allowed.
		if (cacheEnabled) {
			if (scheduleCache==null) {
				message = "No alert schedules cached ["+alertName+"]";
				Logger.debug(TAG, message);
				return withinSchedule;
			}
			schedule = scheduleCache.get(alertId);
		} else {
			message = "Not using cached schedule";
			Logger.info(TAG, message);
			schedule = querySchedules(Integer.toString(alertId));
		}	

		// No schedule rows means no time restriction, so the alert is treated as within schedule.
		if (schedule == null) {
			message = "Alert ["+alertName+"] has no schedules";
			Logger.debug(TAG, message);
			return withinSchedule;
		}

		message = "Alert ["+alertName+"] num schedules: "+schedule.size();
		Logger.debug(TAG, message);
		// With at least one schedule the default flips to false, so the alert runs only if some
		// window accepts the current time; for example, windows 9:00 to 12:00 and 14:00 to 18:00
		// at 13:00 both fail.
		withinSchedule = false;
		Iterator<ContentValues> iSchedule = schedule.iterator();
		while (iSchedule.hasNext()) {
			ContentValues s = iSchedule.next();
			int startHour = s.getAsInteger("startHour");
			int startMin = s.getAsInteger("startMin");
			int endHour = s.getAsInteger("endHour");
			int endMim = s.getAsInteger("endMin");
			withinSchedule = AppHelper.isWithinSchedule(startHour, startMin, endHour, endMim, s.getAsInteger("days"));
			if (withinSchedule) {
				break;	
			}
		}		

		if (withinSchedule==false) {
			message = "Not alerting -- outside schedule: "+alertId;
			Logger.debug(TAG, message);
		}	

		return withinSchedule;
	}

	private List<ContentValues> queryTriggers (String alertId) {
		Cursor triggers = null;
		try {
			triggers = resolver.query(
					MailProvider.triggerUri, 
					null,
					"alert_id=?", 
					new String[]{alertId},
					"fireOrder DESC");
			// Returns null rather than an empty list when there are no rows, matching how the
			// cache marks alerts without triggers.
			if (triggers!=null && triggers.getCount()!=0) {
				Vector<ContentValues> trigger = new Vector<ContentValues>(triggers.getCount());
				Log.i(TAG, "Triggers: "+triggers.getCount());
				while (triggers.moveToNext()) {
					ContentValues data = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(triggers, data);
					trigger.add(data);
				}
				return trigger;
			} else {
				Log.i(TAG, "No triggers");
			}
		} finally {
			if (triggers!=null) triggers.close();
		}

		return null;
	}

	private List<ContentValues> querySchedules (String alertId) {
		Cursor schedules = null;
		Vector<ContentValues> schedule = null;
		try {
			schedules = resolver.query(
					MailProvider.scheduleUri, 
					null,
					"alert_id=?", 
					new String[]{alertId},
					"fireOrder DESC");
			if (schedules!=null && schedules.getCount()!=0) {
				schedule = new Vector<ContentValues>(schedules.getCount());
				Log.i(TAG, "Schedules: "+schedules.getCount());
				while (schedules.moveToNext()) {
					ContentValues data = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(schedules, data);
					schedule.add(data);
				}
				return schedule;
			} else {
				Log.i(TAG, "No schedules");
			}
		} catch (SQLiteCantOpenDatabaseException e) {
			Logger.error(TAG, "Cannot open DB, app moved to external storage? No permission? "+e.getMessage());
			e.printStackTrace();
		} finally {
			if (schedules!=null) schedules.close();
		}

		return schedule;
	}

	private boolean matchesTriggers(int alertId, String alertName, int triggerMode ) {
		String message;

		List<ContentValues> triggers =null;

		cacheEnabled = prefs.getBoolean("cacheAlerts", true);
		if (cacheEnabled) {
			if (triggerCache==null) {
				message = "There are no triggers";
				Logger.debug(TAG, message);
				return true;
			}

			triggers = triggerCache.get(alertId);
		} else {
			message = "Not using cached triggers";
			Logger.info(TAG, message);
			triggers = queryTriggers(Integer.toString(alertId));
		}
		// An alert without triggers matches every message.
		if (triggers==null) {
			message = "Alert ["+alertName+"] has no triggers";
			Logger.debug( TAG, message);
			return true;
		} else {

			// trigger mode 0: all triggers must match, 1: any trigger matches
			Iterator<ContentValues> iTrigger = triggers.iterator();
			while (iTrigger.hasNext()) {
				ContentValues t = iTrigger.next();
				int triggerType = t.getAsInteger("triggerType");
				String triggerValue = t.getAsString("triggerValue");
				boolean match = matchTrigger(triggerType, triggerValue); 
				// Each trigger is tested in fireOrder order and the loop exits early; for example,
				// mode 0 with results match, no match returns false on the second, and mode 1 with
				// no match, match returns true on the second.
				if (!match && triggerMode==0) {
					return false;
				}  else if (match && triggerMode==1) {
					return true;
				} else {
					message = "[OK] Alert matched with trigger: "+triggerValue;
					Logger.debug( TAG, message);
				}
			}

			// Reaching here means mode 0 saw no failure, or mode 1 saw no match; any other mode
			// value never exits early and ends as false.
			if (triggerMode==0) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean matchTrigger(int triggerType, String triggerValue) {

		boolean isMatch = false;

		// Types 8 and 10 run the same body test; 6, 9 and 11 ignore triggerValue; type 5 and any
		// unknown type never match.
		switch (triggerType) {
		case 0:
			isMatch = source.matchesDomain(triggerValue);
			break;
		case 1:
			isMatch = source.matchesAccount(triggerValue);
			break;
		case 2:
			isMatch = source.matchesSender(triggerValue);
			break;
		case 3:
			isMatch = source.matchesSubject(triggerValue);
			break;
		case 4:
			isMatch = source.matchesRecipient(triggerValue);
			break;
		case 6:
			isMatch = source.isHighPriority();
			break;
		case 7:
			isMatch = source.matchesPhoneNumber(triggerValue);
			break;
		case 8:
			isMatch = source.matchesBody(triggerValue);
			break;
		case 9:
			isMatch = source.isSenderContact();
			break;
		case 10:
			isMatch = source.matchesBody(triggerValue);
			break;
		case 11:
			isMatch = source.isSenderStarredContact();
			break;
		}

		return isMatch;
	}

	private boolean shouldFetchBody(ContentValues alert) {
		String message;

		// Builds whose package name contains this text always fetch the body, skipping every later
		// check.
		if (AppConstants.PACKAGE_NAME.contains("emailtosmsgateway")) {
			message = "shouldGetBody: Added fix";
			Logger.warn(TAG, message);
			return true;
		} 
		
		// overrideNotifications is passed to each AppHelper check along with the alert's own
		// display flag.
		boolean overrideNotifications = alert.getAsInteger("overrideNotifications")==1;

		boolean alertShowWear = alert.getAsInteger("showAccessory")==1;
		boolean wearEnabled = AppHelper.shouldShowAccessory(context, overrideNotifications, alertShowWear);
		if (wearEnabled) {
			message = "Accessory ON: Retrieving email body info: Issuing server request and waiting for response";
			Logger.warn(TAG, message);
			return true;
		}

		boolean systemTrayAlertEnabled = alert.getAsInteger("showSystemTray")==1;
		boolean showSystemTrayMessage = AppHelper.shouldShowSystemTray(context, overrideNotifications, systemTrayAlertEnabled);
		if (showSystemTrayMessage) {
			// The system tray needs the body only when the notification_message_body preference is
			// on, and the popup likewise only when popup_show_email_body is on.
			if (prefs.getBoolean("notification_message_body", false)) {
				message = "System Status Bar ON: User requested email body info: Issuing server request and waiting for response";
				Logger.warn(TAG, message);
				return true;
			} 
		} 
		
		boolean popupEnabled = alert.getAsInteger("showPopup")==1;
		boolean popupAlertEnabled = AppHelper.shouldShowPopup(context, overrideNotifications, popupEnabled);
		if (popupAlertEnabled ) {
			if (prefs.getBoolean("popup_show_email_body", false)) {
				message = "Popup ON: User requested email body info: Issuing server request and waiting for response";
				Logger.warn(TAG, message);
				return true;
			}
		}

		ContentResolver resolver = context.getContentResolver();
		Cursor accounts = null;
		try {
			accounts = resolver.query(MailProvider.accountUri, null, null, null, null);
			if (accounts!=null) {
				// Any account whose client package is empty, None, generic or Email Viewer forces
				// a body fetch for every alert, not only alerts on that account.
				while (accounts.moveToNext()) {
					String clientId = accounts.getString(accounts.getColumnIndex("clientPackageName"));
					if (TextUtils.isEmpty(clientId) 
							|| clientId.equals("None") 
							|| clientId.equals("generic")
							|| clientId.equals("Email Viewer")) {
						return true;
					}
				}
			}
		} finally {
			if (accounts!=null) accounts.close();
		}

		return false;
	}

	private int insertAlertRecord(Context context, int alertType, String senderName, String source, int accountId, String subject,
			String sender, String body, String bodyHtml, String accessoryBody, String folder, String msgId,
			String remoteId) {
		
		ContentResolver resolver = context.getContentResolver();
		ContentValues notification = new ContentValues();
		notification.put("profileName", profileName);
		notification.put("accountId", accountId);
		notification.put("date", System.currentTimeMillis());		
		// Each text field is encrypted only when non-empty; if encryption throws, that column is
		// left out of the record instead of stored in clear.
		if (!TextUtils.isEmpty(subject)) {
			try {
				String encrypted = StringCipher.encrypt(this.context, "YOUR_ENCRYPTION_KEY", subject);
				notification.put("data2", encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(sender)) {
			try {
				String encrypted = StringCipher.encrypt(this.context, "YOUR_ENCRYPTION_KEY", sender);
				notification.put("data4", encrypted); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(body)) {
			try {
				String encrypted = StringCipher.encrypt(this.context, "YOUR_ENCRYPTION_KEY", body);
				notification.put("data3", encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(bodyHtml)) {
			try {
				String encrypted = StringCipher.encrypt(this.context, "YOUR_ENCRYPTION_KEY", bodyHtml);
				notification.put("body", encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(accessoryBody)) {
			try {
				String encrypted = StringCipher.encrypt(this.context, "YOUR_ENCRYPTION_KEY", accessoryBody);
				notification.put("accessoryBody", encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		notification.put("folder", folder);
		notification.put("msgId", msgId);
		// The remoteId column is always 0; the remoteId parameter goes into changeKey below.
		notification.put("remoteId", 0);
		notification.put("senderName", senderName);
		notification.put("replyTo", source);
		notification.put("type", alertType);
		notification.put("changeKey", remoteId);

		int id = -1;
		Uri inserted = resolver.insert(MailProvider.notificationUri, notification);
		if (inserted!=null) {
			// The new row id is the last path segment of the returned URI; -1 signals that the
			// insert failed.
			id = Integer.parseInt(inserted.getLastPathSegment());
		} else {
			Log.e(TAG, "failed: " +  notification.toString());
		}

		return id;
	}

	private void dumpAlerts() {

		Logger.info(TAG, ">>> Start alert dump");

		// Queries triggers and schedules directly instead of from the caches, so the dump shows
		// current database contents.
		alertCursor.moveToPosition(-1);
		while (alertCursor.moveToNext()) {
			String alertId = alertCursor.getString(alertCursor.getColumnIndex("_id"));
			String alertName = alertCursor.getString(alertCursor.getColumnIndex("name"));
			String message = "AlertId: " +alertId+", Alert Name: "+alertName ;
			Logger.info(TAG, message );
			List<ContentValues> triggers = queryTriggers(alertId);
			if (triggers!=null) {
				Iterator<ContentValues> iTrigger = triggers.iterator();
				while (iTrigger .hasNext()) {
					ContentValues t = iTrigger.next();
					int triggerType = t.getAsInteger("triggerType");
					String triggerValue = t.getAsString("triggerValue");
					String triggerLabel = MailProvider.Trigger.TriggerFormat.getTriggerLabel(context, triggerType, triggerValue);
					Logger.info(TAG, triggerLabel);
				}
			}

			message = "AlertId: " +alertId+", Alert Name: "+alertName ;
			Log.i(TAG, message );
			List<ContentValues> schedules = querySchedules(alertId);
			if (schedules!=null) {
				Iterator<ContentValues> iSchedule = schedules.iterator();
				while (iSchedule .hasNext()) {
					ContentValues s = iSchedule.next();
					String startHour = s.getAsString("startHour");
					String startMin =  s.getAsString("startMin");
					String endHour =  s.getAsString("endHour");
					String endMim =  s.getAsString("endMin");
					int days = s.getAsInteger("days");
					String scheduleLabel = MailProvider.Schedule.ScheduleText.getDaysText(context, days);
					String text= "start: "+startHour+":"+startMin+", end: "+endHour+":"+endMim+", "+scheduleLabel;
					Logger.info(TAG, text);
				}
			}
		}

		Logger.info(TAG, ">>> End alert dump");
	}

	private boolean isSuspended() {
		return false;
	}

	/**
	 * The message being scanned, as seen by the alert rules: it supplies the matching predicates
	 * used by matchTrigger and the fields copied into notification records.
	 */
	public interface AlertSource{

		public String getMessageId(boolean create);
		public void setMessage(Message message);
		public void setStatus(int status);

		public void setSubject(String subject);
		public String getSubject();

		public String getSenderName();

		public String getSenderAddress();
		public boolean matchesAccount(String pattern);

		public String getSenderEmail();
		public void setSenderEmail(String email);

		public void setSenderAddress(String address);
		public boolean matchesSender(String pattern);

		public boolean matchesDomain(String pattern);

		public String getBody();
		public boolean matchesSubject(String pattern);

		public boolean matchesBody(String pattern);
		public boolean isHighPriority();

		public boolean matchesPhoneNumber(String pattern);
		public boolean matchesRecipient(String pattern);

		public boolean isSenderContact();
		public boolean isSenderStarredContact();

		public void refresh();
		public int getAccountId();

		public void setReplyTo(String replyTo);
		public String getReplyTo();

		public int getAlertType();

		public EwsDriver getSettings();
		public Message getMessage();
		public String getMessageUid();
	
		public String getChangeKey();
	}
}
