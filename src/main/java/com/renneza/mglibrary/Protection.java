package com.renneza.mglibrary;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

/**
 * Turns the MicProtection service on or off and keeps the stored "micDisabled" flag, the widget
 * and the notification in line with whether the service really runs.
 */
public class Protection {

    // Start or Stop MicProtection
    private static void start(Context context) {
        if (!isRunning(context))
            context.startService(new Intent(context, MicProtection.class));
    }

    private static void stop(Context context) {
        if (isRunning(context))
            context.stopService(new Intent(context.getApplicationContext(), MicProtection.class));
    }

    /**
     * With anonymously set, a switch that works changes neither the flag nor the log. A switch
     * that fails is still written down.
     */
    public static void protect(Context context, boolean protect, boolean anonymously) {
        TinyDB tinyDB = new TinyDB(context);

        if (protect) {
            start(context);
        } else {
            stop(context);
        }

        // The check waits 200 ms so the service has time to start or stop before isRunning is
        // asked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (protect) {
                    if (isRunning(context)) {
                        if (!anonymously) {
                            tinyDB.putBoolean("micDisabled", protect);
                            Logfile.write(context, context.getResources().getString(protect ? R.string.mic_protected : R.string.mic_unprotected));
                            onlyUpdate(context);
                        }
                    } else {
                        // Protection was asked for but the service is not running, so the flag is
                        // reset to false and the failure is logged.
                        Logfile.write(context, context.getResources().getString(R.string.change_impossible));
                        tinyDB.putBoolean("micDisabled", false);
                        onlyUpdate(context);
                    }
                } else {
                    if (!isRunning(context)) {
                        if (!anonymously) {
                            tinyDB.putBoolean("micDisabled", protect);
                            Logfile.write(context, context.getResources().getString(protect ? R.string.mic_protected : R.string.mic_unprotected));
                            onlyUpdate(context);
                        }
                    } else {
                        // The service is still running after a stop, so the flag stays true.
                        tinyDB.putBoolean("micDisabled", true);
                        onlyUpdate(context);
                    }
                }
            }
        }, 200);
    }

    /**
     * This reads the stored flag, not the service state, so it can differ from isRunning until the
     * delayed check in protect has run.
     */
    public static boolean enabled(Context context) {
        return new TinyDB(context).getBoolean("micDisabled", false);
    }

    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (MicProtection.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public static void onlyUpdate(Context context) {
        updateWidget(context);
        NotificationCenter.updateWidget(context);
    }

    public static void updateWidget(Context context) {
        RemoteViews widgetView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.layout_widget);
        if (enabled(context)) {
            widgetView.setImageViewResource(R.id.update, R.mipmap.ic_widget_protected);
        } else {
            widgetView.setImageViewResource(R.id.update, R.mipmap.ic_widget_unprotected);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }
}
