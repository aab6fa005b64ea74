// Stand-in for the License Verification Library's AESObfuscator (com.google.android.vending.licensing,
// class `a` renamed `a_2`), as MailAppApplication builds it. LVL is not served by any registry.
package com.google.android.vending.licensing;

public class a_2 {
	private final byte[] salt;
	private final String applicationId;
	private final String deviceId;

	public a_2(byte[] salt, String applicationId, String deviceId) {
		this.salt = salt;
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
