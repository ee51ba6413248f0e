/*
 * Sends BOOT_COMPLETED to the app under Robolectric and checks whether a service is started, after
 * stored settings are changed with TinyDB between boots. The test goes through three states in
 * order: the default version, then pro with startup off, then pro with startup on. Only the last
 * state starts WidgetNotification.
 */
package com.renneza.guardproject.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.utility.ThisAppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {
    private Application app;
    private TinyDB tinyDB;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tinyDB = new TinyDB(app);
        tinyDB.putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
    }

    /**
     * Idling the main looper lets the boot receiver run before the started service is read. The
     * result is null when no service was started, and each call takes that intent from the queue.
     */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startsTheServiceOnlyWithProAndStartWithBoot() {
        assertNull(boot());

        // Pro alone does not start anything: with startup off, the boot still starts no service.
        tinyDB.putObject(Settings.getCurrentAppVersion(app), ThisAppCompatActivity.Version.PRO);
        tinyDB.putBoolean(Settings.SAVE_KEY_STARTUP, false);
        assertNull(boot());

        tinyDB.putBoolean(Settings.SAVE_KEY_STARTUP, true);
        Intent started = boot();
        assertEquals(WidgetNotification.class.getName(), started.getComponent().getClassName());
    }
}
