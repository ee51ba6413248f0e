/*
 * Robolectric tests of Signature.update against an ApiServer that serves a tab-separated data file
 * on a loopback port. Each test points the update URL, held in a system property, at a port, then
 * calls update. await then runs the main looper until the Result listener gets a success or an
 * error. The tests cover what is stored after a first and a later update, the three error types,
 * the skip during a scan, and how Scan.app uses the stored lists; tearDown stops the server and
 * restores the property.
 */
package com.renneza.deepdetective.scan.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.scan.Scan;
import com.renneza.stubs.server.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

/**
 * Signature updates against the server stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignatureTest {
    /**
     * Signature.update sends its request to the URL in this property; pointAt sets it, and
     * tearDown puts back the earlier value.
     */
    private static final String URL_PROPERTY = "deepdetective.signature.url";
    /**
     * Stored in the sha list under the name Sha.A; the tests only compare it as a key.
     */
    private static final String SHA = "0107fece9535f5719d2e645f914289be69bc2f0ba19922402b6b222bf56527d2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File data;
    private ApiServer server;
    private String oldUrl;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        data = folder.newFile("signatures.tsv");
        // Each row holds version, change, list, value and name, and the highest version here is 2.
        append("1\tadded\tpackage\tcom.example.spy\tSpy",
                "1\tadded\tsha\t" + SHA + "\tSha.A",
                "2\tadded\tpackage\tcom.example.other\tOther");
        // start(0) lets the system pick a free port and returns it.
        server = new ApiServer(data, null);
        oldUrl = System.getProperty(URL_PROPERTY);
        pointAt(server.start(0), "/signature");
    }

    @After
    public void tearDown() {
        server.stop();
        // Restoring the earlier value, or clearing the property when there was none, keeps it from
        // leaking into other tests in the same JVM.
        if (oldUrl == null) System.clearProperty(URL_PROPERTY);
        else System.setProperty(URL_PROPERTY, oldUrl);
    }

    @Test
    public void firstUpdateStoresListsAndVersion() throws InterruptedException {
        Result result = update(false);

        // The version string carries the highest data version, 2.
        assertEquals("dd-live-2", result.version);
        // TRUE tells that the lists were written.
        assertEquals(Boolean.TRUE, result.updated);
        HashMap<String, String> packages = new HashMap<>();
        packages.put("com.example.spy", "Spy");
        packages.put("com.example.other", "Other");
        assertEquals(packages, Signature.getPackages(context));
        HashMap<String, String> shas = new HashMap<>();
        shas.put(SHA, "Sha.A");
        assertEquals(shas, Signature.getSHAs(context));
        assertEquals("dd-live-2", Signature.getVersion(context));
    }

    @Test
    public void laterUpdateRemovesWhatTheDataRemoved() throws Exception {
        update(false);
        // Version 3 rows marked removed take the entries out again; removal rows need no name.
        append("3\tremoved\tpackage\tcom.example.spy", "3\tremoved\tsha\t" + SHA);

        Result result = update(false);

        assertEquals("dd-live-3", result.version);
        assertEquals(Boolean.TRUE, result.updated);
        HashMap<String, String> packages = new HashMap<>();
        packages.put("com.example.other", "Other");
        assertEquals(packages, Signature.getPackages(context));
        // The only sha entry was removed, so the map is empty rather than null.
        assertTrue(Signature.getSHAs(context).isEmpty());
    }

    @Test
    public void failedAnswerIsServerErrorAndStoresNothing() throws InterruptedException {
        Result result = new Result();
        // This overload sends the given version instead of the stored one, and the server rejects
        // it.
        Signature.update(context, "not-a-version", result, false);
        await(result);

        assertEquals(Signature.ErrorType.Server, result.error);
        // The server's message names the version it rejected.
        assertTrue(result.message, result.message.contains("not-a-version"));
        // Nothing was stored, so the version is still dd-live-0, the value reported when no update
        // has been stored.
        assertEquals("dd-live-0", Signature.getVersion(context));
    }

    @Test
    public void answerThatIsNotJsonIsJsonError() throws Exception {
        // A JDK HttpServer on a free loopback port that answers every path with an HTML page and
        // status 200.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        page.start();
        try {
            pointAt(page.getAddress().getPort(), "/");
            // A 200 answer whose body cannot be parsed as JSON gives the JSON error type, not
            // Server.
            assertEquals(Signature.ErrorType.JSON, update(false).error);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            page.stop(0);
        }
    }

    @Test
    public void noAnswerIsVolleyError() throws Exception {
        // Nothing listens on that port, so the request fails at the connection.
        pointAt(freePort(), "/signature");

        assertEquals(Signature.ErrorType.Volley, update(false).error);
    }

    @Test
    public void updateDuringScanWithinAMinuteSendsNothing() throws Exception {
        update(false);
        // Nothing listens there, so a sent request would end in a Volley error.
        pointAt(freePort(), "/signature");

        // true marks the call as made during a scan; coming right after the first update, it is
        // answered from the stored data.
        Result result = update(true);

        assertEquals("dd-live-2", result.version);
        // FALSE says no new lists were fetched, and there is no error even though the URL is
        // unreachable.
        assertEquals(Boolean.FALSE, result.updated);
        assertNull(result.error);
    }

    @Test
    public void afterUpdateScanFlagsInstalledListedPackage() throws Exception {
        // Both packages are installed before the update, with no installer.
        install("com.example.spy");
        install("com.example.clean");

        update(false);

        // false skips the installer check, so only the package list fetched from the server can
        // flag the app.
        Spyware spyware = Scan.app(context, "com.example.spy", false);
        assertNotNull(spyware);
        assertTrue(spyware.getReason().contains(SpywareReason.Type.onSpywareList));
        assertEquals("Spy", spyware.getMalwareName());
        assertNull(Scan.app(context, "com.example.clean", false));
    }

    private Result update(boolean whileScan) throws InterruptedException {
        Result result = new Result();
        Signature.update(context, result, whileScan);
        await(result);
        return result;
    }

    /**
     * Volley delivers on the main looper: runs it until the listener was called (10 s at most).
     */
    private static void await(Result result) throws InterruptedException {
        // The deadline is 10 s from now. Idling before each sleep delivers an answer that is
        // already posted without waiting.
        long end = System.currentTimeMillis() + 10_000;
        while (!result.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here when the deadline passed and neither callback was called.
        assertTrue("no answer from Signature.update", result.done());
    }

    private void append(String... lines) throws IOException {
        // Appends to the file, so later rows follow those written in setUp; every line ends in a
        // newline.
        Files.write(data.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private static void pointAt(int port, String path) {
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + port + path);
    }

    private static int freePort() throws IOException {
        // Port 0 on the loopback makes the system pick a free port, and the socket closes on
        // return, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private void install(String packageName) throws IOException {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // Android always has the APK's path here; Scan.app reads the file for its hashes.
        packageInfo.applicationInfo.publicSourceDir = folder.newFile(packageName + ".apk").getPath();
        // No installer is set for these packages.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    /**
     * updated is a Boolean that stays null until onSuccessResponse, so done can tell a missing
     * answer from a false one.
     */
    private static class Result implements Listener.SignatureResult {
        String version;
        Boolean updated;
        Signature.ErrorType error;
        String message;

        @Override
        public void onSuccessResponse(String response, boolean fileSignature) {
            version = response;
            updated = fileSignature;
        }

        @Override
        public void onErrorResponse(Signature.ErrorType type, String error) {
            this.error = type;
            message = error;
        }

        /**
         * True once either callback has run.
         */
        boolean done() {
            return updated != null || error != null;
        }
    }
}
