/*
 * Runs the app's long-lived foreground service: an ongoing custom notification acts as a widget,
 * and the camera or microphone block is switched on and off depending on which app is in the
 * foreground and whether it is whitelisted. onCreate builds the helpers, posts the foreground
 * notification, starts AppChecker polling and registers receivers for screen changes, widget
 * buttons, notification actions, signature updates and scheduled scans. AppChecker callbacks call
 * startProtection or stopProtection, which call update to refresh the notification, the bound
 * StartActivity and the home screen widget. Shared state lives in plain fields: isCG, isScreenOff,
 * isNightMode, isScheduledScanRunning and the weak activity reference that a bound StartActivity
 * sets through the WidgetService binder.
 */
package com.renneza.guardproject;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.scan.Scan;
import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.guardproject.activity.ActivityConsole;
import com.renneza.guardproject.activity.ActivityDeepDetective;
import com.renneza.guardproject.activity.ActivityWhitelist;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.activity.StartActivity;
import com.renneza.guardproject.appchecker.AppChecker;
import com.renneza.guardproject.protection.AutoProtection;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.protection.Recorder;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.SingletonApplication;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.object.Notification;
import com.renneza.guardproject.widget.HomeScreenWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Started as a sticky service and also bound. StartActivity gets the instance through
 * WidgetService and registers itself with setActivity, after which scan progress and protection
 * changes are pushed to it.
 */
public class WidgetNotification extends Service {

    /**
     * Notification id of the ongoing widget notification. startForeground and every later refresh
     * post under it, so each refresh replaces the previous one, and onDestroy cancels it.
     */
    private static final int SERVICE_ID = 40;
    /**
     * Used by both the scan progress notification and the result notification that replaces it,
     * and also as the request code of the result's PendingIntent.
     */
    private static final int DEEPDETECTIVE_LIVE_ID = 50;
    /**
     * Fixed id for the signature-update notification, so a newer update message replaces an older
     * one.
     */
    private static final int DEEPDETECTIVE_LIVE_SIGNATURE = 55;
    /**
     * Default AppChecker timeout when the whitelist is empty. getTimeout uses it only if no
     * "delay" value is stored.
     */
    public static final int DEEPDETECTIVE_DELAY_NOT_WHITELIST = 800;
    /**
     * Default AppChecker timeout used instead when at least one app is whitelisted.
     */
    public static final int DEEPDETECTIVE_DELAY_WHITELIST = 50;

    /**
     * True selects camera mode and false microphone mode. It decides which permission is checked,
     * which icons are drawn, whether a Recorder exists and what happens when the screen turns off.
     * It is set once in onCreate.
     */
    private boolean isCG = false;
    /**
     * Written by the screen receiver and read by the auto-protection restart, which does not start
     * recording while this is true in microphone mode.
     */
    private boolean isScreenOff = false;

    private TinyDB tinyDB;
    private Protection protection;
    private Recorder recorder;
    private AutoProtection autoProtection;
    private AppChecker appChecker;
    private DeepDetective deepDetective;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Stops the scheduled scan receiver from starting a second scan while one is still running.
     */
    private boolean isScheduledScanRunning = false;
    /**
     * Keeps the signature-update receiver from registering with DeepDetective twice while the Live
     * setting stays on.
     */
    private boolean isAutoUpdateRegistered = false;

    private BroadcastReceiver registerUpdates;
    private BroadcastReceiver scheduledScan;
    private BroadcastReceiver scheduledScanCancel;

    private BroadcastReceiver actionScreenChange;
    private BroadcastReceiver actionAutoProtection;
    private BroadcastReceiver actionIgnore;
    private BroadcastReceiver actionWhitelist;

    /**
     * Weak, so the service does not keep a closed StartActivity alive. It is null until
     * setActivity is called and becomes null again after onUnbind.
     */
    private WeakReference<StartActivity> activity;
    /**
     * Created once, so every bind returns the same binder.
     */
    private final IBinder mBinder = new WidgetService();

    /**
     * Holds launcher packages only in camera mode while the standard camera app is whitelisted;
     * startAppChecker then treats these launchers as whitelisted too. Otherwise the list is empty.
     */
    private List<String> launcherPackages = new ArrayList<>();
    /**
     * Packages that createNotification never reports: system UI, a face-unlock service and the
     * app's own package variants.
     */
    private ArrayList<String> appToIgnore = new ArrayList<>(Arrays.asList("com.device.faceunlock", "com.android.systemui",
            ThisAppCompatActivity.mgFree, ThisAppCompatActivity.mgPro, ThisAppCompatActivity.cgFree, ThisAppCompatActivity.cgPro));

    /**
     * Tracks which widget layout, dark or light, is currently shown, so checkDarkMode re-posts the
     * notification only when the system mode actually changes.
     */
    private boolean isNightMode = false;

    /**
     * Called by a bound StartActivity so scan and protection callbacks can reach it.
     */
    public void setActivity(StartActivity cb) {
        activity = new WeakReference<>(cb);
    }

    /**
     * Run from onCreate, setupAppChecker and on ACTION_USER_PRESENT, so a change to the camera
     * app's whitelist entry takes effect at the next unlock.
     */
    private void getLauncherPackages() {
        if (isCG && ActivityWhitelist.contains(getContext(), Utility.getStandardCameraPackageName(getContext()))) {
            launcherPackages = Utility.getLauncherPackageNames(getContext());
        } else {
            // Clearing the list makes every launcher check in startAppChecker false.
            launcherPackages.clear();
        }
    }

