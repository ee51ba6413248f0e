/*
 * Opens the in-app purchase screen with a user who has paid nothing, checks the four prices the
 * store reports, and then clicks every buy button to check that none of them unlocks pro or Live.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The in-app screen against the store stand-in of a user who has paid nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ActivityInAppTest {

    /**
     * Lets the store's answers, asked for off the main thread, reach the screen.
     */
    private static void waitForStore() throws InterruptedException {
        // Waits a fixed 50 rounds of 20 ms rather than until a condition holds. Each sleep lets
        // the store's background threads answer, and each idle runs the results they posted. An
        // answer that takes longer than about one second would be missed.
        for (int round = 0; round < 50; round++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(ActivityInApp inApp, int id) {
        return ((TextView) inApp.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidSeesThePricesAndBuyingUnlocksNothing() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Set explicitly, because this class has no tearDown and Host.store is static.
        Host.store = new StoreBillingService();
        ActivityInApp inApp = Robolectric.buildActivity(ActivityInApp.class).setup().get();
        waitForStore();
        assertEquals("€3.49", text(inApp, R.id.mBuy));
        // The subscription buttons show their price followed by a slash and the period's label.
        assertEquals("€0.99/" + app.getString(R.string.inApp_sub_month), text(inApp, R.id.mBuySubM));
        assertEquals("€7.99/" + app.getString(R.string.inApp_sub_year), text(inApp, R.id.mBuySubY));
        assertEquals("€19.99/" + app.getString(R.string.inApp_subs_unlimited), text(inApp, R.id.mBuySubL));

        for (int button : new int[]{R.id.mBuy, R.id.mBuySubM, R.id.mBuySubY, R.id.mBuySubL})
            inApp.findViewById(button).performClick();
        waitForStore();
        assertFalse(ThisAppCompatActivity.hasPro(app));
        assertFalse(ThisAppCompatActivity.hasDDLiveSubscription(app));
        // The one-time price is still shown, because the purchases unlocked nothing.
        assertEquals("€3.49", text(inApp, R.id.mBuy));
    }
}
