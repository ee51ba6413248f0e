/*
 * Tests the whitelist of a pro user. A system app is installed and announced, Settings is opened
 * from the side bar to switch on the showing of system apps, and the whitelist screen is then
 * opened, searched and used to add that app. The list loads on worker threads, so the test polls
 * with await() until the adapter and its rows are ready. Pausing the whitelist screen comes before
 * the final check that the app is whitelisted.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.PaidStore;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The whitelist of a pro user, opened from the side bar, with system apps shown by the option in
 * Settings: search and add.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h780dp")
public class ActivityWhitelistTest {
    @After
    public void tearDown() {
        // Host.store is static, so the paid store would otherwise leak into later tests.
        Host.store = new StoreBillingService();
    }

    /** Lets the list's worker threads and the main looper, with its frames, run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 200 rounds, each a 20 ms sleep followed by 20 ms of looper time, and
        // then asserts, so a condition that never holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Activity> ActivityController<T> open(Activity start, int row, Class<T> type) {
        ((RecyclerView) start.findViewById(R.id.mRecyclerView)).getChildAt(row).performClick();
        return Robolectric.buildActivity(type, shadowOf(start).getNextStartedActivity()).setup();
    }

    @Test
    public void aSystemAppShownBySettingsIsFoundAndAdded() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Host.store = new PaidStore(ThisAppCompatActivity.getSkuUpgrade(app));
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.voicememo";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Voice memo";
        // FLAG_SYSTEM makes this a system app, which the whitelist shows only once the option in
        // Settings is switched on.
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        shadowOf(Looper.getMainLooper()).idle();

        // Row 4 of the side bar opens Settings, where mSystem switches on the showing of system
        // apps.
        open(start, 4, Settings.class).get().findViewById(R.id.mSystem).performClick();
        ActivityController<ActivityWhitelist> controller = open(start, 2, ActivityWhitelist.class);
        RecyclerView list = controller.get().findViewById(R.id.mRecyclerView);
        // The adapter is set only once the worker threads have loaded the list.
        await(() -> list.getAdapter() != null);
        ((SearchView) controller.get().findViewById(R.id.action_search)).setQuery("MEMO", false);
        // The query is expected to leave two rows, with the voice memo app in the second.
        await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.lock).performClick();
        // The test relies on the pause for the choice to be stored before it is checked.
        controller.pause();

        assertTrue(ActivityWhitelist.contains(app, "com.example.voicememo"));
    }
}
