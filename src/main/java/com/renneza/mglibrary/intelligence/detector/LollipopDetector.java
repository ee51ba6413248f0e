package com.renneza.mglibrary.intelligence.detector;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.renneza.mglibrary.intelligence.Utils;

public class LollipopDetector {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String getForegroundApp(Context c, boolean scanner) {
		// A locked screen is reported as a fixed pseudo package name, without querying usage
		// events.
		if (Utils.hasUsageStatsPermission(c)) {
			if (Utils.isScreenLocked(c))
				return "com.device.lockscreen";
			else {
				// The string "NULL", not a null reference, is returned when no MOVE_TO_FOREGROUND
				// event falls in the window.
				String foregroundApp = "NULL";

				UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);

				// look at the events of the last hour, the latest foreground move wins
				long time = System.currentTimeMillis() + 50;
				UsageEvents usageEvents = usm.queryEvents(time - 1000 * 3600, time);
				// A single Event instance is refilled by each getNextEvent call.
				UsageEvents.Event event = new UsageEvents.Event();

				while (usageEvents.hasNextEvent()) {
					usageEvents.getNextEvent(event);
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
						foregroundApp = event.getPackageName();
					}
				}

				return foregroundApp;
			}
		} else {
			return "NULL";
		}
	}
}
