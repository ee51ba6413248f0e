/*
 * Tests the passcode screen by clicking its digit buttons. The "auth_key" extra picks the mode the
 * tests rely on: 0 sets a new code, 1 removes the stored code, and 2 checks the code at launch and
 * then opens the screen named by the "activity" extra. The stored code is read from and written to
 * TinyDB under the key "Build".
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.BasicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The passcode screen: setting, the launch check and removal.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAuthenticationTest {
    /**
     * Indexed by digit value, so DIGITS[7] is the button R.id.b_7.
     */
    private static final int[] DIGITS = {R.id.b_0, R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4,
            R.id.b_5, R.id.b_6, R.id.b_7, R.id.b_8, R.id.b_9};

    private final TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());

    private ActivityAuthentication open(int authKey) {
        Intent intent = new Intent().putExtra("auth_key", authKey)
                .putExtra("activity", BasicActivity.ACTIVITY_ID_PROTECTIONCONSOLE);
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    /**
     * Maps each character to its button, so '3' - '0' gives 3. A character that is not a digit
     * would index outside the array. The 200 ms idle lets handling that is posted after a full
     * code run before the asserts.
     */
    private static void enter(ActivityAuthentication activity, String code) {
        for (char digit : code.toCharArray())
            activity.findViewById(DIGITS[digit - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void newPasscodeIsStoredWhenEnteredTwiceAlike() {
        ActivityAuthentication activity = open(0);
        enter(activity, "1234");
        enter(activity, "5678");
        // A confirmation that differs from the first entry stores nothing, and the screen stays
        // open for another try.
        assertFalse(Settings.isPassCodeSet(activity));

        enter(activity, "1234");
        enter(activity, "1234");
        // After two matching entries, the code is stored as plain text under "Build" and the
        // screen closes.
        assertEquals("1234", tinyDB.getString("Build", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchCheckRefusesWrongCodeAndOpensRequestedScreen() {
        tinyDB.putString("Build", "1234");
        ActivityAuthentication activity = open(2);
        enter(activity, "4321");
        assertFalse(activity.isFinishing());
        // A wrong code leaves the screen open and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        enter(activity, "1234");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityConsole.class.getName(), next.getComponent().getClassName());
        // The forwarded intent carries auth_key 0, so the opened screen is not asked for the code
        // again.
        assertEquals(0, next.getIntExtra("auth_key", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removalNeedsTheStoredCode() {
        tinyDB.putString("Build", "1234");
        ActivityAuthentication activity = open(1);
        enter(activity, "1111");
        // A wrong code leaves the stored code in place.
        assertTrue(Settings.isPassCodeSet(activity));

        enter(activity, "1234");
        assertFalse(Settings.isPassCodeSet(activity));
        assertTrue(activity.isFinishing());
    }
}
