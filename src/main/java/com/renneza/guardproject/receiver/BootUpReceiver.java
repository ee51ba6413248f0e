/*
 * On device boot, restarts protection and reschedules the deep detective job, but only once the
 * app is past its first launch. The foreground service runs only when hasPro returns true and the
 * start-with-boot setting is on, and the protection flag is set before the service starts.
 */
package com.renneza.guardproject.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.activity.ActivityDeepDetective;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.utility.ThisAppCompatActivity;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final TinyDB tinyDB = new TinyDB(context.getApplicationContext());
            // A missing first-launch flag counts as true, so nothing starts before the app has
            // been opened once.
            if (ThisAppCompatActivity.hasPro(context) && (!tinyDB.getBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, true)) && Settings.isStartWithBoot(context)) {
                tinyDB.putBoolean(Settings.getSaveKeyProtection(context), true);
                // From Android O on, a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, WidgetNotification.class));
                } else {
                    context.startService(new Intent(context, WidgetNotification.class));
                }
            }

            // Schedules the job for every user past first launch, whatever hasPro returns.
            if (!tinyDB.getBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, true))
                ActivityDeepDetective.createJob(context);
        }
    }
}
