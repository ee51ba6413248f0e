/*
 * Runs as a sticky foreground service whose custom notification shows whether Protection.enabled
 * reports true and lets the user toggle it. Tapping the notification sends an in-package broadcast
 * to the click receiver. That receiver cancels any pending timed re-protect, calls
 * Protection.protect with the opposite state, and refreshes the notification 200 ms later. When
 * the state is enabled afterwards and auto-toggle is on, it also schedules a re-protect on the
 * reblock handler. update() rebuilds the notification and notifies the GUI through a local
 * broadcast; other code triggers it with the local action update.runningservice. The TinyDB flag
 * currently_widget_running is true only while such a timer is pending.
 */
package com.renneza.mglibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renneza.mglibrary.notification.IgnoreAlways;
import com.renneza.mglibrary.notification.IgnoreToday;

import java.util.concurrent.TimeUnit;

public class RunningService extends Service {
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private BroadcastReceiver click;
    private BroadcastReceiver update;
    /**
     * Used both for startForeground and for notify, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    public final static int SERVICE_ID = 536787;
    private TinyDB tinyDB;
    private IgnoreToday ignoreToday = new IgnoreToday();
    private IgnoreAlways ignoreAlways = new IgnoreAlways();
    private Handler reblock;
    private LocalBroadcastManager broadcaster;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; all setup happens in
        // onCreate, so the start intent itself is ignored.
        return START_STICKY;
    }

    /**
     * Fires when the auto-toggle timer posted by the click receiver runs out. It clears the
     * pending-timer flag and calls Protection.protect with true.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            tinyDB.putBoolean("currently_widget_running", false);
            Protection.protect(RunningService.this, true, false);
        }
    };

    /**
     * Registers the click receiver, which registerClick must already have created, and builds the
     * first notification. mBuilder set here is reused by update(), so update() cannot run before
     * this.
     */
    private void startForeground() {
        registerInternalReceiver(click, new IntentFilter("com.renneza.mglibrary.onclick"));
        // setPackage limits the intent to this package, so a tap reaches only this app's receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.renneza.mglibrary.onclick").setPackage(getPackageName()), 0);

        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_running);
        customView.setTextViewText(R.id.tf_titel, getResources().getString(Protection.enabled(this) ? R.string.mic_protected : R.string.mic_unprotected));
        customView.setTextViewText(R.id.tf_subtitel, getResources().getString(Protection.enabled(this) ? R.string.press_here_unblock : R.string.press_here_block));
        customView.setImageViewResource(R.id.symbol, Protection.enabled(this) ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
        customView.setOnClickPendingIntent(R.id.body, pendingIntent);

        mBuilder = new NotificationCompat.Builder(this, getPackageName() + " Service")
                .setSmallIcon(Protection.enabled(this) ? R.mipmap.widget_notification_enabled_white : R.mipmap.widget_notification_disabled_white)
                .setContent(customView)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroupSummary(false)
                .setGroup("Service")
                .setOnlyAlertOnce(true);
        startForeground(SERVICE_ID, mBuilder.build());
    }

    /**
     * Rebuilds the whole RemoteViews instead of editing the old one, reading Protection.enabled
     * again for the title, subtitle and both icons.
     */
    public void update() {
        RemoteViews custom_notice = new RemoteViews(getPackageName(), R.layout.notification_running);

        custom_notice.setTextViewText(R.id.tf_titel, getResources().getString(Protection.enabled(this) ? R.string.mic_protected : R.string.mic_unprotected));
        custom_notice.setTextViewText(R.id.tf_subtitel, getResources().getString(Protection.enabled(this) ? R.string.press_here_unblock : R.string.press_here_block));
        custom_notice.setImageViewResource(R.id.symbol, Protection.enabled(this) ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
        mBuilder.setSmallIcon(Protection.enabled(this) ? R.mipmap.widget_notification_enabled_white : R.mipmap.widget_notification_disabled_white);
        mBuilder.setContent(custom_notice);
        mBuilder.setOnlyAlertOnce(true);

        // Lets open screens that listen for update.gui refresh their state alongside the
        // notification.
        broadcaster.sendBroadcast(new Intent("com.renneza.mglibrary.update.gui"));

        // If notify throws, the failure is logged and the notification is posted again through
        // startForeground with the same id.
        try {
            mNotificationManager.notify(SERVICE_ID, mBuilder.build());
        } catch (Exception e) {
            Logfile.write(this, "Error updating notification widget.");
            startForeground(SERVICE_ID, mBuilder.build());
            e.printStackTrace();
        }
    }

    private void registerClick() {
        click = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Cancels any timer left from an earlier tap, so at most one re-protect is pending
                // at a time.
                reblock.removeCallbacksAndMessages(null);
                tinyDB.putBoolean("currently_widget_running", false);
                Protection.protect(context, !Protection.enabled(context), false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }, 200);

                if (Protection.enabled(context)) {
                    // When the setting was never stored, auto-toggle defaults to on for pro users
                    // and off for everyone else.
                    boolean enabled = tinyDB.getBoolean("savekey_autotoggle", MyApplication.isPro(context));
                    if (enabled) {
                        // The delay is stored in milliseconds, and the toast shows whole minutes,
                        // truncated. For example, 300000 ms shows 5 min and 90000 ms shows 1 min.
                        int time = tinyDB.getInt("savekey_autotoggletime", Settings.toggleTimes[0]);
                        Toast.makeText(context, context.getResources().getString(R.string.block_atomatically)
                                + " " + TimeUnit.MILLISECONDS.toMinutes(time) + " min", Toast.LENGTH_LONG).show();
                        reblock.postDelayed(runnable, time);
                        tinyDB.putBoolean("currently_widget_running", true);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.mic_unprotected), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    private void registerUpdate() {
        update = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                update();
            }
        };

        // Registered on the local broadcast manager, so it receives only broadcasts sent within
        // this app through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                update,
                new IntentFilter("com.renneza.mglibrary.update.runningservice")
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are created first, so click is non-null when startForeground registers it
        // at the end of onCreate.
        registerClick();
        registerUpdate();

        tinyDB = new TinyDB(this);
        broadcaster = LocalBroadcastManager.getInstance(this);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; this id matches the channel id passed to
        // the builder in startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getPackageName() + " Service",
                    "Widget",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mNotificationManager.createNotificationChannel(channel);
        }

        reblock = new Handler();
        registerInternalReceiver(ignoreToday, new IntentFilter("com.android.mglibrary.ignore_today"));
        registerInternalReceiver(ignoreAlways, new IntentFilter("com.android.mglibrary.ignore_always"));
        // A new service has a fresh handler with no pending timer, so the flag is reset to match.
        tinyDB.putBoolean("currently_widget_running", false);

        startForeground();
    }

    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13, RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching
        // the receiver; older versions register without that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(ignoreToday);
        unregisterReceiver(ignoreAlways);
        unregisterReceiver(click);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(update);
        // Drops a pending re-protect, so the runnable does not fire after the service is gone.
        reblock.removeCallbacksAndMessages(null);
    }
}
