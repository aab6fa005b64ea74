// Stand-in for Google Play services' Api token (com.google.android.gms.common.api.Api), which
// GoogleApiClient.Builder accepts. Play services are not served by any registry.
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}
}
