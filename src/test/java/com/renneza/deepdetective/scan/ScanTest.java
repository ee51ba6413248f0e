/*
 * Robolectric tests of Scan, covering single-app checks through Scan.app and whole-device scans
 * through Scan.start and Scan.stop. The install helper fakes packages in the shadow PackageManager
 * and is also called by DeepDetectiveTest. The signature lists Scan compares against are put into
 * TinyDB under their store keys beforehand. Asynchronous scans report to a Recorder, and waitFor
 * runs the main looper until that recorder has seen an end callback.
 */
package com.renneza.deepdetective.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.TinyDB;
import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.deepdetective.scan.signature.SpywareReason;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HashMap<String, String> signatures = new HashMap<>();
        signatures.put("com.spy.listed", "Listed Spy");
        // Every test starts with com.spy.listed on the package list under the name Listed Spy.
        new TinyDB(context).putHashMap("deepdetective_signature_packages_new", signatures);
    }

    /**
     * Registers a package whose APK path is the given file and whose first install time is the
     * current shadow time; installer may be null, as the scan tests pass it.
     */
    public static void install(Context context, File apk, String packageName, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = ShadowSystem.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        context.getPackageManager().setInstallerPackageName(packageName, installer);
    }

    @Test
    public void appFlagsListedPackageAndUnknownInstaller() throws Exception {
        File apk = folder.newFile("base.apk");
        // All three packages share one empty APK, so only the package list and the installer can
        // tell them apart.
        install(context, apk, "com.spy.listed", "com.android.vending");
        install(context, apk, "com.clean.app", "com.android.vending");
        install(context, apk, "com.sideloaded.app", "com.some.shop");

        // true turns on the malware check, which also looks at the installer.
        Spyware listed = Scan.app(context, "com.spy.listed", true);
        assertTrue(listed.isThreat());
        assertFalse(listed.isWarning());
        assertEquals("Listed Spy", listed.getMalwareName());

        // A package from com.android.vending that is on no list gives null rather than an empty
        // result.
        assertNull(Scan.app(context, "com.clean.app", true));

        Spyware sideloaded = Scan.app(context, "com.sideloaded.app", true);
        // An installer other than com.android.vending makes unknownInstaller the first reason, and
        // the installer's package name can be read back.
        assertEquals(SpywareReason.Type.unknownInstaller, sideloaded.getReason().get(0));
        assertEquals("com.some.shop", sideloaded.getUnknownInstaller(context));
        // without the malware check the installer is not looked at
        assertNull(Scan.app(context, "com.sideloaded.app", false));
    }

    /**
     * Records listener calls in order as strings. found keeps only non-null spyware, and ended
     * turns true on either end callback, cancel or post.
     */
    private static class Recorder implements Listener.ScanResult {
        final List<String> events = new ArrayList<>();
        final List<Spyware> found = new ArrayList<>();
        boolean ended;

        @Override
        public void onPreExecute() {
            events.add("pre");
        }

        @Override
        public void onProgressUpdate(String path, Spyware spyware) {
            events.add("progress " + path);
            if (spyware != null) found.add(spyware);
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
            ended = true;
        }

        @Override
        public void onUpdateGUI(String item) {
            events.add("percent " + item);
        }

        @Override
        public void onPostExecute() {
            events.add("post");
            ended = true;
        }
    }

    private static void waitFor(Recorder recorder) throws InterruptedException {
        // Runs at most 400 rounds of 25 ms, about 10 s; each round idles the main looper so
        // callbacks posted there are delivered.
        for (int i = 0; i < 400 && !recorder.ended; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startReportsProgressAndThreats() throws Exception {
        File apk = folder.newFile("base.apk");
        // No installer is set here; with the malware check off (false below) that goes unreported,
        // so only the listed package is found.
        install(context, apk, "com.spy.listed", null);
        install(context, apk, "com.clean.app", null);

        Recorder recorder = new Recorder();
        Scan.start(context, false, recorder);
        // isScanning is already true when start returns, before any callback has run.
        assertTrue(Scan.isScanning());
        waitFor(recorder);

        // pre must come first and post last, with progress events between them that give package
        // names as paths, plus at least one percent update.
        assertEquals("pre", recorder.events.get(0));
        assertEquals("post", recorder.events.get(recorder.events.size() - 1));
        assertTrue(recorder.events.contains("progress com.clean.app"));
        assertTrue(recorder.events.stream().anyMatch(event -> event.startsWith("percent ")));
        // Exactly one threat is found: com.clean.app gets a progress event but with null spyware.
        assertEquals(1, recorder.found.size());
        assertEquals("com.spy.listed", recorder.found.get(0).getPkgName());
        // After post, the scan no longer counts as running.
        assertFalse(Scan.isScanning());
    }

    @Test
    public void stopCancelsRunningScan() throws Exception {
        File apk = folder.newFile("base.apk");
        // Twenty packages keep the scan busy long enough for stop to reach it while it is still
        // running.
        for (int i = 0; i < 20; i++) install(context, apk, "com.app" + i, null);

        Recorder recorder = new Recorder();
        Scan.start(context, true, recorder);
        Scan.stop();
        // stop clears the running state at once, before the cancelled callback arrives.
        assertFalse(Scan.isScanning());
        // a scan started before the stopped one has ended keeps its slot when that one ends
        Recorder next = new Recorder();
        Scan.start(context, true, next);
        waitFor(recorder);

        assertTrue(recorder.events.contains("cancelled"));
        assertFalse(recorder.events.contains("post"));
        // The second scan still counts as running after the first one has ended with its cancel.
        assertTrue(Scan.isScanning());
        Scan.stop();
        // Stopping the second scan and waiting for it keeps it from running into later tests.
        waitFor(next);
    }

    @Test
    public void appMatchesHashesThatBeginWithAZeroByte() throws Exception {
        HashMap<String, String> shas = new HashMap<>();
        // Both keys begin with 00; the test expects each file's bytes to hash to the key stored
        // beside its malware name.
        shas.put("006826e0b3cae6b4f7ed978aacef6b86d84e15a1c56c3eb659b16c22470b6ca4", "Zero SHA-256");
        shas.put("000f06eabba39ee2a0a8c13f7a2592c2fff1c880", "Zero SHA-1");
        // Store key of the digest list, alongside the package list set in setUp.
        new TinyDB(context).putHashMap("deepdetective_signature_sha", shas);
        File sha256 = folder.newFile("sha256.apk");
        Files.write(sha256.toPath(), "spy44".getBytes(StandardCharsets.US_ASCII));
        File sha1 = folder.newFile("sha1.apk");
        Files.write(sha1.toPath(), "spy595".getBytes(StandardCharsets.US_ASCII));
        // Installer com.android.vending, so only the digest can flag these apps.
        install(context, sha256, "com.zero.sha256", "com.android.vending");
        install(context, sha1, "com.zero.sha1", "com.android.vending");

        assertEquals("Zero SHA-256", Scan.app(context, "com.zero.sha256", true).getMalwareName());
        assertEquals("Zero SHA-1", Scan.app(context, "com.zero.sha1", true).getMalwareName());
    }
}
