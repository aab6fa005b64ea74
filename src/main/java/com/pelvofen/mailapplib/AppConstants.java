package com.pelvofen.mailapplib;

import java.util.UUID;

/**
 * App-wide configuration of the mail library.
 * The edition fills the non-final fields in its AppConfigurator.configure(), which the
 * application and the provider call before they start. The final members hold what
 * no edition configures.
 */
public class AppConstants {

	//----------------------------
	// Application-specific values
	//----------------------------

	public static String notificationChannelId;
	public static String appName;

	public static final String PACKAGE_NAME = "com.pelnozo.toqmail";
	public static final String PAID_PACKAGE_NAME = "com.pelnozo.toqmail";
	public static final String ETS_PACKAGE_NAME = "com.pelnozo.emailtosmsgateway";

	//---------
	// Generic
	//---------

	public static int productCode;
	public static String billingPublicKey;
	public static String skuMultipleAccounts;
	public static String skuWatchOnly;
	public static String skuDonationLevel1;
	public static String skuDonationLevel2;
	public static String skuDonationLevel3;
	public static String skuVibrate;
	public static String skuContacts;
	public static boolean liteVersion;
	public static boolean billingEnabled;
	public static boolean betaVersion;
	public static boolean debugLogging;
	public static int maxLogSize;

	// Google Play licence checks of the paid edition
	public static final boolean CHECK_LICENSE = true;
	public static final boolean LICENSING_ENABLED = true;
	public static final boolean USE_LICENSE_CHECK = true;
	public static final boolean SKIP_LICENSE_CHECK = false;
	public static final byte[] LICENSE_SALT = new byte[] {
		81, -17, 66, -14, 77, -97, -120, 112, 30, -44, 83, 124, -47, 123, 123, 109, 63, -55, 95, -9 };
	public static final String[] WHITELISTED_DEVICES = new String[0];

	// Lite edition
	public static final boolean STOP_LITE_IF_PAID_INSTALLED = true;
	public static final boolean IS_EXPORT_SOURCE = false;

	//------
	// URLs
	//------

	public static String licenseUrl;
	public static String storeWebUrl;
	public static String homepageUrl;
	public static String storeMarketUrl;
	public static String helpUrl;
	public static String faqUrl;
	public static String userGuideUrl;
	public static String newsUrl;
	public static String supportEmail;
	public static String privacyPolicyUrl;
	public static String termsUrl;
	public static String feedbackUrl;

	public static final int PROMPT_DELAY = 7;
	public static final int PROMPT_COUNT = 10;

	//---------------
	// Export/import
	//---------------

	public static String actionExport;
	public static String actionImport;

	//--------------
	// Alert values
	//--------------

	public static String defaultAlertSoundPath;
	public static String defaultAlertSoundName;
	public static int defaultAlertVolume;

	public static final int DEFAULT_SOUND_TYPE = 8;
	public static final int DEFAULT_POPUP_ID = 1;
	public static final boolean POPUP_LOCKED = false;
	public static final boolean SYNC_SOUND_VIBRATION = false;
	public static final boolean legacyNotifications = false;
	public static final boolean spamFeature = false;
	public static final boolean etsFeature = false;
	public static final boolean ttsEnabled = false;

	public static final int MAX_LEGACY_SDK = 19;
	public static final int MAX_MESSAGE_LENGTH = 64 * 1024;
	public static final int SHERLOCK_VERSION = 1;

	//----------------------------
	// Inter-application protocol
	//----------------------------

	public static boolean partnerIntegration;
	public static String partnerPackage;
	public static String providerAuthority;
	public static String databaseName;
	public static String detailsMimeType;
	public static String partnerPublicKey;

	//-------------
	// Accessories
	//-------------

	public static String accessoryAppName;
	public static String accessoryPackage;

	public static final UUID pebbleUuid = UUID.fromString("033ee1a9-859d-4c49-a507-4176519f20fa");

	//------------------
	// Internal intents
	//------------------

	public static String actionServiceBoot;
	public static String actionServiceBatteryChanged;
	public static String extraBatteryLevel;
	public static String actionServiceScan;
	public static String actionPlay;
	public static String actionStopPlay;
	public static String actionRepeatNotification;
	public static String actionStopRepeatNotification;
	public static String actionShutdown;
	public static String actionStart;
	public static String actionForceSync;
	public static String actionPing;
	public static String actionPingEnv;
	public static String actionPopup;
	public static String actionSendSms;
	public static String actionOpenEmail;
	public static String actionAccountChange;
	public static String actionOpenHistory;
	public static String actionOpenProfile;

