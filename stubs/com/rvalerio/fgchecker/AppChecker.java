// Stand-in for fgchecker's AppChecker (com.rvalerio.fgchecker), which is not served by any registry: tells which
// app is in the foreground, from the usage events of the last minute (needs the usage-access permission; without
// it the answer is null).
package com.rvalerio.fgchecker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class AppChecker {

	public String getForegroundApp(Context context) {
		UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (manager == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		UsageEvents events = manager.queryEvents(now - 60 * 1000, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String foreground = null;
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				foreground = event.getPackageName();
			}
		}
		return foreground;
	}
}
