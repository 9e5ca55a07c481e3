/*
 * Converts between the JSON update manifest and AppUpdatePolicy.Release. parse checks size, format
 * 1, the package name, exact JSON types and ranges before building a Release; encode writes the
 * same field names with format 1 and the fixed package name.
 */
package com.calretra.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict JSON schema for the small update manifest. */
final class AppUpdateManifest {
    static AppUpdatePolicy.Release parse(byte[] bytes) throws Exception {
        // Empty input and anything over MAX_MANIFEST_BYTES are refused before any decoding.
        if (bytes.length == 0 || bytes.length > AppUpdatePolicy.MAX_MANIFEST_BYTES)
            throw new IllegalArgumentException("Manifest size");
        JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (integer(object, "format") != 1
                || !AppUpdatePolicy.PACKAGE.equals(string(object, "packageName"))) {
            throw new IllegalArgumentException("Manifest identity");
        }
        long code = integer(object, "versionCode");
        long minimum = integer(object, "minSdk");
        // Both values are later narrowed with an int cast, so anything above Integer.MAX_VALUE is
        // refused here instead of wrapping.
        if (code > Integer.MAX_VALUE || minimum > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Manifest range");
        // urls must be a real JSON array of 1 to 4 strings; a lone string or a numeric entry is
        // refused.
        Object rawUrls = object.get("urls");
        if (!(rawUrls instanceof JSONArray))
            throw new IllegalArgumentException("Manifest URLs");
        JSONArray values = (JSONArray) rawUrls;
        if (values.length() < 1 || values.length() > 4)
            throw new IllegalArgumentException("Manifest URL count");
        String[] urls = new String[values.length()];
        for (int index = 0; index < urls.length; index++) {
            Object value = values.get(index);
            if (!(value instanceof String))
                throw new IllegalArgumentException("Manifest URL type");
            urls[index] = (String) value;
        }
        return new AppUpdatePolicy.Release(
                (int) code, string(object, "versionName"),
                integer(object, "apkBytes"), string(object, "sha256"),
                (int) minimum, string(object, "notes"), urls);
    }

    static String encode(AppUpdatePolicy.Release release) throws Exception {
        return new JSONObject()
                .put("format", 1)
                .put("packageName", AppUpdatePolicy.PACKAGE)
                .put("versionCode", release.code)
                .put("versionName", release.version)
                .put("apkBytes", release.bytes)
                .put("sha256", release.sha256)
                .put("minSdk", release.minimumAndroid)
                .put("notes", release.notes)
                .put("urls", new JSONArray(release.urls))
                .toString();
    }

    /**
     * Accepts only values org.json parsed as Integer or Long, so 3.0, "3", true or a number too
     * large for a long is refused rather than coerced; a missing key makes get throw, so every
     * field is required.
     */
    private static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long))
            throw new IllegalArgumentException("Manifest integer");
        return ((Number) value).longValue();
    }

    private static String string(JSONObject object, String name) throws Exception {
        // Only a JSON string passes, so null, numbers and nested objects are refused, while an
        // empty string is accepted.
        Object value = object.get(name);
        if (!(value instanceof String))
            throw new IllegalArgumentException("Manifest string");
        return (String) value;
    }

    private AppUpdateManifest() {}
}
