/*
 * Turns one of two configured public entry URLs into its /v21/ document URL, and tells whether the
 * current page is still that entry.
 */
package com.calretra.app;

import java.net.URI;
import java.net.URISyntaxException;

final class EntryDocument {
    static String url(String value, String publicEntry, String standardEntry) {
        // Only exact string matches pass, so a trailing slash or different letter case fails
        // before any parsing.
        if (!publicEntry.equals(value) && !standardEntry.equals(value)) {
            throw new IllegalArgumentException("Not a public entry");
        }
        try {
            URI source = new URI(value);
            if (!"https".equals(source.getScheme()) || source.getRawQuery() != null
                    || source.getRawUserInfo() != null || source.getPort() != -1) {
                throw new IllegalArgumentException("Invalid public entry");
            }
            // Same origin and fragment, with the path fixed to /v21/.
            return new URI(source.getScheme(), source.getRawAuthority(), "/v21/",
                    null, source.getRawFragment()).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid public entry", e);
        }
    }

    static boolean initial(String current, String receivedHost, String publicEntry, String standardEntry) {
        try {
            if (current == null || receivedHost == null) return false;
            URI currentUri = new URI(current);
            URI currentHost = new URI(receivedHost);
            // url throws for an unknown receivedHost, and the catch turns that into false.
            URI currentEntry = new URI(url(receivedHost, publicEntry, standardEntry));
            // Fragments are removed from all three URIs before comparing, so a page matches the
            // entry or its /v21/ form whatever its fragment.
            URI left = new URI(currentUri.getScheme(), currentUri.getRawAuthority(),
                    currentUri.getRawPath(), currentUri.getRawQuery(), null);
            URI host = new URI(currentHost.getScheme(), currentHost.getRawAuthority(),
                    currentHost.getRawPath(), currentHost.getRawQuery(), null);
            URI entry = new URI(currentEntry.getScheme(), currentEntry.getRawAuthority(),
                    currentEntry.getRawPath(), currentEntry.getRawQuery(), null);
            return left.equals(host) || left.equals(entry);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
