/*
 * Marks the first launch as done, opens Settings, taps the passcode row and enters 1234 twice in
 * ActivityAuthentication to set the code, then checks that the switch is on after Settings is
 * paused and resumed. A new FirstWizard launch leads to a StartActivity that asks for the code
 * through ActivityAuthentication and finishes. Entering the code then leads to a StartActivity
 * that stays open. Every screen is taken from the application's queue of started intents, so
 * intents started by any activity are found.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * A passcode set in Settings is asked for when the app is launched again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PasscodeAtLaunchTest {
    /**
     * Index i holds the button for digit i, so digit - '0' picks the button. A character outside
     * '0' to '9' gives an index outside the array and throws.
     */
    private static final int[] DIGITS = {R.id.b_0, R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4,
            R.id.b_5, R.id.b_6, R.id.b_7, R.id.b_8, R.id.b_9};

    private static void enter(Activity activity, String code) {
        for (char digit : code.toCharArray())
            activity.findViewById(DIGITS[digit - '0']).performClick();
        // Runs 200 ms of looper work after the last digit so the screen's handling of the full
        // code completes before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Opens the screen that the app started last.
     */
    private static <T extends Activity> T next(Class<T> type) {
        // Each call takes one intent off the application's queue. If no screen was started, the
        // intent is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void passcodeSetInSettingsIsAskedAtTheNextLaunch() {
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        settings.get().findViewById(R.id.passcode).performClick();
        ActivityAuthentication setting = next(ActivityAuthentication.class);
        enter(setting, "1234");
        enter(setting, "1234");
        assertTrue(setting.isFinishing());
        // The switch is only checked after this pause and resume, which is what returning from the
        // passcode screen does.
        settings.pause().resume();
        assertTrue(((SwitchCompat) settings.get().findViewById(R.id.switchPasscode)).isChecked());

        Robolectric.buildActivity(FirstWizard.class).setup();
        StartActivity locked = next(StartActivity.class);
        // StartActivity asks for the code itself by starting ActivityAuthentication, and it
        // finishes instead of staying.
        ActivityAuthentication check = next(ActivityAuthentication.class);
        assertTrue(locked.isFinishing());
        enter(check, "1234");
        // After the right code, a new StartActivity is started and stays open.
        assertFalse(next(StartActivity.class).isFinishing());
    }
}
