/*
 * Runs a Deep Detective scan from StartActivity against two installed packages that are listed in
 * the stored signature map. It checks that the scan lists both threats and posts a result
 * notification. A second tap on the same button removes them one by one. For each uninstall
 * request, the test deletes the package, broadcasts its removal and returns RESULT_OK, and at the
 * end the list is empty, the app counts as safe and the banner shows.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.deepdetective.TinyDB;
import com.renneza.deepdetective.scan.ScanTest;
import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.SingletonApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The Deep Detective scan from the main screen, and the removal of what it found, with the test
 * playing the device's uninstaller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class StartActivityScanTest {
    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so the package files
     * do not outlast the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Lets the scan's worker thread and the main looper run until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s, of real sleep give the worker thread time, and
        // each idle runs the results it posted to the main looper. The assertion after the loop
        // fails the test if the condition never became true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void scanListsThreatsAndFixAllUninstallsThemOneAfterAnother() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> signatures = new HashMap<>();
        signatures.put("com.spy.one", "Spy.One");
        signatures.put("com.spy.two", "Spy.Two");
        // The map goes from package name to threat name, stored under the key the scan reads its
        // signatures from.
        new TinyDB(app).putHashMap("deepdetective_signature_packages_new", signatures);
        // Installs each listed package, each with its own new file in the temporary folder, so
        // both match the signatures.
        for (String pkg : signatures.keySet()) ScanTest.install(app, folder.newFile(pkg), pkg, null);
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        RecyclerView details = activity.findViewById(R.id.mDetails);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        activity.findViewById(R.id.mScan).performClick();
        await(() -> activity.findViewById(R.id.mDetailsView).getVisibility() == View.VISIBLE);
        // Both installed packages match, so the details list holds two rows.
        assertEquals(2, details.getAdapter().getItemCount());
        // The scan's result notification is read by its id, 50.
        Notification result = shadowOf(notifications).getNotification(50);
        assertEquals(app.getString(R.string.deepDetectiveLive_spiesDetected), result.extras.getString(Notification.EXTRA_TITLE));

        // With threats listed, the same button starts removing them, and only the first uninstall
        // is requested here.
        activity.findViewById(R.id.mScan).performClick();
        // The loop runs once per threat. Returning RESULT_OK after deleting the package is what
        // lets the activity request the next uninstall, so the loop fails if fewer than two
        // requests are started.
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
            // For a package: URI, the scheme-specific part is the package name.
            String pkg = uninstall.intent.getData().getSchemeSpecificPart();
            shadowOf(app.getPackageManager()).deletePackage(pkg);
            // The removal broadcast is sent before the result, as the device would send it before
            // the uninstaller returns.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
            shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each removed package leaves the list, so two rounds empty it.
        assertEquals(0, details.getAdapter().getItemCount());
        assertTrue(SingletonApplication.getInstance().isSafe());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mBanner).getVisibility());
    }
}
