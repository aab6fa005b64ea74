// Stand-in for Sony SmartExtensionUtils' NotificationUtil (com.sonyericsson.extras.liveware.extension.util.b.a).
// The Sony SmartExtension libraries are not served by any registry. It queries the SmartConnect host's
// notification provider; where no host is installed the provider is missing and the answers are -1, as the
// real utilities give.
package com.sonyericsson.extras.liveware.extension.util.b;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class a {
	private static final String AUTHORITY = "content://com.sonyericsson.extras.liveware.aef.notification";
	private static final Uri SOURCE_URI = Uri.parse(AUTHORITY + "/source");
	private static final Uri EVENT_URI = Uri.parse(AUTHORITY + "/event");

	/** getSourceId: the host's id of this extension's notification source, or -1 */
	public static long a(Context context, String extensionSpecificId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SOURCE_URI, new String[]{"_id"},
					"extension_specific_id = ? AND packageName = ?",
					new String[]{extensionSpecificId, context.getPackageName()}, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			// no SmartConnect host
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/** deleteAllEvents: the number of events deleted, or -1 */
	public static int a(Context context) {
		try {
			return context.getContentResolver().delete(EVENT_URI, null, null);
		} catch (Exception e) {
			return -1;
		}
	}
}
