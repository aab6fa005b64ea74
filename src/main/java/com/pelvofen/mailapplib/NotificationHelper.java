package com.pelvofen.mailapplib;

import com.pelvofen.mailapplib.provider.MailProvider;

/*
 * Icons and labels of the notification settings.
 */
public class NotificationHelper {

	// status-bar icons by index (pref "not_icon_id", account "icon"); 0-3 are the coloured launcher icons
	private static final int[] ICONS = {
			R.drawable.ic_launcher,
			R.drawable.ic_launcher_blue,
			R.drawable.ic_launcher_green,
			R.drawable.ic_launcher_orange,
			R.drawable.ic_not_blue,
			R.drawable.ic_not_green,
			R.drawable.ic_not_orange,
			R.drawable.ic_not_pink,
			R.drawable.ic_not_purple,
			R.drawable.ic_not_red,
			R.drawable.ic_not_teal,
			R.drawable.ic_not_yellow,
			R.drawable.ic_not_mail,
			R.drawable.ic_not_gmail2,
			R.drawable.ic_not_hotmail2,
			R.drawable.ic_not_yahoo2,
			R.drawable.ic_not_aol2,
			R.drawable.ic_not_icloud2,
			R.drawable.ic_not_exchange2,
			R.drawable.ic_not_3652,
			R.drawable.ic_not_other2
	};
	private static final int DEFAULT_ICON = 12;

	public static int iconResAt(int index) {
		if (index < 0 || index >= ICONS.length) {
			index = DEFAULT_ICON;
		}
		return ICONS[index];
	}

	public static class PriorityLabels {
		// notification priority -2..2
		public static int getPriorityLabelRes(int priority) {
			return MailProvider.Alert.Priority.getPriorityLabel(priority);
		}
	}

	public static class VisibilityLabels {
		// lock screen visibility: 0 private, 1 public, -1 secret
		public static int getVisibilityLabelRes(int visibility) {
			switch (visibility) {
				case 1:
					return R.string.visibility_public;
				case -1:
					return R.string.visibility_secret;
				default:
					return R.string.visibility_private;
			}
		}

		public static int getHintVisibilityLabelRes(int visibility) {
			switch (visibility) {
				case 1:
					return R.string.hint_visibility_public;
				case -1:
					return R.string.hint_visibility_secret;
				default:
					return R.string.hint_visibility_private;
			}
		}
	}

	// Pebble vibration pattern: 0 short, 1 long, 2 short-short
	public static int styleLabelRes(int style) {
		switch (style) {
			case 1:
				return R.string.pebble_vibration_long;
			case 2:
				return R.string.pebble_vibration_short_short;
			default:
				return R.string.pebble_vibration_short;
		}
	}

	// interval in ms as text, e.g. "30 seconds", "5 minutes", "1 hour"
	public static String formatIntervalLabel(int ms) {
		int seconds = ms / 1000;
		if (seconds < 60) {
			return seconds + (seconds == 1 ? " second" : " seconds");
		}
		int minutes = seconds / 60;
		if (minutes < 60 || minutes % 60 != 0) {
			return minutes + (minutes == 1 ? " minute" : " minutes");
		}
		int hours = minutes / 60;
		return hours + (hours == 1 ? " hour" : " hours");
	}

	public static String formatIntervalLabelCopy(int ms) {
		return formatIntervalLabel(ms);
	}
}
