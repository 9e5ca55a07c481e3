/*
 * Stand-in for GeckoView's WebExtensionController: ensureBuiltIn installs an extension once per
 * id and returns the installed one after that. No extension code runs.
 */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> installed = new HashMap<>();

    public synchronized GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension extension = installed.get(id);
        if (extension == null) installed.put(id, extension = new WebExtension(uri, id));
        return GeckoResult.fromValue(extension);
    }
}