    /**
     * The permission an app must hold (createNotification) or declare in its manifest
     * (detectedNewPackage) before it is reported.
     */
    private String getMainPermission() {
        return isCG ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
    }

    /**
     * The application singleton holds the threat list shared by package monitoring, scans and the
     * scan result.
     */
    private SingletonApplication getApp() {
        return SingletonApplication.getInstance();
    }

    /**
     * Builds the common notification base that the callers then adjust. The channel id is the
     * package name plus suffix, so each suffix becomes its own channel on Android 8 and later.
     * Calling createNotificationChannel again for an existing id does not reset the user's
     * settings for that channel. Below Android 8, the priority from getBelow24 applies instead.
     */
    public static NotificationCompat.Builder getNotification(Context context, String suffix, String channelName, Notification.Priority importance) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getPackageName() + suffix);
        // The vector small icon is used from API 23; older versions get the bitmap mipmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setSmallIcon(R.drawable.vector_logo_star);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_logo_star);
        }

        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(importance.getBelow24());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(context.getPackageName() + suffix, channelName, importance.getAboveAnd24());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);

            mBuilder.setChannelId(context.getPackageName() + suffix);
        }

        return mBuilder;
    }

    /**
     * Every activity PendingIntent here uses request code 0, so two calls for the same activity
     * class return the same PendingIntent. With notification true, FLAG_UPDATE_CURRENT rewrites
     * its "notification" extra. With flags 0, an existing one is returned with its old extras
     * unchanged.
     */
    public static PendingIntent getPendingIntent(Context context, Class<?> activity, boolean notification) {
        return PendingIntent.getActivity(context, 0, new Intent(context, activity).putExtra("notification", notification), notification ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
    }

    /**
     * Builds the ongoing widget notification from the current protection state, isCG and
     * isNightMode. Its buttons toggle protection, start a scan, open the console or open the start
     * screen.
     */
    private void startForeground(boolean onlyNotify) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), isNightMode ? R.layout.widget_notification_dark : R.layout.widget_notification_light);
        //Set icon by protection state
        if (isCG)
            remoteViews.setImageViewResource(R.id.widgetProtectionIcon, protection.isEnabled() ? R.mipmap.ic_cam_active : R.mipmap.ic_cam_inactive);
        else
            remoteViews.setImageViewResource(R.id.widgetProtectionIcon, protection.isEnabled() ? R.mipmap.ic_mic_active : R.mipmap.ic_mic_inactive);

        //Add action to button
        remoteViews.setOnClickPendingIntent(R.id.widgetProtection, PendingIntent.getBroadcast(this, 0, new Intent(Utility.IntentFilter.toggleProtection(this)), 0));
        // Both broadcast PendingIntents use request code 0 but carry different actions, so they
        // stay separate. The toggle reaches actionAutoProtection and the scan reaches
        // scheduledScan.
        remoteViews.setOnClickPendingIntent(R.id.widgetScan, PendingIntent.getBroadcast(this, 0, new Intent(Utility.IntentFilter.deepDetectiveScan(this)), 0));
        remoteViews.setOnClickPendingIntent(R.id.widgetStatistics, getPendingIntent(this, ActivityConsole.class, true));
        remoteViews.setOnClickPendingIntent(R.id.widgetIcon, getPendingIntent(this, StartActivity.class, true));

        //Service builder
        NotificationCompat.Builder mBuilder = getNotification(this, " Widget", "Widget", Notification.Priority.LOW);
        // The status bar icon mirrors the protection state and replaces the logo set by
        // getNotification.
        mBuilder.setSmallIcon(protection.isEnabled() ? R.mipmap.widget_notification_enabled : R.mipmap.widget_notification_disabled);
        // Ongoing, so the user cannot swipe the widget away while the service runs.
        mBuilder.setOngoing(true);
        mBuilder.setShowWhen(false);
        mBuilder.setGroup("Widget");
        mBuilder.setGroupSummary(false);

        mBuilder.setCustomContentView(remoteViews);
        // With onlyNotify, the notification is only re-posted under SERVICE_ID to refresh it.
        // Otherwise the service becomes foreground and the toggle receiver is registered. Only
        // onCreate passes false; a second such call would register the toggle receiver again.
        if (onlyNotify)
            notificationManager.notify(SERVICE_ID, mBuilder.build());
        else {
            startForeground(SERVICE_ID, mBuilder.build());
            //Register widgetNotification buttons after startForeground
            registerWidgetReceivers();
        }
    }

    /**
     * Reports one foreground app to the user and to the statistics. canNotBlock true means the app
     * was let through, either because it is allowed or because blocking failed. Nothing happens
     * unless the standard detective setting is on, the package is not ignored, the screen is
     * unlocked, Statistics.canNotify agrees and the app holds the main permission.
     */
    private void createNotification(String packageName, boolean canNotBlock) {
        if (Settings.isDeepDetectiveStdEnabled(this) && !appToIgnore.contains(packageName) && !Utility.isScreenLocked(this) && Statistics.canNotify(this, packageName) && new Utility.AppPermission(this, packageName).granted(getMainPermission())) {
            // In microphone mode, the default dialer is always reported as not blocked, whatever
            // the caller passed.
            if (!isCG && packageName.equals(Utility.getStandardDialApp(this)))
                canNotBlock = true;

            boolean isPro = ThisAppCompatActivity.hasPro(this);
            // Without pro, only system apps are reported. Other apps return here before any
            // notification, log or statistic is written.
            if (!Utility.isSystemApp(this, packageName) && !isPro)
                return;

            String appName = Utility.getAppName(this, packageName);

            //Create notification
            NotificationCompat.Builder mBuilder = getNotification(this, " DD", "Deep Detective™", Notification.Priority.DEFAULT);
            mBuilder.setContentTitle("Deep Detective™");
            mBuilder.setContentText((!canNotBlock ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName : appName + " " + getString(R.string.deepDetectiveStd_accessCamera)) + ".");
            mBuilder.setContentIntent(getPendingIntent(this, StartActivity.class, false));
            mBuilder.setGroup("deep_detective");
            mBuilder.setGroupSummary(true);

            // The id comes from the package name's hash, so a new report for the same app replaces
            // its previous notification. The same value is the request code of both action
            // PendingIntents and the id the action receivers cancel.
            int id = packageName.hashCode();
            //Add actions for pro user
            if (isPro) {
                //Create intent
                Intent ignoreAlways = new Intent(Utility.IntentFilter.notificationIgnore(this));
                Intent whitelist = new Intent(Utility.IntentFilter.notificationWhitelist(this));
                //Add infos to intent
                Bundle bundle = new Bundle();
                // The receivers read package-id to cancel this notification, package-name to act
                // on, and package-label for the toast text.
                bundle.putInt("package-id", id);
                bundle.putString("package-name", packageName);
                bundle.putString("package-label", appName);
                bundle.putBoolean("notification", true);
                ignoreAlways.putExtras(bundle);
                whitelist.putExtras(bundle);

                //Create pendingIntent with intend
                PendingIntent pendingIgnoreAlways = PendingIntent.getBroadcast(this, id, ignoreAlways, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pendingWhitelist = PendingIntent.getBroadcast(this, id, whitelist, PendingIntent.FLAG_UPDATE_CURRENT);

                //Define actions
                String actionAddToWhitelist = getString(ActivityWhitelist.contains(getContext(), packageName) ? R.string.remove_from_whitelist : R.string.notification_action_whitelist);
                NotificationCompat.Action actionWhitelist = new NotificationCompat.Action(0, actionAddToWhitelist, pendingWhitelist);
                mBuilder.addAction(actionWhitelist);
                String actionIgnoreAlways = getString(R.string.notification_action_ignoreAlways);
                NotificationCompat.Action actionIgnore = new NotificationCompat.Action(0, actionIgnoreAlways, pendingIgnoreAlways);
                mBuilder.addAction(actionIgnore);
            }
            // The notifications setting only suppresses posting; the log and statistics below are
            // still written.
            if (Settings.isNotificationsEnabled(this))
                notificationManager.notify(id, mBuilder.build());

            //Logfile
            Statistics.protocolApp(this, packageName, canNotBlock);

            //Statistic
            Statistics.Statistic statistic = Statistics.get(this, new Date());
            // Entries are inserted at index 0, so every list stays newest-first.
            statistic.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.DeepDetective, "Deep Detective", (!canNotBlock ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName : appName + " " + getString(R.string.deepDetectiveStd_accessCamera)) + "."));
            statistic.logfile.add(0, new Statistics.Logfile((!canNotBlock ? getString(R.string.deepDetectiveStd_blockerFor) + " " + appName : appName + " " + getString(R.string.deepDetectiveStd_accessCamera))));
            // Allowed apps go to notBlockedApps. Blocked apps also increment the block counter.
            if (canNotBlock)
                statistic.notBlockedApps.add(0, packageName);
            else {
                Statistics.addCount(this);
                statistic.blockedApps.add(0, packageName);
            }
            // Changes made to statistic are stored only by this call.
            Statistics.update(this, statistic);
        }
    }

    /**
     * Static, so it can be called with any Context. The fixed id 60 means a new error replaces the
     * previous error notification.
     */
    public static void errorNotification(Context context, String message) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = getNotification(context, "other", "Other", Notification.Priority.HIGH);
        mBuilder.setSmallIcon(R.drawable.vector_warning);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(message);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.redNotification));
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentIntent(getPendingIntent(context, StartActivity.class, true));

        int mNotificationId = 60;
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * A local-broadcast receiver that makes DeepDetective signature updates follow the Live
     * setting. Each registerUpdates broadcast registers when Live is enabled and unregisters when
     * it is disabled.
     */
    private void registerSignatureUpdates() {
        registerUpdates = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //ActionFilter
                if (intent != null && intent.getAction() != null && intent.getAction().equals(Utility.IntentFilter.registerUpdates(context))) {
                    // The check reads the setting at the moment the broadcast arrives, so one
                    // action serves both enabling and disabling.
                    if (Settings.isDeepDetectiveLiveEnabled(context)) {
                        // Repeat broadcasts while Live stays enabled are ignored until a disable
                        // clears the flag.
                        if (!isAutoUpdateRegistered) {
                            isAutoUpdateRegistered = true;

                            //Register signature updates
                            deepDetective.registerUpdates(new Listener.SignatureResult() {
                                @Override
                                public void onSuccessResponse(String version, boolean isUpdateAvailable) {
                                    // A response with no update available posts nothing, and error
                                    // responses are ignored.
                                    if (isUpdateAvailable) {
                                        //Activate notifications
                                        NotificationCompat.Builder mBuilder = getNotification(context, " DD Live Signature Update", "Deep Detective™ Live Signature Update", Notification.Priority.LOW);
                                        mBuilder.setContentTitle("Deep Detective™ Live");
                                        mBuilder.setContentText(String.format(Locale.getDefault(), context.getString(R.string.settings_signature_desc), version));
                                        mBuilder.setContentIntent(getPendingIntent(context, StartActivity.class, false));
                                        mBuilder.setGroup("deep_detective_live");
                                        mBuilder.setGroupSummary(true);

                                        if (Settings.isNotificationsEnabled(context))
                                            notificationManager.notify(DEEPDETECTIVE_LIVE_SIGNATURE, mBuilder.build());
                                    }
                                }

                                @Override
                                public void onErrorResponse(Signature.ErrorType error, String errorMessage) {

                                }
                            });
                        }
                    } else {
                        deepDetective.unregisterUpdates();
                        isAutoUpdateRegistered = false;
                    }
                }
            }
        };
        // The receiver is registered with the local broadcast manager, so onDestroy unregisters it
        // there and not with unregisterReceiver.
        broadcastManager.registerReceiver(registerUpdates, new IntentFilter(Utility.IntentFilter.registerUpdates(this)));
        // Initial trigger at startup; it is sent only with the Live subscription and the setting
        // both on.
        if (ThisAppCompatActivity.hasDDLiveSubscription(this) && Settings.isDeepDetectiveLiveEnabled(this))
            broadcastManager.sendBroadcast(new Intent(Utility.IntentFilter.registerUpdates(this)));
    }

    /**
     * Screen on and screen off broadcasts reach only receivers registered at runtime, which is why
     * registerReceiver is used here.
     */
    private void registerScreenChanges() {
        actionScreenChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen off stops the polling. In microphone mode, protection is also stopped
                // silently, while camera protection stays as it is.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    isScreenOff = true;
                    stopAppChecker();

                    // Silent, so the notification, widget and log are not refreshed here.
                    if (!isCG)
                        stopProtection(true);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Screen on restarts the polling with a freshly read timeout and re-posts the
                    // notification to show the current state.
                    isScreenOff = false;
                    startAppChecker();

                    startForeground(true);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    // Unlock recomputes the launcher list.
                    getLauncherPackages();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(actionScreenChange, intentFilter);
    }

    /**
     * DeepDetective reports new spyware, installs and removals. Each alert runs inside
     * checkProfessional's callback, which checks the subscription or pro status and the settings
     * again before notifying.
     */
    private void registerPackageChanges() {
        deepDetective.registerPackageChanges(new Listener.PackageChanged() {
            @Override
            public void detectedNewSpyware(Spyware spyware) {
                // Spyware results that are not threats are dropped.
                if (spyware.isThreat()) {
                    getApp().putThreats(spyware);
                    ThisAppCompatActivity.checkProfessional(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ThisAppCompatActivity.hasDDLiveSubscription(getContext()) && Settings.isDeepDetectiveLiveEnabled(getContext())) {
                                NotificationCompat.Builder mBuilder = getNotification(getContext(), " DD Live", "Deep Detective™ Live", Notification.Priority.MAX);
                                mBuilder.setContentTitle(getString(R.string.deepDetectiveLive_spiesDetected));
                                mBuilder.setContentText(getString(R.string.press_to_view));
                                mBuilder.setColor(ContextCompat.getColor(getContext(), R.color.redNotification));
                                mBuilder.setContentIntent(getPendingIntent(getContext(), StartActivity.class, false));
                                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                mBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS);
                                mBuilder.setGroup("deep_detective_live");
                                mBuilder.setGroupSummary(true);

                                // The id is the current time cast to int, so each alert gets its
                                // own notification instead of replacing the previous one.
                                if (Settings.isNotificationsEnabled(getContext()))
                                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                            }
                        }
                    });
                }
            }

            @Override
            public void detectedNewPackage(String packageName) {
                // The whitelist screen's installed-package list is set to null after every install
                // or removal.
                ActivityWhitelist.installedPackages = null;
                // Only apps whose manifest requests the main permission are announced, whether or
                // not it has been granted.
                if (new Utility.AppPermission(getContext(), packageName).manifest(getMainPermission()))
                    ThisAppCompatActivity.checkProfessional(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ThisAppCompatActivity.hasPro(getContext()) && Settings.isDeepDetectiveStdEnabled(getContext())) {
                                String appName = Utility.getAppName(getContext(), packageName);
                                //Create notification
                                NotificationCompat.Builder mBuilder = getNotification(getContext(), " DD", "Deep Detective™", Notification.Priority.MAX);
                                mBuilder.setContentTitle(String.format(getString(R.string.new_app_detected), appName));
                                mBuilder.setContentText(packageName);
                                mBuilder.setColor(ContextCompat.getColor(getContext(), R.color.orangeNotification));
                                mBuilder.setContentIntent(getPendingIntent(getContext(), StartActivity.class, true));
                                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                mBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS);
                                mBuilder.setGroup("deep_detective");
                                mBuilder.setGroupSummary(true);

                                if (Settings.isNotificationsEnabled(getContext()))
                                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());

                                //Statistic
                                Statistics.Statistic statistic = Statistics.get(getContext(), new Date());
                                // The current protection state decides how a new app is counted:
                                // enabled counts as blocked and increments the counter.
                                Statistics.protocolApp(getContext(), packageName, !protection.isEnabled());
                                if (protection.isEnabled()) {
                                    Statistics.addCount(getContext());
                                    statistic.blockedApps.add(0, packageName);
                                } else {
                                    statistic.notBlockedApps.add(0, packageName);
                                }
                                statistic.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.DeepDetective, "Deep Detective™", getString(R.string.new_app) + " " + appName + "."));
                                // newDetectedApps records the install separately from the blocked
                                // and not-blocked lists.
                                statistic.newDetectedApps.add(0, packageName);
                                statistic.logfile.add(0, new Statistics.Logfile(getString(R.string.new_app) + " " + appName));
                                Statistics.update(getContext(), statistic);
                            }
                        }
                    });
            }

            @Override
            public void packageRemoved(String packageName) {
                ActivityWhitelist.installedPackages = null;
                // Drops any threat recorded for the removed package.
                getApp().removeThreat(packageName);
            }
        });
    }

    /**
     * Registers two non-exported receivers: one for scan requests, such as the widget's scan
     * button, and one for the cancel action on the progress notification.
     */
    private void registerScheduledScan() {
        scheduledScanCancel = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stops the running scan.
                Scan.stop();
            }
        };
        scheduledScan = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Guards against overlapping scans. The flag is cleared in
                // showScheduledScanResults, which both onCancelled and onPostExecute reach, or when
                // no scan starts.
                if (isScheduledScanRunning)
                    return;

                isScheduledScanRunning = true;
                // check-background marks a background check. The scan starts with false as its
                // second argument and writes no log lines and no progress or result notification,
                // but the running flag is still cleared at the end.
                boolean checkJobState = intent.getBooleanExtra("check-background", false);
                boolean manuel = intent.getBooleanExtra("manual-scan", false);

                ThisAppCompatActivity.checkProfessional(context, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // && binds tighter than ||, so a manual scan always runs, while other
                        // scans need both the Live subscription and the setting. Every scan that
                        // starts also schedules the scan job again; the else branch clears the
                        // flag because no scan started.
                        if (manuel || ThisAppCompatActivity.hasDDLiveSubscription(context) && Settings.isDeepDetectiveLiveEnabled(getContext())) {

                            //Init
                            NotificationCompat.Builder mBuilder = getNotification(getContext(), " DD Live Scan", "Deep Detective™ Live Scan", Notification.Priority.LOW);
                            // The cancel action fires the scanCancel broadcast handled by
                            // scheduledScanCancel.
                            mBuilder.addAction(0, getString(android.R.string.cancel), PendingIntent.getBroadcast(getContext(), 0, new Intent(Utility.IntentFilter.scanCancel(context)), 0));
                            mBuilder.setContentText("0%");
                            mBuilder.setContentTitle(getString(R.string.scanning) + "...");
                            // Indeterminate until the first onUpdateGUI supplies a percentage.
                            mBuilder.setProgress(100, 0, true);
                            mBuilder.setOngoing(true);
                            mBuilder.setShowWhen(false);
                            mBuilder.setContentIntent(getPendingIntent(getContext(), StartActivity.class, false));
                            mBuilder.setColor(ContextCompat.getColor(getContext(), R.color.greenNotification));

                            //Start Scan
                            final boolean showNotification = Settings.isNotificationsEnabled(context);
                            // The notifications setting is read once before starting, so changing
                            // it mid-scan does not affect this scan.
                            Scan.start(context, !checkJobState, new Listener.ScanResult() {
                                @Override
                                public void onPreExecute() {
                                    if (!checkJobState) {
                                        Logfile.write(getContext(), getString(R.string.deepDetectiveLive_scan_started));
                                        if (showNotification)
                                            notificationManager.notify(DEEPDETECTIVE_LIVE_ID, mBuilder.build());
                                    }
                                }

                                @Override
                                public void onProgressUpdate(String packageName, Spyware source) {
                                    // Threats are stored as soon as they are found, so isSafe
                                    // already reflects them during the scan.
                                    if (source != null && source.isThreat())
                                        getApp().putThreats(source);

                                    // The catch also covers activity being null, before
                                    // setActivity or after onUnbind.
                                    try {
                                        if (activity.get() != null)
                                            activity.get().progressUpdate(packageName, source);
                                    } catch (Exception ignored) {
                                    }
                                }

                                @Override
                                public void onUpdateGUI(String progress) {
                                    //Update Notification
                                    mBuilder.setContentText(progress + "%");
                                    // progress must parse as an integer, and is treated as a
                                    // percentage of 100. For example, "42" shows "42%" and a bar
                                    // at 42 of 100.
                                    mBuilder.setProgress(100, Integer.valueOf(progress), false);
                                    // The color turns red once any threat is recorded and stays
                                    // green otherwise.
                                    mBuilder.setColor(ContextCompat.getColor(getContext(), getApp().isSafe() ? R.color.greenNotification : R.color.redNotification));

                                    if (!checkJobState && showNotification)
                                        notificationManager.notify(DEEPDETECTIVE_LIVE_ID, mBuilder.build());

                                    try {
                                        if (activity.get() != null)
                                            activity.get().updateGUI(progress);
                                    } catch (Exception ignored) {
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                    if (!checkJobState)
                                        Logfile.write(getContext(), getString(R.string.deepDetectiveLive_scan_canceled));

                                    try {
                                        if (activity.get() != null)
                                            activity.get().dismissScan(true);
                                    } catch (Exception ignored) {
                                    }

                                    // Cancelled and finished scans both end here. The result is
                                    // shown only for non-background scans, and foundSpies is read
                                    // from the app's threat state.
                                    showScheduledScanResults(!checkJobState, !getApp().isSafe());
                                }

                                @Override
                                public void onPostExecute() {
                                    if (!checkJobState)
                                        Logfile.write(getContext(), getString(R.string.deepDetectiveLive_scan_finished));

                                    try {
                                        if (activity.get() != null)
                                            activity.get().dismissScan(false);
                                    } catch (Exception ignored) {
                                    }

                                    showScheduledScanResults(!checkJobState, !getApp().isSafe());
                                }
                            });

                            //Recreate scan job
                            ActivityDeepDetective.createJob(context);
                        } else isScheduledScanRunning = false;
                    }
                });
            }
        };
        //Start scan
        ContextCompat.registerReceiver(this, scheduledScan, new IntentFilter(Utility.IntentFilter.deepDetectiveScan(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
        //Cancel scan
        ContextCompat.registerReceiver(this, scheduledScanCancel, new IntentFilter(Utility.IntentFilter.scanCancel(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Cancels the progress notification and posts the result under the same id, logs a detection,
     * and clears isScheduledScanRunning. Both end paths of every started scan call it.
     */
    private void showScheduledScanResults(boolean showNotification, boolean foundSpies) {
        notificationManager.cancel(DEEPDETECTIVE_LIVE_ID);

        // Priority MAX when spies were found, so the result alerts; otherwise it is LOW.
        NotificationCompat.Builder mBuilder = getNotification(this, " DD Live Scan", "Deep Detective™ Live Scan", foundSpies ? Notification.Priority.MAX : Notification.Priority.LOW);
        mBuilder.setContentIntent(getPendingIntent(this, StartActivity.class, false));
        mBuilder.setContentTitle(getString(foundSpies ? R.string.deepDetectiveLive_spiesDetected : R.string.deepDetectiveLive_name));
        mBuilder.setContentText(getString(foundSpies ? R.string.press_to_view : R.string.device_safe));
        mBuilder.setColor(ContextCompat.getColor(getContext(), foundSpies ? R.color.redNotification : R.color.greenNotification));
        mBuilder.setOngoing(false);
        Intent showDetails = new Intent(this, StartActivity.class);
        // The extra carries whether spies were found.
        showDetails.putExtra("show-details", foundSpies);
        // Intents that differ only in extras count as the same PendingIntent. Its own request code
        // keeps FLAG_UPDATE_CURRENT from overwriting the extras of the other StartActivity intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DEEPDETECTIVE_LIVE_ID, showDetails, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        if (showNotification && Settings.isNotificationsEnabled(this))
            notificationManager.notify(DEEPDETECTIVE_LIVE_ID, mBuilder.build());

        //Statistic
        if (foundSpies) {
            Statistics.Statistic statistic = Statistics.get(this, new Date());
            statistic.logfile.add(0, new Statistics.Logfile(getString(R.string.deepDetectiveLive_spiesDetected)));
            statistic.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.DeepDetective, "Deep Detective™ Live", getString(R.string.deepDetectiveLive_spiesDetected)));
            Statistics.update(this, statistic);
        }

        isScheduledScanRunning = false;
    }

    /**
     * Called only from startForeground(false), so the toggle receiver is registered after the
     * service is already in the foreground.
     */
    private void registerWidgetReceivers() {
        actionAutoProtection = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without the silent flag, a press while protection is on goes to
                // startAutoProtection, which turns protection off and may schedule its return. Any
                // other press starts protection.
                boolean isSilent = intent.getBooleanExtra("silent", false);

                // A silent toggle (Settings' new protection mode) restarts protection that is on.
                if (protection.isEnabled() && !isSilent)
                    startAutoProtection(isSilent);
                else
                    startProtection(isSilent);
            }
        };
        ContextCompat.registerReceiver(this, actionAutoProtection, new IntentFilter(Utility.IntentFilter.toggleProtection(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void registerNotificationReceivers() {
        actionIgnore = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int id = intent.getIntExtra("package-id", 0);
                // Removes the notification this action came from; the id defaults to 0 if the
                // extra is missing.
                notificationManager.cancel(id);

                String packageName = intent.getStringExtra("package-name");
                // Stores the package in the ignore-always list.
                Statistics.addIgnoreAlways(context, packageName);
            }
        };
        actionWhitelist = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int id = intent.getIntExtra("package-id", 0);
                notificationManager.cancel(id);

                String packageName = intent.getStringExtra("package-name");
                String appName = intent.getStringExtra("package-label");
                ArrayList<String> whitelist = tinyDB.getListString("whitelisted_apps");
                // Toggles membership. If the package was present, remove returns true and the &&
                // stops there, so added is false. Otherwise add appends it and, since
                // ArrayList.add always returns true, added is true.
                boolean added = (!whitelist.remove(packageName)) && whitelist.add(packageName);

                // The whole list is written back under "whitelisted_apps".
                tinyDB.putListString("whitelisted_apps", whitelist);

                // Posted to the main looper so the toast is shown from a thread that has a Looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, String.format(Locale.getDefault(), getString(added ? R.string.whitelist_toast_added : R.string.whitelist_toast_removed), appName) + ". " + String.format(Locale.getDefault(), getString(R.string.notification_action_whitelistRestart), appName), Toast.LENGTH_LONG).show();
                        Logfile.write(context, String.format(Locale.getDefault(), getString(added ? R.string.whitelist_toast_added : R.string.whitelist_toast_removed), appName));
                    }
                });
            }
        };
        ContextCompat.registerReceiver(this, actionIgnore, new IntentFilter(Utility.IntentFilter.notificationIgnore(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, actionWhitelist, new IntentFilter(Utility.IntentFilter.notificationWhitelist(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * AutoProtection calls onRestart when its timer runs out, which turns protection back on.
     */
    private void setupAutoProtection() {
        autoProtection = new AutoProtection();
        autoProtection.fire(new AutoProtection.Listener() {
            @Override
            public void onRestart() {
                // In microphone mode with the screen off, no recording starts; the saved
                // protection flag is only set to true.
                if (!isCG && isScreenOff)
                    tinyDB.putBoolean(Settings.getSaveKeyProtection(getContext()), true);
                else
                    startProtection(false);
            }
        });
    }

    /**
     * Turns protection off and, for pro users with a time other than -1, starts the timer that
     * re-enables it through onRestart. The stored value is shown converted as milliseconds, so
     * 300000 prints "5 min".
     */
    private void startAutoProtection(boolean silent) {
        // Cancels any earlier timer first, so only one timer runs at a time.
        stopAutoProtection();
        stopProtection(silent);
        int minutes = tinyDB.getInt("savekey_autotoggletime", Settings.timesAutoProtection[1]);
        // Without pro, or with -1, protection stays off with no timer, and only the "unprotected"
        // message is shown.
        if (minutes != -1 && ThisAppCompatActivity.hasPro(getContext())) {
            autoProtection.start(minutes);
            if (!silent) {
                Logfile.write(getContext(), String.format(Locale.getDefault(), getString(R.string.autoProtection_unlockedFor), TimeUnit.MILLISECONDS.toMinutes(minutes) + " min"));
                Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.autoProtection_unlockedFor), TimeUnit.MILLISECONDS.toMinutes(minutes) + " min"), Toast.LENGTH_SHORT).show();
            }
        } else if (!silent) {
            Logfile.write(getContext(), getString(R.string.main_device_unprotected));
            Toast.makeText(getContext(), getString(R.string.main_device_unprotected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also called at the start of every startProtection and from onDestroy.
     */
    public void stopAutoProtection() {
        autoProtection.stop();
    }

    //Protection
    private void setupProtection() {
        // A Recorder exists only in microphone mode, and every use of recorder sits behind a !isCG
        // check.
        if (!isCG)
            recorder = new Recorder(this);
        // Applies the stored state at startup without the silent flag, so the notification, widget
        // and log show it.
        if (protection.isEnabled())
            startProtection(false);
        else
            stopProtection(false);
    }

    /**
     * Always false in camera mode, and the null recorder is never touched there.
     */
    private boolean isCallActive() {
        return !isCG && recorder.isCallActive();
    }

    public void startProtection(boolean silent) {
        startProtection(silent, null);
    }

    /**
     * Camera mode protects synchronously and reports the result at once. Microphone mode reports
     * from the Recorder callback once the start attempt has finished.
     */
    public void startProtection(boolean silent, Recorder.Listener listener) {
        // Any start, whether manual or from AppChecker, cancels a pending auto-protection timer.
        stopAutoProtection();
        if (isCG) {
            boolean succeed = protection.protect(true, silent);

            // Silent starts, such as those from AppChecker, skip the notification, widget and log
            // refresh; the listener still gets the result.
            if (!silent) update(succeed);
            if (listener != null)
                listener.onFinished(succeed);
        } else {
            recorder.start(new Recorder.Listener() {
                @Override
                public void onFinished(boolean succeed) {
                    if (!silent) update(succeed);
                    if (listener != null)
                        listener.onFinished(succeed);
                }
            });
        }
    }

    /**
     * A silent stop skips update. A non-silent stop always reports unprotected, whatever the stop
     * returned.
     */
    public void stopProtection(boolean silent) {
        if (isCG)
            protection.protect(false, silent);
        else
            recorder.stop(silent);

        if (!silent) update(false);
    }

    /**
     * Pushes the state to the ongoing notification, the bound activity's card and the home screen
     * widget, then writes it to the log.
     */
    private void update(boolean isProtected) {
        //Update service notification and activity views
        startForeground(true);

        // The catch also covers activity being null, before setActivity or after onUnbind.
        try {
            if (activity.get() != null)
                activity.get().updateCardViewFront(isProtected, true);
        } catch (Exception ignored) {
        }

        //Update Widget
        HomeScreenWidget.update(this, isProtected);

        //Write to Logfile
        Logfile.write(getContext(), getString(isProtected ? R.string.main_device_protected : R.string.main_device_unprotected));
    }

    /**
     * Needs tinyDB and isCG to be set already, because the launcher list and the timeout read
     * them.
     */
    private void setupAppChecker() {
        appChecker = new AppChecker(this);

        getLauncherPackages();
        startAppChecker();
    }

    private void startAppChecker() {
        // The timeout is read each time polling starts, so a changed delay takes effect at the
        // next screen-on. The first listener only checks night mode; the second decides protection
        // for each foreground package.
        appChecker.timeout(getTimeout()).whenAny(new AppChecker.Listener() {
            @Override
            public void onForeground(String packageName) {
                checkDarkMode();
            }
        }).whenChange(new AppChecker.Listener() {
            @Override
            public void onForeground(String packageName) {
                //An active call keeps the app unblocked
                boolean isCallActive = isCallActive();

                //Check if app is whitelisted or a launcher depending on the used app
                boolean isCGLauncher = isCG && launcherPackages.contains(packageName);
                // An app counts as allowed when it is whitelisted, when it is a launcher in camera
                // mode with the camera app whitelisted, or while a call is active in microphone
                // mode.
                boolean isWhitelisted = ActivityWhitelist.contains(getContext(), packageName) || isCGLauncher || isCallActive;

                // If the user has protection off, a non-allowed app is neither blocked nor
                // reported.
                if (!isWhitelisted) {
                    if (protection.isEnabled())
                        startProtection(true, new Recorder.Listener() {
                            @Override
                            public void onFinished(boolean succeed) {
                                // A failed start is reported as not blocked.
                                createNotification(packageName, !succeed);
                            }
                        });
                } else {
                    // Dropped silently so the allowed app gets access. Moving on to a non-allowed
                    // app starts protection silently again.
                    if (protection.isEnabled())
                        stopProtection(true);
                    // Allowed apps are always reported as not blocked.
                    createNotification(packageName, true);
                }
            }
        }).start();
    }

    private void stopAppChecker() {
        appChecker.stop();
    }

    /**
     * Runs on every foreground callback, and re-posts the notification only when the system mode
     * differs from the layout on screen.
     */
    private void checkDarkMode() {
        boolean nightMode = Utility.isNightMode(this);
        if (isNightMode != nightMode) {
            isNightMode = nightMode;
            startForeground(true);
        }
    }

    /**
     * A stored "delay" always wins. With none stored, an empty whitelist gives 800 and a non-empty
     * one gives 50.
     */
    private int getTimeout() {
        return tinyDB.getInt("delay", ActivityWhitelist.isEmpty(this) ? DEEPDETECTIVE_DELAY_NOT_WHITELIST : DEEPDETECTIVE_DELAY_WHITELIST);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tinyDB = new TinyDB(this);
        protection = new Protection(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        isNightMode = Utility.isNightMode(this);
        // Read once, so a later mode change takes effect only when the service is created again.
        isCG = ThisAppCompatActivity.isCG(this);
        // Needs protection, isNightMode and isCG already set, since the layout and icons read them.
        // With false, it also registers the widget toggle receiver.
        startForeground(false);
        // Depends on isCG, so it must follow it.
        getLauncherPackages();

        //Protection
        setupAppChecker();
        // Must come before setupProtection, because startProtection calls stopAutoProtection on
        // this object.
        setupAutoProtection();
        setupProtection();
        //DeepDetective
        deepDetective = new DeepDetective(this);
        //Register callbacks
        registerScreenChanges();
        // DeepDetective is created just before this call, since this method and
        // registerPackageChanges both use it.
        registerSignatureUpdates();
        registerPackageChanges();
        registerScheduledScan();
        // broadcastManager and notificationManager were set at the top, before any of these
        // receivers can fire.
        registerNotificationReceivers();
        //Create job
        ActivityDeepDetective.createJob(this);
    }

    @Override
    public void onDestroy() {
        // DeepDetective is released and AppChecker polling stops first, so no further foreground
        // callbacks toggle protection during teardown.
        super.onDestroy();
        deepDetective.release();
        appChecker.stop();
        stopAutoProtection();
        // Not silent, so the widget, the bound activity and the log show the device as
        // unprotected.
        stopProtection(false);
        // The stop above posts the ongoing notification again, so it is removed with the service.
        notificationManager.cancel(SERVICE_ID);
        // Each unregister has its own try, so a receiver that was never registered throws
        // IllegalArgumentException without skipping the rest.
        try {
            broadcastManager.unregisterReceiver(registerUpdates);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(actionAutoProtection);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(actionScreenChange);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(actionIgnore);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(actionWhitelist);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(scheduledScan);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(scheduledScanCancel);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the activity reference. Activity callbacks then end in their catch blocks until
        // setActivity is called again.
        activity = null;
        return super.onUnbind(intent);
    }

    /**
     * Returns the service itself, so anonymous listeners can get a Context while their own this is
     * the listener object.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Gives bound clients the service instance, so they can call setActivity and the public
     * protection methods.
     */
    public class WidgetService extends Binder {
        public WidgetNotification getService() {
            return WidgetNotification.this;
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is
     * ignored, because all setup happens in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
