// Stand-in for Sony SmartExtensionUtils' ExtensionUtils (com.sonyericsson.extras.liveware.extension.util.b_2).
// The Sony SmartExtension libraries are not served by any registry.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;

public class b_2 {

	/** getUriString: the android.resource URI of a resource of the extension */
	public static String a(Context context, int resourceId) {
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
	}
}
