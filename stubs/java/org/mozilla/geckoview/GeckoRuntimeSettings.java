/*
 * Stand-in for GeckoView's GeckoRuntimeSettings: keeps the config file path its Builder is given.
 * The other settings only steer a renderer, so the stand-in accepts them and keeps none.
 */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static final int COLOR_SCHEME_LIGHT = 0;

    private String configFilePath;

    public String getConfigFilePath() {
        return configFilePath;
    }

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder configFilePath(String path) {
            settings.configFilePath = path;
            return this;
        }

        public Builder javaScriptEnabled(boolean flag) {
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public Builder aboutConfigEnabled(boolean flag) {
            return this;
        }

        public Builder automaticFontSizeAdjustment(boolean flag) {
            return this;
        }

        public Builder preferredColorScheme(int scheme) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
