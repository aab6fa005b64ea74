// Stand-in for Sony SmartExtensionUtils' RegistrationInformation (com.sonyericsson.extras.liveware.extension.util.c.f),
// which RegistrationInfo extends. The Sony SmartExtension libraries are not served by any registry.
package com.sonyericsson.extras.liveware.extension.util.c;

import android.content.ContentValues;

public abstract class f {

	/** getRequiredNotificationApiVersion */
	public abstract int a();

	/** getRequiredWidgetApiVersion */
	public int b() {
		return 0;
	}

	/** getRequiredControlApiVersion */
	public int c() {
		return 0;
	}

	/** getRequiredSensorApiVersion */
	public int d() {
		return 0;
	}

	/** getExtensionRegistrationConfiguration */
	public abstract ContentValues e();

	/** getSourceRegistrationConfigurations */
	public ContentValues[] f() {
		return new ContentValues[0];
	}
}
