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

    static boolean initial(String current, String entry, String publicEntry, String standardEntry) {
        try {
            if (current == null || entry == null) return false;
            URI currentUri = new URI(current);
            URI entryUri = new URI(entry);
            // url throws for an unknown entry, and the catch turns that into false.
            URI documentUri = new URI(url(entry, publicEntry, standardEntry));
            // Fragments are removed from all three URIs before comparing, so a page matches the
            // entry or its /v21/ form whatever its fragment.
            URI left = new URI(currentUri.getScheme(), currentUri.getRawAuthority(),
                    currentUri.getRawPath(), currentUri.getRawQuery(), null);
            URI start = new URI(entryUri.getScheme(), entryUri.getRawAuthority(),
                    entryUri.getRawPath(), entryUri.getRawQuery(), null);
            URI document = new URI(documentUri.getScheme(), documentUri.getRawAuthority(),
                    documentUri.getRawPath(), documentUri.getRawQuery(), null);
            return left.equals(start) || left.equals(document);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
