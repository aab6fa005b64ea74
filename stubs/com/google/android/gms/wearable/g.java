// Stand-in for Google Play services' DataEventBuffer (com.google.android.gms.wearable.g). Play services are not
// served by any registry.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class g implements Iterable<f> {
	private final List<f> events;

	public g(List<f> events) {
		this.events = events;
	}

	@Override
	public Iterator<f> iterator() {
		return events.iterator();
	}
}
