package com.renneza.guardproject.utility.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.activity.StartActivity;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The camera edition's device admin receiver: the system's enable and disable callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class DeviceAdminCameraEditionTest {

    @Test
    public void removingTheAdminTurnsProtectionOffAndBothChangesAreLogged() {
        Application app = RuntimeEnvironment.getApplication();
        new TinyDB(app).putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
        DevicePolicyManager policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        // The system grants the admin and tells the receiver; then the user protects the device.
        shadowOf(policyManager).setActiveAdmin(Admin.getAdmin(app));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(Admin.getAdmin(app)));
        activity.findViewById(R.id.animation_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Protection.isEnabled(app));

        policyManager.removeActiveAdmin(Admin.getAdmin(app));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(Admin.getAdmin(app)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Protection.isEnabled(app));
        assertEquals(app.getString(R.string.main_device_unprotected), ((TextView) activity.findViewById(R.id.status)).getText().toString());
        StringBuilder log = new StringBuilder();
        for (Statistics.Logfile entry : Statistics.get(app, new Date()).logfile) log.append(entry.getEvent()).append('\n');
        assertTrue(log.toString().contains(app.getString(R.string.log_admin_added)));
        assertTrue(log.toString().contains(app.getString(R.string.log_admin_removed)));
    }
}
