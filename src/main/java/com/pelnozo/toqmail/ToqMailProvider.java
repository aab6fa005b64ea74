package com.pelnozo.toqmail;

import com.pelvofen.mailapplib.provider.MailProvider2;

/**
 * Android constructs providers before Application.onCreate, so configuration cannot wait until the
 * application starts.
 */
public class ToqMailProvider extends MailProvider2 {
	
	public ToqMailProvider() {
		
		super();
		
		// Add the app configuration 
		AppConfigurator.configure();
		
		// Initialize the URI matcher once the configuration is in place
		super.initUriMatcher();
		
	}

}
