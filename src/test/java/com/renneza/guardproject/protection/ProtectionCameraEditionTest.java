/*
 * Switches the camera edition's protection from StartActivity, which connects to a
 * WidgetNotification instance created in the test. The service's binder is registered for the bind
 * intent, so StartActivity's bindService reaches that instance. With the device admin active, the
 * main button disables the camera and then enables it, and the status text and stored protection
 * state follow. Without the admin, a direct startProtection call leaves the camera enabled and
 * nothing is stored.
 */
package com.renneza.guardproject.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.activity.StartActivity;
import com.renneza.guardproject.utility.admin.Admin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera edition's protection through StartActivity and WidgetNotification: the device admin
 * disables and enables the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionCameraEditionTest {
    private Application app;
    private DevicePolicyManager policyManager;
    private WidgetNotification service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the first launch stored as done.
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
        policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The service has to be created and its binder registered before the activity is set up,
     * because setup is where StartActivity binds.
     */
    private StartActivity startActivity() {
        service = Robolectric.buildService(WidgetNotification.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WidgetNotification.class),
                new ComponentName(app, WidgetNotification.class), service.onBind(new Intent(app, WidgetNotification.class)));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Idling delivers the connection callback to StartActivity before the test uses the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withTheAdminActiveTheCameraIsDisabledThenEnabled() {
        // The admin has to be active before protection starts, or the camera cannot be disabled.
        shadowOf(policyManager).setActiveAdmin(Admin.getAdmin(app));
        StartActivity activity = startActivity();
        TextView status = activity.findViewById(R.id.status);

        activity.findViewById(R.id.animation_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getCameraDisabled(null) checks across all admins.
        assertTrue(policyManager.getCameraDisabled(null));
        assertTrue(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_protected), status.getText().toString());

        activity.findViewById(R.id.animation_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(policyManager.getCameraDisabled(null));
        assertFalse(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_unprotected), status.getText().toString());
    }

    @Test
    public void withoutTheAdminProtectionFailsAndIsNotStored() {
        StartActivity activity = startActivity();

        // Calls the service directly, so the failure is tested without going through the button.
        service.startProtection(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(policyManager.getCameraDisabled(null));
        assertFalse(Protection.isEnabled(app));
        // The status stays unprotected because the failed start is not stored.
        assertEquals(app.getString(R.string.main_device_unprotected), ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }
}
