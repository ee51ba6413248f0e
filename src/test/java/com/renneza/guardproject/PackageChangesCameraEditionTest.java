/*
 * A Robolectric test that starts the app with a paid store, installs three packages one after
 * another, and checks the notification titles the app posts and its threat list. Each install
 * registers a PackageInfo with the shadow package manager, broadcasts PACKAGE_ADDED, and advances
 * the main looper so the receivers run before the next step. The last step deletes the listed
 * package, broadcasts PACKAGE_REMOVED and expects the app to report itself safe. Host.store is
 * static and shared, so tearDown puts back a fresh store after each test.
 */
package com.renneza.guardproject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.activity.StartActivity;
import com.renneza.guardproject.utility.SingletonApplication;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.stubs.store.StoreBillingService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Package changes as WidgetNotification announces them in the camera edition: a new app that asks
 * for the camera, and a listed one; a removed app leaves the threats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PackageChangesCameraEditionTest {
    /**
     * Each added package gets an empty file here as its publicSourceDir, and the rule deletes the
     * folder after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The PaidStore set by the test would otherwise stay in the static field and leak bought
        // products into later tests.
        Host.store = new StoreBillingService();
    }

    /** Installs the app and sends the broadcast that Android sends then. */
    private void add(String packageName, String label, String... permissions) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = ShadowSystem.currentTimeMillis();
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // newFile throws if the file already exists, so a package name can be added only once per
        // test.
        info.applicationInfo.publicSourceDir = folder.newFile(packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Runs the tasks due within 10 ms of looper time, so the PACKAGE_ADDED receivers finish
        // before the next add or the title check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void newCameraAppAndListedAppAreAnnouncedAndRemovedAppLeavesTheThreats() throws Exception {
        HashMap<String, String> signatures = new HashMap<>();
        signatures.put("com.spy.one", "Spy.One");
        // The signature list goes into deepdetective's TinyDB before the activity starts, naming
        // com.spy.one. The spy is later added with no permissions, so only this listing can make
        // it a threat.
        new com.renneza.deepdetective.TinyDB(app).putHashMap("deepdetective_signature_packages_new", signatures);
        TinyDB tinyDB = new TinyDB(app);
        tinyDB.putBoolean(Settings.SAVE_KEY_DDENABLED, true);
        tinyDB.putBoolean(Settings.SAVE_KEY_DDENABLED_LIVE, true);
        // Marks the upgrade and yearly product ids as bought, so Host hands this store to the
        // app's billing bind.
        Host.store = new PaidStore(ThisAppCompatActivity.getSkuUpgrade(app), ThisAppCompatActivity.getSkuYear(app));
        Robolectric.buildActivity(StartActivity.class).setup();

        add("com.example.mic", "Mic", Manifest.permission.RECORD_AUDIO);
        add("com.example.cam", "Cam", Manifest.permission.CAMERA);
        add("com.spy.one", "Spy");
        List<String> titles = titles();
        // In the camera edition an app that asks only for the microphone gets no new-app title,
        // while the camera app does.
        assertFalse(titles.contains(String.format(app.getString(R.string.new_app_detected), "Mic")));
        assertTrue(titles.contains(String.format(app.getString(R.string.new_app_detected), "Cam")));
        assertTrue(titles.contains(app.getString(R.string.deepDetectiveLive_spiesDetected)));
        assertTrue(SingletonApplication.getInstance().getThreats().containsKey("com.spy.one"));

        shadowOf(app.getPackageManager()).deletePackage("com.spy.one");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.spy.one")));
        // Runs the queued removal tasks; dropping com.spy.one must empty the threats so that
        // isSafe holds.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SingletonApplication.getInstance().isSafe());
    }
}
