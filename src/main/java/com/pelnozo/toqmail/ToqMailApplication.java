/*
 * Runs AppConfigurator.configure before the library base class's onCreate, so its startup sees
 * these values.
 */
package com.pelnozo.toqmail;

import com.pelvofen.mailapplib.MailAppApplication;

public class ToqMailApplication extends MailAppApplication {
	
	@Override
	public void onCreate() {
		
		AppConfigurator.configure();
		
		super.onCreate();
	}

}
