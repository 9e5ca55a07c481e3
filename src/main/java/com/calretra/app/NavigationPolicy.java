/*
 * Decides whether a URL may be loaded, opened as a popup or downloaded. about:blank and
 * about:srcdoc pass, and blob: URLs are judged by the origin after the prefix. Every other URL
 * needs https, a host and no user-info. Hosts that AppTlsTunnel.directRelay accepts skip the name
 * checks, and other hosts must resolve through SecureDns.query.
 */
package com.calretra.app;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class NavigationPolicy {
    static boolean allowed(String value) {
        if ("about:blank".equals(value) || "about:srcdoc".equals(value)) return true;
        if (value != null && value.startsWith("blob:")) return secureOrigin(value.substring(5));
        return secureOrigin(value);
    }
    static boolean popup(String value) {
        // Unlike allowed(), a null or empty URL is accepted here.
        return value == null || value.isEmpty() || allowed(value);
    }
    static boolean download(String value) {
        // Excludes about: URLs even though allowed() accepts them.
        return value != null && !value.startsWith("about:") && allowed(value);
    }
    private static boolean secureOrigin(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                    || host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            if (!AppTlsTunnel.directRelay(host)) {
                // Rejects single-label names, dotted-number IPv4 literals and anything with ':'
                // such as IPv6 literals.
                if (!host.contains(".") || host.matches("[0-9.]+") || host.contains(":")) return false;
                // Only whether the lookup throws matters; an IOException rejects the URL through
                // the catch below.
                SecureDns.query(host);
            }
            return uri.getPort() == -1 || uri.getPort() == 443
                    || uri.getPort() == 8443 && AppTlsTunnel.directRelay(host);
        } catch (URISyntaxException | IOException ignored) {
            return false;
        }
    }
    private NavigationPolicy() { }
}
