// Stand-in for Google Play services' Asset (com.google.android.gms.wearable.Asset): a blob put in a DataMap.
// Play services are not served by any registry.
package com.google.android.gms.wearable;

public final class Asset {
	private final byte[] data;

	private Asset(byte[] data) {
		this.data = data;
	}

	/** createFromBytes */
	public static Asset a(byte[] data) {
		return new Asset(data);
	}
}
