/*
 * Fills the static fields of the shared mail library's AppConstants, its Capabilities flag groups
 * and MainActivity's settings-fragment field with this app's values, so library code that reads
 * them sees this app's setup. configure is the one public entry: it sets a few identity values
 * itself, then calls configureFeatures for the show/hide and capability flags and
 * configureSettings for billing, links, intent action strings, provider and accessory values. Both
 * the application's onCreate and the content provider's constructor call configure, and since
 * every step assigns fixed values, a repeated call leaves the same state. The only value read back
 * is helpUrl, which userGuideUrl copies.
 */
package com.pelnozo.toqmail;

import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelnozo.toqmail.fragment.WearSettingsFragment;

/**
 * Holds no instance state; every member is static and writes to other classes' static fields.
 */
public class AppConfigurator {
	
	/**
	 * Tag passed to Log.d for the two progress messages in configure.
	 */
	private static String TAG = "AppConfigurator";
	
	/**
	 * Configures the application for ToqMail.
	 */
	public static void configure() {
		
		//----------------------------
		// Application-specific values
		//----------------------------
		
		AppConstants.notificationChannelId = "com.pelnozo.toqmail.channel_main";
		AppConstants.appName = "ToqMail";
		// The sync flag group is switched off here rather than in configureFeatures, alongside the
		// app's identity values.
		AppConstants.Capabilities.SyncFlags.enabled = false;
		// Stores the Class object of this app's WearSettingsFragment, not an instance, in a static
		// field of the library's MainActivity.
		MainActivity.settingsFragmentClass = WearSettingsFragment.class;
		
		//------------------------
		// Feature configurations
		//------------------------
		
		Log.d(TAG, "Configuring features");
		// The two helpers assign disjoint sets of fields, so swapping their order would give the
		// same result.
		configureFeatures();
		
		//------------------------
		// Settings configurations
		//------------------------
		
		Log.d(TAG, "Configuring settings");
		configureSettings();
	}

	/**
	 * Configures the show/hide features for ToqMail.
	 */
	private static void configureFeatures() {
		
		//----------
		// Settings
		//----------
		
		AppConstants.Capabilities.DisplayFlags.showAccounts = true; 
		// Accounts, alerts, sounds, vibration, LED and popup settings are shown, while screen-on,
		// repeat and quiet time are hidden.
		AppConstants.Capabilities.DisplayFlags.showAlerts = true;
		AppConstants.Capabilities.DisplayFlags.showSounds = true;
		AppConstants.Capabilities.DisplayFlags.showVibration = true;
		AppConstants.Capabilities.DisplayFlags.showLed = true;
		AppConstants.Capabilities.DisplayFlags.showScreenOn = false;
		AppConstants.Capabilities.DisplayFlags.showPopup = true;
		AppConstants.Capabilities.DisplayFlags.showRepeat = false;
		AppConstants.Capabilities.DisplayFlags.showQuietTime = false;
		// Of the sound flags only wearSound is on; custom ringtone, stream choice and ringtone
		// volume stay off.
		AppConstants.Capabilities.SoundFlags.customRingtone = false;
		AppConstants.Capabilities.SoundFlags.soundStream = false;
		AppConstants.Capabilities.SoundFlags.ringtoneVolume = false;
		AppConstants.Capabilities.SoundFlags.wearSound = true;
		
		//--------------------
		// Notification rows
		//--------------------
		
		AppConstants.Capabilities.NotificationRowFlags.showSubject = true;
		// Only the subject and account rows are enabled; every other notification row flag set
		// here is false.
		AppConstants.Capabilities.NotificationRowFlags.showAccount = true;
		AppConstants.Capabilities.NotificationRowFlags.showSender = false;
		AppConstants.Capabilities.NotificationRowFlags.showPreview = false;
		AppConstants.Capabilities.NotificationRowFlags.showRepeat = false;
		AppConstants.Capabilities.NotificationRowFlags.showQuietTime = false;
		AppConstants.Capabilities.NotificationRowFlags.showPriority = false;
		AppConstants.Capabilities.NotificationRowFlags.showLegacy = false;
		AppConstants.Capabilities.NotificationRowFlags.showLed = false;
		
		//---------------------------------
		// Contact and sender
		//---------------------------------
		
		AppConstants.Capabilities.ContactFlags.contactAlerts = false;
		AppConstants.Capabilities.ContactFlags.senderAlerts = false;
		AppConstants.Capabilities.ContactFlags.vipAlerts = false;
		
		//-----
		// Apps
		//-----
		
		AppConstants.Capabilities.ModuleFlags.smsModule = false;
		AppConstants.Capabilities.ModuleFlags.calendarModule = false;
		
		//-----
		// Email
		//-----
		
		AppConstants.Capabilities.EmailFlags.markAsRead = false;
		// Every email action flag set here is false, so mark-as-read, forward, reply, archive and
		// delete are all disabled.
		AppConstants.Capabilities.EmailFlags.forward = false;
		AppConstants.Capabilities.EmailFlags.reply = false;
		AppConstants.Capabilities.EmailFlags.archive = false;
		AppConstants.Capabilities.EmailFlags.delete = false;
		
		//-----
		// Misc
		//-----
		
		AppConstants.Capabilities.ArchiveFlags.enabled = false;
		// Basic flagging is on while its advanced form is off.
		AppConstants.Capabilities.Flag.enabled = true;
		AppConstants.Capabilities.Flag.advancedEnabled = false;
		
		//--------------
		// Wear settings
		//--------------
		
		AppConstants.Capabilities.WearFlags.replyEnabled = false;
		// Of the wear flags only notificationsEnabled is true; reply, voice reply and actions are
		// off.
		AppConstants.Capabilities.WearFlags.voiceReply = false;
		AppConstants.Capabilities.WearFlags.actionsEnabled = false;
		AppConstants.Capabilities.WearFlags.notificationsEnabled = true;
		
		//-------------
		// Tray setting
		//-------------
		
		AppConstants.Capabilities.TrayFlags.showIcon = false;
	
	}
	
