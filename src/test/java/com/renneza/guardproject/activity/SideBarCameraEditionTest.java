/*
 * Runs the camera edition's uninstall flow from the last row of StartActivity's side bar, with the
 * device admin active and protection switched on first. After the dialog is confirmed, the test
 * polls until a screen is started. It then checks that the camera is enabled again, the admin is
 * removed, the system uninstaller is asked to remove this package and StartActivity finishes. The
 * tall screen qualifier sets the screen size.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.admin.Admin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The camera edition's uninstall row of the side bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h780dp")
public class SideBarCameraEditionTest {
    @Test
    public void uninstallEnablesTheCameraDropsTheAdminAndOpensTheUninstaller() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With the admin active, switching protection on can disable the camera, which the
        // uninstall flow later has to undo.
        shadowOf(policyManager).setActiveAdmin(Admin.getAdmin(app));
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.animation_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(policyManager.getCameraDisabled(null));

        RecyclerView rows = start.findViewById(R.id.mRecyclerView);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled to the last row first.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        // The uninstall start comes after work that does not run on the main looper alone. The
        // loop waits up to 100 × 20 ms of real time, about 2 s, idling the looper each round, and
        // peek leaves the intent queued.
        for (int i = 0; i < 100 && shadowOf(start).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // If no start happened within the wait, the intent is null and the next line throws.
        Intent uninstall = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // The data URI names this app's own package, so the app asks to uninstall itself.
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        // getCameraDisabled(null) checks all admins, so the camera is enabled again before
        // uninstalling.
        assertFalse(policyManager.getCameraDisabled(null));
        assertFalse(policyManager.isAdminActive(Admin.getAdmin(app)));
        assertTrue(start.isFinishing());
    }
}
