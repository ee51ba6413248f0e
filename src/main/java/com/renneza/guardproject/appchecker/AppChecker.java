package com.renneza.guardproject.appchecker;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renneza.guardproject.utility.Utility;

/**
 * Watches the foreground app: once started it reads it every timeout, calls whenAny each time and
 * whenChange when it differs from the last one read, until stopped.
 */
public class AppChecker {

	public interface Listener {
		void onForeground(String packageName);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int timeout = 1000;
	private Listener any;
	private Listener change;
	private String lastApp;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			String packageName = getForegroundApp(context);
			if (any != null)
				any.onForeground(packageName);
			if (!packageName.equals(lastApp)) {
				lastApp = packageName;
				if (change != null)
					change.onForeground(packageName);
			}
			handler.postDelayed(this, timeout);
		}
	};

	public AppChecker(Context context) {
		this.context = context;
	}

	public AppChecker timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public AppChecker whenAny(Listener listener) {
		this.any = listener;
		return this;
	}

	public AppChecker whenChange(Listener listener) {
		this.change = listener;
		return this;
	}

	/**
	 * A start forgets the last app, so the first app read counts as a change. A running watch is
	 * restarted, not doubled.
	 */
	public void start() {
		stop();
		lastApp = null;
		handler.post(check);
	}

	public void stop() {
		handler.removeCallbacks(check);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getForegroundApp(Context context) {
		// A locked screen is reported as a fixed pseudo package name, without querying usage
		// events.
		if (Utility.AppPermission.hasUsageStats(context)) {
			if (Utility.isScreenLocked(context))
				return "com.device.lockscreen";
			else {
				// The string "NULL", not a null reference, is returned when no MOVE_TO_FOREGROUND
				// event falls in the window.
				String foregroundApp = "NULL";

				UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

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
