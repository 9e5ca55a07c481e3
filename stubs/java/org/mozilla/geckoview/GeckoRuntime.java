/*
 * Stand-in for GeckoView's GeckoRuntime (GeckoView is a renderer that no reachable registry
 * serves). It starts no engine: it keeps the settings it was created with and its extension
 * controller.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController extensions = new WebExtensionController();

    private GeckoRuntime(GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