	public static final String BROADCAST_SETUP_CHANGED = PACKAGE_NAME + ".intent.action.SETUP_CHANGED";
	public static final String ACTIVE_PROFILE_CHANGED_ACTION = PACKAGE_NAME + ".intent.action.ACTIVE_PROFILE_CHANGED";
	public static final String ACTION_ACCOUNT_RESET = PACKAGE_NAME + ".intent.action.ACCOUNT_RESET";
	public static final String ACTION_NEW_SMS = PACKAGE_NAME + ".intent.action.NEW_SMS";
	public static final String ACTION_SYNC = PACKAGE_NAME + ".intent.action.SYNC";
	public static final String ACTION_SYNC_AND_START = PACKAGE_NAME + ".intent.action.SYNC_AND_START";
	public static final String ACTION_RESTART_SERVICE = PACKAGE_NAME + ".intent.action.RESTART_SERVICE";
	public static final String ACTION_CHECK = PACKAGE_NAME + ".intent.action.CHECK";
	public static final String ACTION_REFRESH = PACKAGE_NAME + ".intent.action.REFRESH";
	public static final String ACTION_REFRESH_DATA = PACKAGE_NAME + ".intent.action.REFRESH_DATA";
	public static final String ACTION_RESCHEDULE_ALARMS = PACKAGE_NAME + ".intent.action.RESCHEDULE_ALARMS";
	public static final String ACTION_NOTIFY_ACCOUNT = PACKAGE_NAME + ".intent.action.NOTIFY_ACCOUNT";
	public static final String ACTION_PAUSE_ALERT = PACKAGE_NAME + ".intent.action.PAUSE_ALERT";
	public static final String ACTION_STOP = PACKAGE_NAME + ".intent.action.STOP";
	public static final String ACTION_POLL = PACKAGE_NAME + ".intent.action.POLL";

	/**
	 * @return true if this is the lite edition and the store page of the full edition is known
	 */
	public static boolean isUpgradeAvailable() {
		return liteVersion && storeMarketUrl != null;
	}

	//-------------------------------
	// Show/hide features (settings)
	//-------------------------------

	public static class Capabilities {

		public static class SyncFlags {
			public static boolean enabled;
		}

		public static class DisplayFlags {
			public static boolean showAccounts;
			public static boolean showAlerts;
			public static boolean showSounds;
			public static boolean showVibration;
			public static boolean showLed;
			public static boolean showScreenOn;
			public static boolean showPopup;
			public static boolean showRepeat;
			public static boolean showQuietTime;
		}

		public static class SoundFlags {
			public static boolean customRingtone;
			public static boolean soundStream;
			public static boolean ringtoneVolume;
			public static boolean wearSound;
		}

		public static class NotificationRowFlags {
			public static boolean showSubject;
			public static boolean showAccount;
			public static boolean showSender;
			public static boolean showPreview;
			public static boolean showRepeat;
			public static boolean showQuietTime;
			public static boolean showPriority;
			public static boolean showLegacy;
			public static boolean showLed;
			public static final boolean showVibrateRow = false;
		}

		public static class ContactFlags {
			public static boolean contactAlerts;
			public static boolean senderAlerts;
			public static boolean vipAlerts;
		}

		public static class ModuleFlags {
			public static boolean smsModule;
			public static boolean calendarModule;
		}

		public static class EmailFlags {
			public static boolean markAsRead;
			public static boolean forward;
			public static boolean reply;
			public static boolean archive;
			public static boolean delete;
		}

		public static class ArchiveFlags {
			public static boolean enabled;
		}

		/** The "remove" (enabled) and "remove all" (advancedEnabled) commands */
		public static class Flag {
			public static boolean enabled;
			public static boolean advancedEnabled;
		}

		public static class WearFlags {
			public static boolean replyEnabled;
			public static boolean voiceReply;
			public static boolean actionsEnabled;
			public static boolean notificationsEnabled;
		}

		public static class TrayFlags {
			public static boolean showIcon;
		}

		public static class Flags {
			public static final boolean showAccessoryRow = true;
			public static final boolean showDelayRow = true;
			public static final boolean showCommandNotes = true;
			public static final boolean spamFolders = true;
			public static final boolean emailViewer = true;
		}

		public static class Vibration {
			public static final boolean record_custom_vibrations = true;
		}

		public static class ExchangeWebServices {
			public static final boolean enabled = true;
		}

		/** The trigger types offered besides the contact ones (ContactFlags) */
		public static class SenderCapabilities {
			public static final boolean hasDomain = true;
			public static final boolean hasAccount = true;
			public static final boolean hasRecipient = true;
			public static final boolean hasPriority = true;
			public static final boolean hasCustom = true;
		}
	}

	public static class Config {

		/** Rows of the advanced settings and items of the menu */
		public static class Capabilities {
			public static final boolean ignoreReadEmails = true;
			public static final boolean optimizeEngine = true;
			public static final boolean alertDuringPhoneCall = true;
			public static final boolean attachSound = true;
			public static final boolean dozeHeader = true;
			public static final boolean disableDoze = true;
			public static final boolean shareEnabled = true;
			public static final boolean releaseNotesEnabled = true;
			public static final boolean helpEnabled = true;
		}
	}

	public static class Features {

		public static class Capabilities {
			/** The default alert plays the bundled default sound */
			public static final boolean bundledSound = true;
			public static final boolean showAlertsMessaging = true;
		}

		public static class Sound {
			/** Bundled sounds are raw resources (raw_<name>); without them the notification sound plays */
			public static final boolean useRawResources = false;
		}

		/** Rows of the notification settings */
		public static class NotificationRows {
			public static final boolean showBothHeader = true;
			public static final boolean showStatusBarHeader = true;
			public static final boolean showNumberOfNotifications = true;
			public static final boolean showSummary = true;
			public static final boolean showMessageBody = true;
			public static final boolean showVisibility = true;
			public static final boolean showStatusCommands = true;
			public static final boolean showSummaryCommands = true;
			public static final boolean showPopupHeader = true;
		}
	}
}
