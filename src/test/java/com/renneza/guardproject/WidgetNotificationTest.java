/*
 * Robolectric tests that drive the microphone-guarding foreground service in three ways: through
 * the buttons of its ongoing notification (id 40), through the actions of the per-app notification
 * posted when a recording app comes to the foreground, and through screen-off and screen-on
 * broadcasts. Each test changes state and then checks Host's microphone flag, posted
 * notifications, started activities or stored lists. Tests share the app's TinyDB settings and the
 * static Host.store, so setUp and tearDown reset what one test could leak into the next. Each
 * action is followed by idling the main looper, so the work the action posts actually runs before
 * the asserts.
 */
package com.renneza.guardproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renneza.deepdetective.scan.Scan;
import com.renneza.guardproject.activity.ActivityConsole;
import com.renneza.guardproject.activity.ActivityWhitelist;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.activity.StartActivity;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

/**
 * The microphone edition's foreground service as the app starts it: the ongoing notification's
 * buttons, the per-app notification's actions, and screen off/on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class WidgetNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writes the same settings the app reads, so values put here before an activity or service
     * starts decide how it behaves.
     */
    private final TinyDB tinyDB = new TinyDB(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // Clears the first-launch flag so the start screen acts as on a later launch.
        tinyDB.putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
        // Granted in every test so that holding the microphone is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Host.store is static, so the paid store that one test installs would otherwise leak into
        // later tests. Scan.stop ends any scan a test left running.
        Host.store = new StoreBillingService();
        Scan.stop();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given time, which runs the delayed tasks that
        // fall due within it, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(int id) {
        // Inflates notification 40's current content view into a fresh FrameLayout and clicks the
        // view with that id, which fires the pending intent bound to that button. The notification
        // is read again on every tap, so each click uses the views as they were last posted. The
        // 100 ms idle then lets the click's effect run.
        shadowOf(notifications).getNotification(40).contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void ongoingNotificationButtons() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Lets the start screen start the service and post notification 40 before the first tap.
        idle(100);

        // Turning protection on has three visible effects that are checked in turn: the microphone
        // is held, the small icon switches, and the open main screen's status text changes.
        tap(R.id.widgetProtection);
        assertTrue(Host.microphoneHeld());
        assertEquals(R.mipmap.widget_notification_enabled, shadowOf(notifications).getNotification(40).getSmallIcon().getResId());
        assertEquals(app.getString(R.string.main_device_protected), ((TextView) activity.findViewById(R.id.status)).getText().toString());

        tap(R.id.widgetStatistics);
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity its own tap started.
        assertEquals(ActivityConsole.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.widgetIcon);
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Without Live the scan button starts no scan, and leaves the main screen's first scan
        // free to run.
        tap(R.id.widgetScan);
        // Notification 50 is the scan's notification; it is absent here because the tap started no
        // scan.
        assertNull(shadowOf(notifications).getNotification(50));
        activity.findViewById(R.id.mScan).performClick();
        idle(100);
        // the scan's notification: its progress, or its result when the scan already ended
        assertNotNull(shadowOf(notifications).getNotification(50));
    }

    @Test
    public void proActionsOfTheAppNotificationWhitelistAndIgnore() throws Exception {
        // Buying the upgrade SKU makes the user pro, which the notification's whitelist and ignore
        // actions need.
        Host.store = new PaidStore(ThisAppCompatActivity.getSkuUpgrade(app));
        tinyDB.putBoolean(Settings.SAVE_KEY_DDENABLED, true);
        tinyDB.putBoolean(Settings.getSaveKeyProtection(app), true);
        // Allows usage-stats access, so the service can read which app moved to the foreground.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.voice";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Voice";
        // The package requests RECORD_AUDIO and has it granted, which is what makes it an app that
        // can record.
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).setTimeStamp(System.currentTimeMillis()).setPackage(info.packageName).build());
        // Gives the service a full second of looper time to see the foreground event and post its
        // notification.
        idle(1000);

        // The per-app notification's id is the package name's hashCode. The actions array is kept,
        // so the second action can still be sent after the notification is gone.
        Notification.Action[] actions = shadowOf(notifications).getNotification(info.packageName.hashCode()).actions;
        actions[0].actionIntent.send();
        idle(100);
        assertTrue(ActivityWhitelist.contains(app, info.packageName));
        // The toast begins with the app's label, Voice, which is set as nonLocalizedLabel above.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Voice"));
        // Whitelisting also cancels that app's notification.
        assertNull(shadowOf(notifications).getNotification(info.packageName.hashCode()));
        actions[1].actionIntent.send();
        idle(100);
        // The ignore action adds the package to the "ignore_always" list.
        assertTrue(tinyDB.getListString("ignore_always").contains(info.packageName));
    }

    @Test
    public void screenOffReleasesTheMicrophoneAndScreenOnTakesItBack() {
        tinyDB.putBoolean(Settings.getSaveKeyProtection(app), true);
        // Starts the service directly, with no activity, after switching protection on in the
        // settings.
        app.startService(new Intent(app, WidgetNotification.class));
        idle(100);
        assertTrue(Host.microphoneHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        // Screen-off releases the microphone but keeps protection switched on, so screen-on can
        // take the microphone back.
        assertFalse(Host.microphoneHeld());
        assertTrue(Protection.isEnabled(app));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A longer idle than after screen-off, so delayed work that takes the microphone back gets
        // time to run.
        idle(1000);
        assertTrue(Host.microphoneHeld());
    }
}
