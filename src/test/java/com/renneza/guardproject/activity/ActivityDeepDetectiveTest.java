/*
 * Tests Deep Detective Live for a subscriber. A local ApiServer serves a tab-separated signatures
 * file, and a system property points the app's signature download at that server. setUp makes the
 * user a yearly subscriber, lets the start screen start the service, and opens
 * ActivityDeepDetective. The tests then press the screen's controls and fire the alarms the
 * service scheduled through fire(). Results that arrive off the main thread are awaited by polling
 * with the shared await helper.
 */
package com.renneza.guardproject.activity;

import static com.renneza.guardproject.activity.StartActivityScanTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.scan.ScanTest;
import com.renneza.guardproject.Host;
import com.renneza.guardproject.PaidStore;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.stubs.server.ApiServer;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Deep Detective Live for a subscriber, from ActivityDeepDetective through WidgetNotification:
 * signature updates against the server stand-in and the scheduled scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ActivityDeepDetectiveTest {
    /**
     * The tests point the signature download at the local server through this system property; it
     * is restored after each test.
     */
    private static final String URL_PROPERTY = "deepdetective.signature.url";

    /**
     * JUnit deletes the folder and its files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File data;
    private ApiServer server;
    private String oldUrl;
    private ActivityDeepDetective activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: LocalBroadcastManager's one instance is the process's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        data = folder.newFile("signatures.tsv");
        // The line numbered 1 is the one the update test expects to see as version dd-live-1.
        Files.write(data.toPath(), "1\tadded\tpackage\tcom.spy.one\tSpy.One\n".getBytes(StandardCharsets.UTF_8));
        server = new ApiServer(data, null);
        oldUrl = System.getProperty(URL_PROPERTY);
        // start(0) binds the server to a free port and returns that port, which goes into the URL.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.start(0) + "/signature");

        Host.store = new PaidStore(ThisAppCompatActivity.getSkuYear(app));
        // Has the app check its pro status against the new store; the idle that follows delivers
        // the answer.
        ThisAppCompatActivity.checkProfessional(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen starts the service; the side bar opens ActivityDeepDetective.
        Robolectric.buildActivity(StartActivity.class).setup();
        activity = Robolectric.buildActivity(ActivityDeepDetective.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        Host.store = new StoreBillingService();
        // Restores the property as it was, or clears it if it was unset, so other tests see their
        // own value.
        if (oldUrl == null) System.clearProperty(URL_PROPERTY);
        else System.setProperty(URL_PROPERTY, oldUrl);
    }

    /** Fires the alarm whose broadcast action ends so, as if its time had come. */
    private ShadowAlarmManager.ScheduledAlarm fire(String actionEnd) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(actionEnd)) {
                alarms.fireAlarm(alarm);
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + actionEnd);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void updateButtonAndHourlyLiveUpdateTakeTheServersSignatures() throws Exception {
        TextView version = activity.findViewById(R.id.signature);
        activity.findViewById(R.id.mButtonUpdateSignature).performClick();
        // The download runs off the main thread, so the version label is polled until it changes.
        await(() -> version.getText().toString().equals("dd-live-1"));
        assertEquals(app.getString(R.string.success_dd_live_signature_update), ShadowToast.getTextOfLatestToast());

        // Switching Live on has the service register the hourly update.
        activity.findViewById(R.id.mSwitchDDLive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Appending a line numbered 2 gives the hourly update something new to fetch, which it
        // reports in notification 55 as dd-live-2.
        Files.write(data.toPath(), "2\tadded\tpackage\tcom.spy.two\tSpy.Two\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        fire("_deepdetective_signature_update");
        await(() -> notification(55) != null);
        assertEquals(String.format(app.getString(R.string.settings_signature_desc), "dd-live-2"),
                notification(55).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduledLiveScanRunsOnTheChosenDaysAndTimeAndPostsItsResult() throws Exception {
        HashMap<String, String> signatures = new HashMap<>();
        signatures.put("com.spy.one", "Spy.One");
        // Seeds the map of new signatures with com.spy.one, and then installs an APK with that
        // package name, so the scan finds a match.
        new com.renneza.deepdetective.TinyDB(app).putHashMap("deepdetective_signature_packages_new", signatures);
        ScanTest.install(app, folder.newFile("spy.apk"), "com.spy.one", null);

        activity.findViewById(R.id.mSwitchDDLive).performClick();
        // Tuesday is chosen at first; Monday is added, and the time set to 21:30.
        activity.findViewById(R.id.monday).performClick();
        activity.findViewById(R.id.mTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(fire("_deepDetective_scan").getTriggerAtMs());
        // With Monday and Tuesday both chosen, the alarm may fall on either, whichever comes next.
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long ahead = at.getTimeInMillis() - System.currentTimeMillis();
        // The trigger lies in the future and no more than one week away; for example, on a
        // Wednesday it lands on the next Monday at 21:30.
        assertTrue(ahead > 0 && ahead <= 7 * 24 * 60 * 60 * 1000L);

        // A title ending in "..." is the in-progress title, so the wait lasts until the final
        // result is posted.
        await(() -> notification(50) != null && !notification(50).extras.getString(Notification.EXTRA_TITLE).endsWith("..."));
        assertEquals(app.getString(R.string.deepDetectiveLive_spiesDetected), notification(50).extras.getString(Notification.EXTRA_TITLE));
        // Tapping the result opens it with "show-details" set to true.
        assertTrue(shadowOf(notification(50).contentIntent).getSavedIntent().getBooleanExtra("show-details", false));
    }
}
