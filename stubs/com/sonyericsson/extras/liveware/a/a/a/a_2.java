// Stand-in for the Sony Liveware notification API's Notification.Event (com.sonyericsson.extras.liveware.a.a.a.a_2):
// the SmartConnect host's event table. The Sony SmartExtension libraries are not served by any registry.
package com.sonyericsson.extras.liveware.a.a.a;

import android.net.Uri;

public class a_2 {
	/** Event.URI */
	public static final Uri a_5 = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");
}
