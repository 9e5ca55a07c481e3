/*
 * Robolectric tests for the device session vault. They check it both through the message delegate
 * that the activity registers for its built-in extension and by calling DeviceSessionVault
 * directly. An in-memory AndroidKeyStore provider is added before each test and removed after it.
 * The tests fix which fields survive a write, how the session expiry is capped, and which page
 * URLs may read or write.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import keystore.InMemoryAndroidKeyStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * One hour in milliseconds; every expiry below is an offset from the current time.
     */
    private static final long HOUR = 3_600_000L;

    /** The device's keystore is the host's. */
    @Before
    public void keystore() {
        Security.addProvider(new InMemoryAndroidKeyStore());
    }

    @After
    public void removeKeystore() {
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * The session expires sessionExpiry ms from now, and a negative value gives one that has
     * already expired. The login always expires an hour from now and always has the password
     * "secret".
     */
    private static JSONObject record(String token, String refresh, long sessionExpiry, String username,
                                     long roomId) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("session", new JSONObject().put("token", token).put("refreshToken", refresh)
                        .put("expiresAt", now + sessionExpiry))
                .put("login", new JSONObject().put("username", username).put("password", "secret")
                        .put("expiresAt", now + HOUR))
                .put("roomId", roomId);
    }

    /**
     * A reply comes back only when the result is already complete, because accept then runs the
     * listener at once; a null or pending result gives null. The one-element array lets the lambda
     * hand the value out, and the empty anonymous subclass reaches MessageSender's protected
     * constructor.
     */
    private static Object send(WebExtension.MessageDelegate delegate, String url, JSONObject message) {
        Object[] reply = new Object[1];
        GeckoResult<Object> result = delegate.onMessage(MainActivity.NATIVE_APP, message,
                new WebExtension.MessageSender(null, null, url) { });
        if (result != null) result.accept(value -> reply[0] = value);
        return reply[0];
    }

    @Test
    public void trustedPageWritesAndReadsMemberSessionOthersGetNothing() throws Exception {
        MainActivity activity = Host.launch(9).get();
        GeckoRuntime runtime = BundledBrowserRuntime.get(activity);
        WebExtension[] extension = new WebExtension[1];
        runtime.getWebExtensionController().ensureBuiltIn(MainActivity.EXTENSION_URI, MainActivity.EXTENSION_ID)
                .accept(value -> extension[0] = value);
        WebExtension.MessageDelegate delegate = activity.session.getWebExtensionController()
                .getMessageDelegate(extension[0], MainActivity.NATIVE_APP);
        JSONObject write = new JSONObject().put("type", "write")
                .put("payload", record("abcdefghijklmnop", "", HOUR, "player", 7));
        // A portal page may write, and the reply is Boolean true.
        assertEquals(true, send(delegate, "https://www.portal.example/v21/#/me", write));
        // A trusted play page reads the stored record back as a JSON string.
        JSONObject stored = new JSONObject((String) send(delegate, "https://play.example/app/room",
                new JSONObject().put("type", "read")));
        assertEquals("abcdefghijklmnop", stored.getJSONObject("session").getString("token"));
        assertEquals("player", stored.getJSONObject("login").getString("username"));
        assertEquals(7, stored.getLong("roomId"));
        // An untrusted origin, or a play page outside the trusted path, gets no reply for either a
        // read or a write.
        assertNull(send(delegate, "https://evil.example/", new JSONObject().put("type", "read")));
        assertNull(send(delegate, "https://play.example/other/", write));
    }

    @Test
    public void vaultKeepsOnlyWellFormedFieldsAndTrustsPortalPages() throws Exception {
        DeviceSessionVault vault = new DeviceSessionVault(RuntimeEnvironment.getApplication());
        // The write is accepted but nothing is kept: with refresh token "short", an empty username
        // and room 0, read gives an empty object.
        assertTrue(vault.write(record("abcdefghijklmnop", "short", 30L * 24L * HOUR, "", 0)));
        assertEquals("{}", vault.read());
        // A five-letter token drops the session, and room 2147483648, one past Integer.MAX_VALUE,
        // drops roomId.
        assertTrue(vault.write(record("short", "", HOUR, "player", Integer.MAX_VALUE + 1L)));
        JSONObject stored = new JSONObject(vault.read());
        assertFalse(stored.has("session"));
        assertFalse(stored.has("roomId"));
        assertTrue(vault.write(record("abcdefghijklmnop", "qrstuvwxyzABCDEF", 30L * 24L * HOUR, "player", 3)));
        long expiry = new JSONObject(vault.read()).getJSONObject("session").getLong("expiresAt");
        // A thirty-day session is stored with an expiry at most fourteen days ahead.
        assertTrue(expiry <= System.currentTimeMillis() + 14L * 24L * HOUR);
        // An expired session with an empty username leaves an empty object, even though room 3 is
        // valid.
        assertTrue(vault.write(record("abcdefghijklmnop", "", -HOUR, "", 3)));
        assertEquals("{}", vault.read());
        // A 4100-character username makes write return false.
        assertFalse(vault.write(record("abcdefghijklmnop", "", HOUR, "x".repeat(4100), 3)));

        assertTrue(DeviceSessionVault.trusted("https://portal.example/anything"));
        assertTrue(DeviceSessionVault.trusted("https://www.play.example:443/new/game"));
        assertFalse(DeviceSessionVault.trusted("https://www.play.example/games/"));
        assertFalse(DeviceSessionVault.trusted("https://portal.example:8443/"));
        assertFalse(DeviceSessionVault.trusted("http://portal.example/"));
    }
}
