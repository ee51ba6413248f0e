/*
 * Tests the protection console of a pro user with Deep Detective on. Each test builds the start
 * screen in setUp, opens the console through the side bar's first row, and reads rows of its
 * RecyclerViews. Data reaches the console in two ways: a PACKAGE_ADDED broadcast for a newly
 * installed recording app, and statistics written straight through Statistics.update. From the
 * console, the tests follow its links to the all-notifications screen, a single report and the
 * all-reports list. opened() rebuilds each started activity from the exact intent it was started
 * with, so its extras carry over.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.PaidStore;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Date;

/**
 * The protection console of a pro user, opened from the side bar, with the statistics that the
 * service writes; its notifications section and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h780dp")
public class ActivityConsoleTest {
    private Application app;
    private StartActivity start;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The upgrade SKU makes the user pro, which is what the side bar's console row is tested
        // for.
        Host.store = new PaidStore(ThisAppCompatActivity.getSkuUpgrade(app));
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_DDENABLED, true);
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs the work the start screen posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Host.store = new StoreBillingService();
    }

    /** Opens the activity that the given one started last, as the device does. */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Removes the last started intent and checks its target class before building that
        // activity from the same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private ActivityConsole console() {
        ((RecyclerView) start.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        return opened(start, ActivityConsole.class);
    }

    private static String text(Activity activity, int list, int row, int id) {
        // getChildAt counts only the rows that are laid out, and how many rows fit depends on the
        // screen size set by the qualifiers in @Config.
        return ((TextView) ((RecyclerView) activity.findViewById(list)).getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A new app that can record is installed, which the app announces. */
    private void installRecorder() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.recorder";
        // An install time of the current moment makes the package count as newly installed.
        info.firstInstallTime = ShadowSystem.currentTimeMillis();
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The app's receiver handles this broadcast. The idle that follows lets it record the
        // event and the notification.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.recorder")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewAppIsShownWithItsNotificationAndAllNotificationsListsIt() {
        installRecorder();
        ActivityConsole console = console();
        // The notification text ends with a full stop, while the event row shows the same words
        // without one.
        String notification = app.getString(R.string.new_app) + " com.example.recorder.";
        assertEquals(app.getString(R.string.new_app) + " com.example.recorder", text(console, R.id.eventsRecyclerView, 0, R.id.mEvent));
        assertEquals(notification, text(console, R.id.notificationRecyclerView, 0, R.id.mContent));

        console.findViewById(R.id.notificationsAll).performClick();
        assertEquals(notification, text(opened(console, ActivityNotificationAll.class), R.id.mRecyclerView, 0, R.id.mContent));
    }

    @Test
    public void notificationsThatComeAfterADayWithoutShowWhenTheConsoleIsBack() {
        ((RecyclerView) start.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        // A controller is kept, unlike in console(), so the test can drive the console's
        // lifecycle.
        ActivityController<ActivityConsole> controller = Robolectric.buildActivity(ActivityConsole.class, shadowOf(start).getNextStartedActivity()).setup();
        ActivityConsole console = controller.get();
        // With no notifications yet, the notification list is hidden.
        assertEquals(View.GONE, console.findViewById(R.id.notificationRecyclerView).getVisibility());

        controller.pause().stop();
        installRecorder();
        // The console must refresh on restart and resume to show a notification that arrived while
        // it was stopped: the empty-state text is hidden and the link to all notifications becomes
        // visible.
        controller.restart().resume();
        assertEquals(View.GONE, console.findViewById(R.id.notificationText).getVisibility());
        assertEquals(View.VISIBLE, console.findViewById(R.id.notificationsAll).getVisibility());
        // The list's rows are bound only after this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.new_app) + " com.example.recorder.", text(console, R.id.notificationRecyclerView, 0, R.id.mContent));
    }

    @Test
    public void aPastReportShowsThatDaysNotifications() {
        // A statistic dated one day back, holding one notification, is stored before the console
        // opens.
        Statistics.Statistic yesterday = new Statistics.Statistic(new Date(ShadowSystem.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
        yesterday.notifications.add(new Statistics.Notification("Deep Detective", "Spies found"));
        Statistics.update(app, yesterday);

        ActivityConsole console = console();
        // The first report row is titled with the "yesterday" string for a statistic dated one day
        // back.
        assertEquals(app.getString(R.string.yesterday), text(console, R.id.reportsRecyclerView, 0, R.id.title));
        ((RecyclerView) console.findViewById(R.id.reportsRecyclerView)).getChildAt(0).performClick();
        ActivityReportDisplay report = opened(console, ActivityReportDisplay.class);
        assertEquals("Spies found", text(report, R.id.notificationRecyclerView, 0, R.id.mContent));

        report.findViewById(R.id.notificationsAll).performClick();
        assertEquals("Spies found", text(opened(report, ActivityNotificationAll.class), R.id.mRecyclerView, 0, R.id.mContent));
    }

    /** Holds a finger on the view for a long press, then lifts it. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // The same downTime is passed to the up event, so the two events form a single gesture at
        // point (10, 10).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idles 100 ms past the long-press timeout, so the view's long-press callback fires before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressesInAllReportsSelectReports() {
        // Stores statistics for one and two days back, so the all-reports list has at least two
        // rows to select.
        for (int days = 1; days <= 2; days++)
            Statistics.update(app, new Statistics.Statistic(new Date(ShadowSystem.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS)));
        ActivityConsole console = console();
        console.findViewById(R.id.reportsAll).performClick();
        RecyclerView reports = opened(console, ActivityReportAll.class).findViewById(R.id.mRecyclerView);

        // the first long press starts the selection mode, the next one selects one more report
        longPress(reports.getChildAt(0));
        longPress(reports.getChildAt(1));
        assertTrue(((CheckBox) reports.getChildAt(0).findViewById(R.id.mCheckBox)).isChecked());
        assertTrue(((CheckBox) reports.getChildAt(1).findViewById(R.id.mCheckBox)).isChecked());
    }
}
