// Stand-in for the License Verification Library's licence policy (com.google.android.vending.licensing.l),
// built by MailAppApplication with the app's public key. LVL is not served by any registry.
package com.google.android.vending.licensing;

import android.content.Context;

public class l {
	private final Context context;
	private final a_2 obfuscator;
	private final String publicKey;

	public l(Context context, a_2 obfuscator, String publicKey, int minRetries, int maxRetries) {
		this.context = context;
		this.obfuscator = obfuscator;
		this.publicKey = publicKey;
	}
}
