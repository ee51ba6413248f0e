/*
 * Robolectric tests of DeepDetective's package receivers and update alarms. The send helper
 * broadcasts package intents and idles the main looper, so the registered receiver has run before
 * the assertions. Update hours are checked against the next alarm held by the shadow AlarmManager.
 * Each test releases its DeepDetective at the end, and the last test shows that a failed receiver
 * registration leaves no alarm behind.
 */
package com.renneza.deepdetective;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.renneza.deepdetective.scan.signature.Spyware;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepDetectiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private DeepDetective deepDetective;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        deepDetective = new DeepDetective(context);
    }

    /**
     * The package name travels as a package: URI in the intent data; replacing adds
     * EXTRA_REPLACING, the flag the system sets on the removal and addition that make up an app
     * update.
     */
    private void send(String action, String packageName, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        if (replacing) intent.putExtra(Intent.EXTRA_REPLACING, true);
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, and idling it runs the receiver before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageChangesAreReported() throws Exception {
        HashMap<String, String> signatures = new HashMap<>();
        signatures.put("com.spy.listed", "Listed Spy");
        // This is the same store key that ScanTest fills, so com.spy.listed counts as known
        // spyware.
        new TinyDB(context).putHashMap("deepdetective_signature_packages_new", signatures);
        com.renneza.deepdetective.scan.ScanTest.install(context, folder.newFile("a.apk"), "com.spy.listed", null);
        com.renneza.deepdetective.scan.ScanTest.install(context, folder.newFile("b.apk"), "com.new.app", null);

        List<String> events = new ArrayList<>();
        deepDetective.registerPackageChanges(new Listener.PackageChanged() {
            @Override
            public void detectedNewSpyware(Spyware spyware) {
                events.add("spyware " + spyware.getPkgName());
            }

            @Override
            public void detectedNewPackage(String packageName) {
                events.add("new " + packageName);
            }

            @Override
            public void packageRemoved(String packageName) {
                events.add("removed " + packageName);
            }
        });

        send(Intent.ACTION_PACKAGE_ADDED, "com.spy.listed", false);
        send(Intent.ACTION_PACKAGE_ADDED, "com.new.app", false);
        send(Intent.ACTION_PACKAGE_ADDED, "com.new.app", true);
        send(Intent.ACTION_PACKAGE_REMOVED, "com.new.app", true);
        send(Intent.ACTION_PACKAGE_REMOVED, "com.gone.app", false);

        // The expected order shows three things: a listed package gives its spyware callback
        // before its new-package callback, both broadcasts with EXTRA_REPLACING give nothing, and
        // a removal is reported even for a package that was never installed.
        assertEquals(List.of("spyware com.spy.listed", "new com.spy.listed", "new com.new.app", "removed com.gone.app"), events);
        deepDetective.release();
    }

    @Test
    public void registerUpdatesChecksHoursAndArmsNextHour() {
        // Bad hour arrays throw before anything is armed: null gives NullPointerException, while
        // an empty array, one of 25 entries, and any hour outside 0 to 23 give
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> deepDetective.registerUpdates(null, null));
        assertThrows(IllegalArgumentException.class, () -> deepDetective.registerUpdates(new int[0], null));
        assertThrows(IllegalArgumentException.class, () -> deepDetective.registerUpdates(new int[25], null));
        assertThrows(IllegalArgumentException.class, () -> deepDetective.registerUpdates(new int[]{3, 24}, null));
        assertThrows(IllegalArgumentException.class, () -> deepDetective.registerUpdates(new int[]{-1, 3}, null));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Two hours ahead, wrapping past midnight: at hour 23, next is 1.
        int next = (hour + 2) % 24;
        // The current hour is listed too, but its full hour has already passed, so the earliest
        // trigger is next at minute 0. Putting next first shows that the array need not be sorted.
        deepDetective.registerUpdates(new int[]{next, hour}, null);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(next, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        long ahead = alarm.getTimeInMillis() - System.currentTimeMillis();
        // From 14:37, for example, the trigger at 16:00 lies 83 minutes ahead; the delay is always
        // positive and at most two hours.
        assertTrue(ahead > 0 && ahead <= 2 * 60 * 60 * 1000L);
        deepDetective.release();
    }

    @Test
    public void aRejectedRegistrationIsNotRetriedForever() {
        // Every registerReceiver call on this context throws SecurityException.
        DeepDetective rejected = new DeepDetective(new ContextWrapper(context) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new SecurityException("receiver rejected");
            }
        });
        // The one-argument registerUpdates. Both calls must return without the exception escaping,
        // so the test ends only if the failure is not retried endlessly.
        rejected.registerUpdates(null);
        rejected.registerPackageChanges(null);

        // No alarm may stay armed when the receiver could not be registered.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        rejected.release();
    }
}
