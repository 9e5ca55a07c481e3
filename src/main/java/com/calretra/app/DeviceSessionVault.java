/*
 * Keeps a small member record (session token, saved login and room id) as one SharedPreferences
 * string, encrypted with an AES-GCM key held in the Android Keystore. Both write and read pass
 * data through bounded, so only well-formed, unexpired fields survive. Each expiry is capped at
 * fourteen days from the moment of filtering. Callers never see an exception: read falls back to
 * an empty object and write to false.
 */
package com.calretra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class DeviceSessionVault {
    private static final String KEY = "wli-member-session-v1";
    private static final long KEEP_MS = 14L * 24L * 60L * 60L * 1000L;
    private final SharedPreferences preferences;

    DeviceSessionVault(Context context) {
        preferences = context.getSharedPreferences("member-session-v1", Context.MODE_PRIVATE);
    }

    /**
     * Because && binds tighter than ||, the two portal hosts pass for any path, while the play
     * hosts pass only under /app/, /new/ or /v21/. The port must be absent or 443, and user info
     * must be absent.
     */
    static boolean trusted(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("portal.example".equals(host) || "www.portal.example".equals(host)
                || ("play.example".equals(host) || "www.play.example".equals(host))
                && (uri.getPath().startsWith("/app/")
                || uri.getPath().startsWith("/new/")
                || uri.getPath().startsWith("/v21/")));
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the key stored under the alias; a new key is generated only when the alias is
        // missing, and data encrypted under an older key then fails to decrypt, so read returns
        // {}.
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private JSONObject bounded(JSONObject input) throws Exception {
        JSONObject output = new JSONObject();
        long now = System.currentTimeMillis();
        JSONObject session = input.optJSONObject("session");
        JSONObject login = input.optJSONObject("login");
        // optString returns an empty string for a missing key, so an absent token fails the regex;
        // the refresh token may be empty but otherwise must fit the same 16 to 256 character set.
        if (session != null && session.optString("token").matches("[A-Za-z0-9._~-]{16,256}")
                && (session.optString("refreshToken").isEmpty()
                || session.optString("refreshToken").matches("[A-Za-z0-9._~-]{16,256}"))
                && session.optLong("expiresAt") > now) {
            output.put("session", new JSONObject()
                    .put("token", session.getString("token"))
                    .put("refreshToken", session.optString("refreshToken"))
                    .put("expiresAt", Math.min(session.getLong("expiresAt"), now + KEEP_MS)));
        }
        if (login != null && !login.optString("username").isEmpty()
                && login.optString("username").length() <= 32
                && !login.optString("password").isEmpty()
                && login.optString("password").length() <= 64
                && login.optLong("expiresAt") > now) {
            output.put("login", new JSONObject()
                    .put("username", login.getString("username"))
                    .put("password", login.getString("password"))
                    .put("expiresAt", Math.min(login.getLong("expiresAt"), now + KEEP_MS)));
        }
        long roomId = input.optLong("roomId");
        // A missing room id (optLong gives 0) or one outside 1 to Integer.MAX_VALUE is dropped.
        if (roomId > 0 && roomId <= Integer.MAX_VALUE) output.put("roomId", roomId);
        return output;
    }

    synchronized String read() {
        try {
            String encoded = preferences.getString("encrypted", "");
            if (encoded.isEmpty()) return "{}";
            JSONObject envelope = new JSONObject(encoded);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            byte[] plain = cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP));
            // Filtering again on read drops entries that expired after they were written, though
            // the ciphertext stays stored until the next write.
            return bounded(new JSONObject(new String(plain, StandardCharsets.UTF_8))).toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    synchronized boolean write(JSONObject payload) {
        try {
            if (payload.toString().length() > 4096) return false;
            JSONObject bounded = bounded(payload);
            // A record with only a room id counts as empty, so the stored entry is removed and the
            // room id is not kept.
            if (!bounded.has("session") && !bounded.has("login")) {
                return preferences.edit().remove("encrypted").commit();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one; it is stored beside the
            // ciphertext for read to use.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            JSONObject envelope = new JSONObject()
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(
                            bounded.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            // commit writes synchronously, so the returned flag tells whether the data reached
            // storage.
            return preferences.edit().putString("encrypted", envelope.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }
}
