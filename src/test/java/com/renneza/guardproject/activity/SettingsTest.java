/*
 * Each test builds a fresh Settings screen and drives one group of its options, checking the
 * stored value and the side effect. The side effects are restarting the microphone in a new mode,
 * restarting Settings in another language, opening system and purchase screens, disabling the boot
 * receiver and removing ignored apps. Setup marks the first launch as done in TinyDB, and helpers
 * move a seek bar, idle the main looper and read the next started screen.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.receiver.BootUpReceiver;
import com.renneza.guardproject.utility.ThisAppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Settings screen of the microphone edition: each option stores its value and acts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class SettingsTest {
    private Application app;
    private TinyDB tinyDB;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tinyDB = new TinyDB(app);
        // Every test starts from the same stored state with the first launch already done.
        tinyDB.putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /**
     * Moves a seek bar one step on, as the user does.
     */
    private static void slide(Activity activity, int id) {
        // AbsSeekBar handles DPAD_RIGHT by raising the progress by its key step and reports it as
        // a user change. A disabled bar ignores the key, so nothing changes.
        activity.findViewById(id).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
    }

    private static String nextScreen(Activity activity) {
        // Removes the intent it reads, so repeated calls in a loop check one start each.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newProtectionModeRestartsTheMicrophoneWithIt() {
        // Permission is granted and protection is switched on from the main button so that a
        // recorder is already running when the mode changes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        start.findViewById(R.id.animation_view).performClick();
        idle();

        // One step moves the mode to 1, which the test expects to record from the
        // VOICE_RECOGNITION source.
        slide(open(), R.id.seekbarProtectionMode);
        assertEquals(1, Settings.getProtectionMode(app));
        // Reads the private fields recorder and then aRecorder by reflection, so these names must
        // match the service code or the lookup fails.
        AudioRecord held = ReflectionHelpers.getField(ReflectionHelpers.getField(Host.service(WidgetNotification.class), "recorder"), "aRecorder");
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, held.getAudioSource());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, held.getRecordingState());
        assertTrue(Protection.isEnabled(app));
    }

    @Test
    public void chosenLanguageChangesTheTexts() {
        Settings settings = open();
        settings.findViewById(R.id.language).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.mListView);
        // Position 1 is the entry that leads to the German texts checked below.
        languages.performItemClick(null, 1, 1);
        // A language change finishes Settings and starts it again, so the new texts appear only in
        // the restarted screen.
        assertTrue(settings.isFinishing());

        // The restarted screen is built from the intent the old one started.
        Settings restarted = Robolectric.buildActivity(Settings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Einstellungen", ((Toolbar) restarted.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void withoutProOnlyTheFreeOptionsAct() {
        Settings settings = open();
        // The notification row opens the system's per-app notification settings for this package.
        settings.findViewById(R.id.notification).performClick();
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(app.getPackageName(), system.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        settings.findViewById(R.id.mSystem).performClick();
        // The system-apps option stores its value without pro.
        assertTrue(Settings.isWhitelistWithSystemApp(app));

        // Each pro row sends the user to ActivityInApp instead of acting, and every tap has to
        // queue exactly that screen.
        for (int row : new int[]{R.id.admin, R.id.boot, R.id.ignoredApps}) {
            settings.findViewById(row).performClick();
            assertEquals(ActivityInApp.class.getName(), nextScreen(settings));
        }
        // The pro seek bars are disabled, so a key press could not change them.
        assertFalse(settings.findViewById(R.id.seekbarAutoProtection).isEnabled());
        assertFalse(settings.findViewById(R.id.seekbarReports).isEnabled());
    }

    @Test
    public void proOptionsAreStoredAndIgnoredAppsRemoved() {
        // The PRO version is stored under the key that getCurrentAppVersion returns, which unlocks
        // the pro options.
        tinyDB.putObject(Settings.getCurrentAppVersion(app), ThisAppCompatActivity.Version.PRO);
        tinyDB.putListString(Settings.SAVE_KEY_IGNOREALWAYS, new ArrayList<>(Arrays.asList("com.example.chat")));
        Settings settings = open();

        // The tap turns start-with-boot off and also disables the BootUpReceiver component through
        // the package manager.
        settings.findViewById(R.id.boot).performClick();
        assertFalse(Settings.isStartWithBoot(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootUpReceiver.class)));
        slide(settings, R.id.seekbarAutoProtection);
        // One step from the stored default gives 600000 ms, that is ten minutes, of
        // auto-protection time.
        assertEquals(600000, Settings.getAutoProtectionTime(app));
        slide(settings, R.id.seekbarReports);
        // One step on the reports bar gives a maximum of 250 reports.
        assertEquals(250, Settings.getMaxReports(app));

        settings.findViewById(R.id.ignoredApps).performClick();
        RecyclerView ignored = settings.findViewById(R.id.ignoredAppsRecyclerView);
        // Measuring and laying out the list makes RecyclerView create its rows. Without this,
        // getChildAt(0) would be null.
        ignored.measure(0, 0);
        ignored.layout(0, 0, 1000, 1000);
        ignored.getChildAt(0).findViewById(R.id.cross).performClick();
        // Removal needs the confirm button of the dialog that the cross opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        assertTrue(Settings.getIgnoredApps(app).isEmpty());
        // Once the last ignored app is removed, the empty-list text is shown.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ignoredAppsEmpty).getVisibility());
    }
}