	/**
	 * Configures the settings for ToqMail.
	 */
	private static void configureSettings() {
		
		//-----------
		// Generic
		//-----------

		AppConstants.productCode = 101;
		AppConstants.billingPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxbaKZNZb0wP3U5EG//H0/gUsrNuUOpJP5IHxg2K1/pkGsuXhPt85ikY9LXth3NwX+WzzjoqfGqzAYpawffEY+MtvuUPE5FracpYM+lgCYQ94P8ZByTOnS6imPuFcLF+ApEb/7jcLEu1NBgo2mey1XC/6wY+GBdeWz7+bu07M2OGIlh3NNbBexe4FoXTK+XVYs0W93yufO4xKnH9/C1j4W8qCS9IUoiwMa/wOEu+hzgQ3swzjVfpI61K659XafLVQwzWIfBMmMmVi6inVsybDl86ItCx4ryEpawqUx50r6O68wvYrg0zmpUSwgjgV4tC4cCwyQHUslWVS5BKfcEOsLQIDAQAB";
		AppConstants.skuMultipleAccounts = "com.pelnozo.toqmail.multiple_accounts";
		AppConstants.skuWatchOnly =  "com.pelnozo.toqmail.watch_only";
		AppConstants.skuDonationLevel1 = "com.pelnozo.toqmail.donation_level_1";
		AppConstants.skuDonationLevel2 = "com.pelnozo.toqmail.donation_level_2";
		AppConstants.skuDonationLevel3 = "com.pelnozo.toqmail.donation_level_3";
		AppConstants.skuVibrate = "com.pelnozo.toqmail.vibrate";
		AppConstants.skuContacts =  "com.pelnozo.toqmail.contacts";
		// Marks this as the full edition with billing on, not a lite or beta build, and keeps
		// debug logging off.
		AppConstants.liteVersion = false;
		AppConstants.billingEnabled = true;
		AppConstants.betaVersion = false;
		AppConstants.debugLogging = false;
		
		// A plain int with no unit attached here; its meaning comes from the library code that
		// reads it.
		AppConstants.maxLogSize = 100000;
		
		//-----------
		// URLs
		//-----------
		
		AppConstants.licenseUrl = "http://mailvendor.example/porfolio/e_notify/license.txt";
		// Both store links carry the same package id that partnerPackage and accessoryPackage hold
		// further down; each is written out separately, so changing that id means editing all
		// four.
		AppConstants.storeWebUrl = "https://play.google.com/store/apps/details?id=com.pelnozo.sonymail";
		AppConstants.homepageUrl = "http://blank.org/";
		AppConstants.storeMarketUrl = "market://details?id=com.pelnozo.sonymail"; 
		AppConstants.helpUrl = "http://blank.org/";
		AppConstants.faqUrl = "http://blank.org/";
		// Copies the String reference helpUrl holds at this moment, so this line must stay after
		// the helpUrl assignment; a later change to helpUrl would not carry over.
		AppConstants.userGuideUrl = AppConstants.helpUrl;
		AppConstants.newsUrl = "http://blank.org/";
		AppConstants.supportEmail = "support@watchmail.example";
		AppConstants.privacyPolicyUrl = "http://blank.org/";
		AppConstants.termsUrl = "http://blank.org/";
		AppConstants.feedbackUrl = "http://blank.org/";
		
		//------------------------
		// Export/import
		//------------------------
		
		AppConstants.actionExport = "com.pelnozo.toqmail.intent.action.EXPORT";
		AppConstants.actionImport = "com.pelnozo.toqmail.intent.action.IMPORT";
		
		//-------------
		// Alert values
		//-------------
		
		AppConstants.defaultAlertSoundPath = "Alerts/Instruments/BellChime.mp3";
		AppConstants.defaultAlertSoundName = "Bell Chime";
		// A bare number paired with the default sound path and name above; its scale is set by the
		// code that reads it.
		AppConstants.defaultAlertVolume = 8;
		
		//---------------------------
		// Inter-application protocol
		//---------------------------
		
		AppConstants.partnerIntegration = false;
		// partnerIntegration is false, yet the partner package, database name, mime type and key
		// are still filled in, so they are already present if that flag is switched on.
		AppConstants.partnerPackage = "com.pelnozo.sonymail";
		// ToqMailProvider runs configure before calling initUriMatcher, so this authority is in
		// place when the matcher is built.
		AppConstants.providerAuthority = "com.pelnozo.toqmail.provider.db";
		AppConstants.databaseName = "verietas.db";
		AppConstants.detailsMimeType = "vnd.android.cursor.item/sonymaildetails";
		AppConstants.partnerPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsuonwK4sxQnRMkVoMFCGKLAmvWKNgLQIU45T/2FOubgZUjZPqaMlMhWoroSRDN7bOBmefC0cQGyD15Kw1NmdjHD19LTo7vH7iyXSURI3xojpREmkztAMuOw7bXIiv3zLjE+HaluENDZPWw8r3YWJbOXbrmDZZuOmFRXFF7/Kh7TQOAdptMCN8TILCfaSUf9lGB0N+j9STdL4jwsAyH4KoK2OlyOBFgdGD/KsYEW9CQDzYCnZLGwVtJhZJwRMh4yWB1tx+asqtnrrbvOJEqBuLOGuJPSi3hkQeGGqi24fxDbJWv25K5zfolRaZmm2Ba0L+s7lrVE4nVevZEQz7+LgswIDAQAB";
		
		//---------------------------
		// Accessories
		//---------------------------
		
		AppConstants.accessoryAppName = "WearMail";
		AppConstants.accessoryPackage = "com.pelnozo.sonymail";
		
		//---------------------------
		// Internal intents
		//---------------------------
		
		AppConstants.actionServiceBoot = "com.pelnozo.toqmail.intent.action.SERVICE_BOOT";
		AppConstants.actionServiceBatteryChanged = "com.pelnozo.toqmail.intent.action.SERVICE_BATTERY_CHANGED";
		// Unlike its neighbours, this is the key of an extra carried with the battery-changed
		// action, not an action name.
		AppConstants.extraBatteryLevel = "com.pelnozo.toqmail.intent.action.SERVICE_BATTERY_CHANGED_extra_level";
		AppConstants.actionServiceScan = "com.pelnozo.toqmail.intent.action.SERVICE_SCAN";
		AppConstants.actionPlay = "com.pelnozo.toqmail.intent.action.INTENT_PLAY";
		AppConstants.actionStopPlay = "com.pelnozo.toqmail.intent.action.INTENT_STOP_PLAY";
		AppConstants.actionRepeatNotification = "com.pelnozo.toqmail.intent.action.REPEAT_NOTIFICATION";
		AppConstants.actionStopRepeatNotification = "com.pelnozo.toqmail.intent.action.STOP_REPEAT_NOTIFICATION";
		AppConstants.actionShutdown = "com.pelnozo.toqmail.intent.action.SHUTDOWN";
		AppConstants.actionStart = "com.pelnozo.toqmail.intent.action.START";
		AppConstants.actionForceSync = "com.pelnozo.toqmail.intent.action.FORCE_SYNC";
		AppConstants.actionPing = "com.pelnozo.toqmail.intent.action.PING";
		AppConstants.actionPingEnv = "com.pelnozo.toqmail.intent.action.PING_ENV";
		AppConstants.actionPopup = "com.pelnozo.toqmail.intent.action.POPUP";
		AppConstants.actionSendSms = "com.pelnozo.toqmail.intent.action.SEND_SMS";
		// This action and the history and profile actions end in lower case; intent action
		// matching is case-sensitive, so each must be used exactly as written.
		AppConstants.actionOpenEmail = "com.pelnozo.toqmail.intent.action.open_email";
		AppConstants.actionAccountChange = "com.pelnozo.sonymaillite.intent.action.ACCOUNT_CHANGE";
		AppConstants.actionOpenHistory = "com.pelnozo.toqmail.intent.action.open_history";
		AppConstants.actionOpenProfile = "com.pelnozo.toqmail.intent.action.open_profile";
		
	}
	
}
