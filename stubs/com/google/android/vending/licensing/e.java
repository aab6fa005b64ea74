// Stand-in for the License Verification Library's LicenseCheckerCallback (com.google.android.vending.licensing.e),
// implemented by MailAppService. LVL is not served by any registry.
package com.google.android.vending.licensing;

public interface e {
	/** allow */
	void a(int reason, int applicationError, String data);

	/** dontAllow */
	void b(int reason, int applicationError, String data);

	/** applicationError */
	void a(int applicationError);
}
