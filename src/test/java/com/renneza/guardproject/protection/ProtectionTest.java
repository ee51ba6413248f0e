/*
 * Switches the microphone edition's protection through a WidgetNotification instance created in
 * the test and bound to by StartActivity. A running protection is detected through reflection on
 * the service's recorder. The tests cover the main button, a whitelisted system app in the
 * foreground pausing the microphone, auto-protection coming back after the stored time, and the
 * home-screen widget toggling. Looper time is advanced with idleFor, so timed work runs without
 * real waiting.
 */
package com.renneza.guardproject.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.activity.StartActivity;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.widget.HomeScreenWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The microphone edition's protection, through WidgetNotification and StartActivity as the app
 * joins them: the service is created and its binder handed to StartActivity's bind.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    private Application app;
    private TinyDB tinyDB;
    private WidgetNotification service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tinyDB = new TinyDB(app);
        tinyDB.putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
        // Without RECORD_AUDIO granted, the recorder could not start, and every check that the
        // microphone is held would fail.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Registers the service's binder for the bind intent so that a later StartActivity bind
     * reaches this same instance, which microphoneHeld then inspects.
     */
    private void createService() {
        service = Robolectric.buildService(WidgetNotification.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WidgetNotification.class),
                new ComponentName(app, WidgetNotification.class), service.onBind(new Intent(app, WidgetNotification.class)));
        // idle(0) runs only the work that is already due, without moving the clock.
        idle(0);
    }

    private StartActivity startActivity() {
        createService();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * aRecorder is null until a recorder is created, and a recorder that exists but is not
     * recording also counts as not held.
     */
    private boolean microphoneHeld() {
        Recorder recorder = ReflectionHelpers.getField(service, "recorder");
        AudioRecord audioRecord = ReflectionHelpers.getField(recorder, "aRecorder");
        return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * The 100 ms idle lets the service start or stop recording before the caller checks it.
     */
    private void toggle(StartActivity activity) {
        activity.findViewById(R.id.animation_view).performClick();
        idle(100);
    }

    @Test
    public void mainButtonHoldsAndReleasesTheMicrophone() {
        StartActivity activity = startActivity();
        TextView status = activity.findViewById(R.id.status);
        assertFalse(microphoneHeld());

        toggle(activity);
        assertTrue(microphoneHeld());
        assertTrue(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_protected), status.getText().toString());

        toggle(activity);
        assertFalse(microphoneHeld());
        assertFalse(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_unprotected), status.getText().toString());
    }

    /**
     * Builds a package flagged as a system app that has RECORD_AUDIO requested and granted.
     */
    private void installSystemApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Adds a foreground event at the given time, then advances twice DEEPDETECTIVE_DELAY_WHITELIST
     * so that the service's delayed check runs within the window.
     */
    private void moveToForeground(String packageName, long time) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).setTimeStamp(time).setPackage(packageName).build());
        idle(WidgetNotification.DEEPDETECTIVE_DELAY_WHITELIST * 2);
    }

    private Notification notificationFor(String packageName) {
        // The service posts one notification per package, using the package name's hashCode as its
        // id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(packageName.hashCode());
    }

    @Test
    public void whitelistedAppStopsProtectionAndAnotherRestartsIt() {
        // Allowing the usage-stats op lets the service read which app is in the foreground.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tinyDB.putBoolean(Settings.SAVE_KEY_DDENABLED, true);
        tinyDB.putListString(Settings.SAVE_KEY_WHITELISTEDAPPS, new ArrayList<>(Arrays.asList("com.example.voice")));
        installSystemApp("com.example.voice");
        installSystemApp("com.example.other");
        // Protection is stored as on before the service is created, so the service starts holding
        // the microphone on its own, without the button.
        tinyDB.putBoolean(Settings.getSaveKeyProtection(app), true);
        createService();
        idle(100);
        assertTrue(microphoneHeld());

        long now = System.currentTimeMillis();
        // A whitelisted app in the foreground releases the microphone, while the stored protection
        // stays enabled.
        moveToForeground("com.example.voice", now);
        assertFalse(microphoneHeld());
        assertTrue(Protection.isEnabled(app));
        Notification notBlocked = notificationFor("com.example.voice");
        assertNotNull(notBlocked);
        assertTrue(notBlocked.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(app.getString(R.string.deepDetectiveStd_accessCamera)));

        // now + 1 makes this event later than the first, so the other app counts as the one in the
        // foreground.
        moveToForeground("com.example.other", now + 1);
        assertTrue(microphoneHeld());
        Notification blocked = notificationFor("com.example.other");
        assertNotNull(blocked);
        assertTrue(blocked.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(app.getString(R.string.deepDetectiveStd_blockerFor)));
    }

    @Test
    public void autoProtectionComesBackAfterTheChosenTime() {
        tinyDB.putObject(Settings.getCurrentAppVersion(app), ThisAppCompatActivity.Version.PRO);
        // 600000 ms is the stored auto-protection time of ten minutes, which only acts with PRO
        // stored.
        tinyDB.putInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 600000);
        StartActivity activity = startActivity();
        toggle(activity);
        assertTrue(microphoneHeld());

        // Turning protection off through the toggle unlocks it for the chosen time only.
        app.sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(app)));
        // Switching off through the broadcast releases the microphone and clears the stored state.
        idle(100);
        assertFalse(microphoneHeld());
        assertFalse(Protection.isEnabled(app));

        // After 590000 ms, ten seconds short of the stored time, protection is still off.
        idle(590000);
        assertFalse(microphoneHeld());
        // These 10000 ms bring the total to 600000 ms, so protection and recording come back.
        idle(10000);
        assertTrue(microphoneHeld());
        assertTrue(Protection.isEnabled(app));
    }

    @Test
    public void widgetTapTogglesProtection() {
        createService();
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(HomeScreenWidget.class, R.layout.layout_widget);
        // StartActivity would find it running, so the tap goes to it as a toggle broadcast.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Registering WidgetNotification as a running service makes it look already running to the
        // app.
        running.service = new ComponentName(app, WidgetNotification.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

        // Each tap on the widget flips the state, so two taps turn protection on and then off.
        widgets.getViewFor(widgetId).performClick();
        idle(100);
        assertTrue(microphoneHeld());
        assertTrue(Protection.isEnabled(app));

        widgets.getViewFor(widgetId).performClick();
        idle(100);
        assertFalse(microphoneHeld());
        assertFalse(Protection.isEnabled(app));
    }
}
