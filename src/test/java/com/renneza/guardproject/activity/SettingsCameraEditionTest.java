/*
 * With nothing stored, Settings hides the protection-mode and stealth areas. A tap on the admin
 * row, confirmed in the dialog, asks the system to add the device admin. Once the admin is marked
 * active, a second tap removes it without any dialog being confirmed in the test.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.view.View;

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

/**
 * The Settings screen of the camera edition: device admin without pro, no microphone options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class SettingsCameraEditionTest {

    @Test
    public void deviceAdminIsAskedForAndRemovedWithoutPro() {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.protectionMode).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.stealthArea).getVisibility());

        settings.findViewById(R.id.admin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        // The admin request is started for a result, so it is read from the for-result queue and
        // not the plain one.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        // Marks the admin active directly in the policy manager, as if the user had accepted the
        // system request.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(Admin.getAdmin(app));
        settings.findViewById(R.id.admin).performClick();
        // The second tap is checked by the admin's state alone, since no dialog is confirmed here.
        assertFalse(Admin.isActive(app));
    }
}
