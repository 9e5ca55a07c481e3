/*
 * Validates self-update metadata and downloads. A Release can only be built once every field and
 * every download URL passes the checks here, so later steps can rely on its fields. After that,
 * newer and due decide whether to offer an update or check again. copyAndVerify then streams the
 * package and enforces the declared size and SHA-256.
 */
package com.calretra.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AppUpdatePolicy {
    static final String PACKAGE = "com.calretra.app";
    static final String[] MANIFEST_URLS = {
            "https://portal.example/downloads/android-update.json",
            "https://play.example/downloads/android-update.json",
            "https://www.play.example/downloads/android-update.json",
            "https://www.portal.example/downloads/android-update.json"
    };
    static final String DOWNLOAD_PAGE = "https://portal.example/#/download";
    static final String SIGNER_SHA256 = "6d97052f36a5575d25d19acde8b81095a4f4cbc0759b071b6ec1aaa06109c91e";
    static final String PUBLIC_NOTES = "提升访问稳定性，优化后台切回体验";
    static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    static final long REMIND_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    static final long MAX_APK_BYTES = 384L * 1024L * 1024L;
    static final int MAX_MANIFEST_BYTES = 16 * 1024;

    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "www.mirror.example", "play.example", "www.play.example", "portal.example", "www.portal.example"));

    static final class Release {
        final int code;
        final String version;
        final long bytes;
        final String sha256;
        final int minimumAndroid;
        final String notes;
        final String[] urls;

        Release(int code, String version, long bytes, String sha256, int minimumAndroid,
                String notes, String[] urls) {
            // Every download URL must end in exactly this path, so a URL naming another version is
            // refused; version 2.1.22 requires /downloads/calretra-2.1.22.apk.
            String path = "/downloads/calretra-" + version + ".apk";
            if (code <= 0 || version == null || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                    || bytes <= 0 || bytes > MAX_APK_BYTES
                    || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                    || minimumAndroid < 26 || minimumAndroid > 100 || notes == null || notes.length() > 800
                    || notes.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*") || urls == null
                    || urls.length < 1 || urls.length > 4) {
                throw new IllegalArgumentException("Invalid update metadata");
            }
            Set<String> seen = new HashSet<>();
            for (String url : urls) {
                // Rejects a URL that is not allowed or is repeated; seen.add returns false on a
                // second copy of the same string.
                if (!allowedUrl(url, path) || !seen.add(url)) throw new IllegalArgumentException("Invalid update URL");
            }
            this.code = code;
            this.version = version;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.minimumAndroid = minimumAndroid;
            this.notes = notes;
            this.urls = urls.clone();
        }

        String fileName() {
            return "ready-" + code + "-" + sha256 + ".apk";
        }
    }

    interface Monitor {
        void check(long downloaded) throws IOException;
    }

    /**
     * Accepts only https on a listed host with no explicit port, user info, query or fragment, and
     * a raw path equal to path. An explicit :443 still fails because getPort then returns 443.
     * Unparsable strings and strings over 200 characters return false.
     */
    static boolean allowedUrl(String value, String path) {
        if (value == null || value.length() > 200) return false;
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && HOSTS.contains(uri.getHost())
                    && uri.getPort() == -1 && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null && path.equals(uri.getRawPath());
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Example: installed 2026111603, release 2026111604, signerMinimum 0, SDK 34 and
     * minimumAndroid 26 give true; an equal code gives false.
     */
    static boolean newer(Release release, long installedCode, long signerMinimum, int androidSdk) {
        return release.code > installedCode && release.code >= signerMinimum
                && release.minimumAndroid <= androidSdk;
    }

    static boolean due(long now, long lastChecked, long interval) {
        // A zero or negative lastChecked means never checked, and now before lastChecked means the
        // clock moved back; both count as due, so a stale timestamp cannot postpone checks.
        return lastChecked <= 0 || now < lastChecked || now - lastChecked >= interval;
    }

    static boolean downloadUrl(String value) {
        if (value == null) return false;
        try {
            String path = new URI(value).getRawPath();
            // Checks the path shape for any version, then passes that same path to allowedUrl, so
            // the path test there always holds and only the other URL parts are checked.
            return path != null && path.matches("/downloads/wligame-[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}\\.apk")
                    && allowedUrl(value, path);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static void copyAndVerify(InputStream input, OutputStream output, Release release, Monitor monitor) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        byte[] chunk = new byte[64 * 1024];
        long total = 0;
        // The monitor runs before the first read, after every read and after every write, so
        // throwing from it can abort at each stage, even on an empty stream.
        monitor.check(total);
        int read;
        while ((read = input.read(chunk)) != -1) {
            monitor.check(total);
            if (read == 0) continue;
            // Written as total > bytes - read rather than total + read > bytes so the sum cannot
            // overflow; with bytes 100, total 90 and read 20, 90 > 80 throws before anything is
            // written.
            if (total > release.bytes - read) throw new IOException("Update exceeds expected size");
            output.write(chunk, 0, read);
            digest.update(chunk, 0, read);
            total += read;
            monitor.check(total);
        }
        // Output already holds the bytes when this throws, so the caller must discard it; hex
        // gives lowercase digits, the form Release requires.
        if (total != release.bytes || !hex(digest.digest()).equals(release.sha256)) {
            throw new IOException("Update integrity mismatch");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    private AppUpdatePolicy() {
    }
}
