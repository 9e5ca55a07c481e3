/*
 * Runs a loopback HTTPS server that answers from the served map, then checks several update rules.
 * MainActivity must offer only newer releases, download the offered one and refuse to keep a
 * package without the expected signature. Manifest parsing, Release checks, the version and timing
 * rules and digest-checked copying must each reject bad input. The served and requested
 * collections are shared between the server thread and the test, hence the concurrent types.
 * Because release fills served, it must run before a launch so the manifest is in place.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Package bytes with no signature; their length and SHA-256 go into each release.
     */
    private static final byte[] APK = "a package with no signature".getBytes(StandardCharsets.US_ASCII);
    private static final String APK_PATH = "/downloads/calretra-2.1.23.apk";
    /**
     * Maps a path to its body; a path with no entry gets 404.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every request path, in arrival order.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** The portal's HTTPS server on loopback, trusted by this test's client. */
    @Before
    public void serve() throws Exception {
        // The keystore is made once with keytool and reused; it holds one EC key valid for both
        // portal host names.
        File store = new File("target/update-tls.p12");
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "tls", "-keyalg", "EC", "-dname", "CN=portal.example", "-validity", "2",
                    "-ext", "SAN=dns:portal.example,dns:www.portal.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "password")
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the client accepts this self-signed
        // certificate.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The default factory is process-wide, so HttpsURLConnection instances created later in
        // this JVM use it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Serves one request per connection until stop closes the socket.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Keeps only the path from the request line; header lines are read up to the
                    // blank line and dropped.
                    String path = reader.readLine().split(" ")[1];
                    for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) { }
                    requested.add(path);
                    byte[] body = served.getOrDefault(path, new byte[0]);
                    OutputStream out = socket.getOutputStream();
                    // Unknown paths get 404 with an empty body; Connection: close matches closing
                    // the socket after each reply.
                    out.write(((served.containsKey(path) ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                } catch (IOException | RuntimeException ignored) { }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    private AppUpdatePolicy.Release release(int code) throws Exception {
        // code varies per test; the 26 is what the fourth argument of newer is compared with in
        // manifestAndReleaseRules.
        AppUpdatePolicy.Release release = new AppUpdatePolicy.Release(code, "2.1.23", APK.length,
                AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(APK)), 26, "修复已知问题",
                new String[] {"https://www.portal.example" + APK_PATH});
        // Publishes the manifest and the package for the next launch or fetch.
        served.put("/downloads/android-update.json",
                AppUpdateManifest.encode(release).getBytes(StandardCharsets.UTF_8));
        served.put(APK_PATH, APK);
        return release;
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndRefusedWithoutThePinnedSigner() throws Exception {
        // A code one above the build's makes the release newer.
        AppUpdatePolicy.Release release = release(BuildConfig.VERSION_CODE + 1);
        // Launching with the server's port is what lets the update check reach this server, as the
        // requested paths show.
        MainActivity activity = Host.launch(server.getLocalPort()).get();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复已知问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the failed install path, the session is sent to the download page.
        Host.await(() -> activity.session.requested.contains(AppUpdatePolicy.DOWNLOAD_PAGE));
        assertTrue(requested.contains(APK_PATH));
        // The unsigned package was fetched but not kept, a failure toast is shown and no installer
        // activity is started.
        assertFalse(new File(activity.getCacheDir(), "updates/" + release.fileName()).exists());
        assertEquals("更新失败，请前往下载页面", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void releaseThatIsNotNewerIsNotOffered() throws Exception {
        release(BuildConfig.VERSION_CODE);
        Host.launch(server.getLocalPort());
        Host.await(() -> requested.contains("/downloads/android-update.json"));
        // Absence can't be awaited, so the test sleeps and then drains the main looper to let any
        // late dialog appear first.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the manifest was fetched, never the package.
        assertEquals(1, requested.size());
    }

    private static void refused(String manifest) {
        // Any exception counts as a refusal.
        try {
            AppUpdateManifest.parse(manifest.getBytes(StandardCharsets.UTF_8));
            fail(manifest);
        } catch (Exception expected) { }
    }

    @Test
    public void manifestAndReleaseRules() throws Exception {
        String good = AppUpdateManifest.encode(release(2));
        assertEquals(2, AppUpdateManifest.parse(good.getBytes(StandardCharsets.UTF_8)).code);
        // versionCode must be a JSON integer, so both a string and 2.0 are refused.
        refused(good.replace("\"versionCode\":2", "\"versionCode\":\"2\""));
        refused(good.replace("\"versionCode\":2", "\"versionCode\":2.0"));
        // The manifest must name this app's package.
        refused(good.replace("com.calretra.app", "com.other.app"));
        // Renaming notes to an unknown key is refused.
        refused(good.replace(",\"notes\"", ",\"x\""));
        refused("");
        String sha = "ab".repeat(32), path = "https://portal.example" + APK_PATH;
        // Each row breaks a rule: a two-part version, an upper-case digest together with 25, a URL
        // naming another version's file, an explicit :443 port, and the same URL twice.
        Object[][] bad = {{"2.1", sha, 26, path}, {"2.1.23", sha.toUpperCase(), 25, path},
                {"2.1.23", sha, 26, "https://portal.example/downloads/calretra-2.1.22.apk"},
                {"2.1.23", sha, 26, "https://portal.example:443" + APK_PATH}, {"2.1.23", sha, 26, path, path}};
        for (Object[] values : bad) {
            try {
                // Values from index 3 on become the URL array.
                new AppUpdatePolicy.Release(2, (String) values[0], 1, (String) values[1], (int) values[2], "",
                        java.util.Arrays.copyOfRange(values, 3, values.length, String[].class));
                fail(java.util.Arrays.toString(values));
            } catch (IllegalArgumentException expected) { }
        }

        AppUpdatePolicy.Release release = release(BuildConfig.VERSION_CODE + 1);
        // Newer only when the code is above the current one and the fourth argument reaches the
        // release's 26; an equal code fails even with 35.
        assertTrue(AppUpdatePolicy.newer(release, BuildConfig.VERSION_CODE, 0, 26));
        assertFalse(AppUpdatePolicy.newer(release, release.code, 0, 35));
        assertFalse(AppUpdatePolicy.newer(release, BuildConfig.VERSION_CODE, 0, 25));
        // Read as now, last check, interval: a zero last check is due, a last check later than now
        // is due, and 150 − 100 = 50 reaches the interval while 149 − 100 = 49 does not.
        assertTrue(AppUpdatePolicy.due(100, 0, 50));
        assertTrue(AppUpdatePolicy.due(100, 200, 50));
        assertTrue(AppUpdatePolicy.due(150, 100, 50));
        assertFalse(AppUpdatePolicy.due(149, 100, 50));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The exact bytes pass size and digest checks.
        AppUpdatePolicy.copyAndVerify(new ByteArrayInputStream(APK), out, release, bytes -> { });
        // One extra byte, a flipped first bit and an empty stream must each fail.
        byte[] longer = java.util.Arrays.copyOf(APK, APK.length + 1), changed = APK.clone();
        changed[0] ^= 1;
        for (byte[] input : new byte[][] {longer, changed, new byte[0]}) {
            out.reset();
            try {
                AppUpdatePolicy.copyAndVerify(new ByteArrayInputStream(input), out, release, bytes -> { });
                fail();
            } catch (IOException expected) {
                // Even on failure the output never holds more than the declared size.
                assertTrue(out.size() <= APK.length);
            }
        }
    }
}
