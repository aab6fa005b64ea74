// Stand-in for the License Verification Library's LicenseChecker (com.google.android.vending.licensing.d),
// as MailAppApplication, MailAppService, MailAccountThread and BaseActivity call it. LVL is not served by any
// registry and no Play licensing server can be reached, so this checker always refuses: no licence is ever
// confirmed and every check reports "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;

public class d {
	/** LVL's Policy.NOT_LICENSED */
	private static final int NOT_LICENSED = 0x0231;

	private final Context context;
	private final l policy;

	public d(Context context, l policy) {
		this.context = context;
		this.policy = policy;
	}

	/** Whether the licence has been confirmed: never. */
	public boolean b() {
		return false;
	}

	/** checkAccess: answers dontAllow. */
	public void a(e callback) {
		callback.b(NOT_LICENSED, 0, null);
	}
}
