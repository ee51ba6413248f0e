/*
 * Tests how checkProfessional updates the stored purchase state. PaidStore is bound in place of
 * the store's billing service, and each check idles the main looper and counts callbacks in
 * answers. One test starts unpaid, then marks the upgrade and yearly products paid, and expects
 * pro and a Year subscription to be stored. The other binds no service and expects the stored pro
 * version to remain.
 */
package com.renneza.guardproject.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renneza.guardproject.PaidStore;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.Settings;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * checkProfessional against the store stand-in, registered for the billing bind intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseStateTest {
    private Application app;
    private PaidStore store;
    private int answers;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new PaidStore();
    }

    private void registerStore() {
        // Robolectric hands store to a bindService whose intent equals this action and package,
        // reporting the given component name as connected.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
    }

    private void check() {
        // The idle runs queued main-thread work before the asserts read answers and the stored
        // state.
        ThisAppCompatActivity.checkProfessional(app, v -> answers++);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidStaysOffAndPaidTurnsOn() {
        registerStore();
        check();
        // A check with nothing bought still answers once, and both flags stay off.
        assertEquals(1, answers);
        assertFalse(ThisAppCompatActivity.hasPro(app));
        assertFalse(ThisAppCompatActivity.hasDDLiveSubscription(app));

        // Each setPaid gives its product a token, so the second check sees both products as
        // bought.
        store.setPaid(ThisAppCompatActivity.getSkuUpgrade(app));
        store.setPaid(ThisAppCompatActivity.getSkuYear(app));
        check();
        assertEquals(2, answers);
        assertTrue(ThisAppCompatActivity.hasPro(app));
        assertEquals(ThisAppCompatActivity.Subscription.Year,
                new TinyDB(app).getObject("dd_live_subscription", ThisAppCompatActivity.Subscription.class));
    }

    @Test
    public void withoutStoreTheStoredStateStays() {
        new TinyDB(app).putObject(Settings.getCurrentAppVersion(app), ThisAppCompatActivity.Version.PRO);
        // No service is registered: the bind connects to no billing service.
        check();
        // With no service bound, the callback still fires once and the pro value written earlier
        // is kept.
        assertEquals(1, answers);
        assertTrue(ThisAppCompatActivity.hasPro(app));
    }
}
