/*
 * Stand-in for GeckoView's GeckoRuntimeSettings: keeps the values its Builder is given.
 */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static final int COLOR_SCHEME_LIGHT = 0;

    private String configFilePath;
    private boolean javaScriptEnabled = true;
    private boolean remoteDebuggingEnabled;
    private boolean consoleOutput;
    private boolean aboutConfigEnabled;
    private boolean automaticFontSizeAdjustment = true;
    private int preferredColorScheme = -1;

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
            settings.javaScriptEnabled = flag;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebuggingEnabled = enabled;
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            settings.consoleOutput = enabled;
            return this;
        }

        public Builder aboutConfigEnabled(boolean flag) {
            settings.aboutConfigEnabled = flag;
            return this;
        }

        public Builder automaticFontSizeAdjustment(boolean flag) {
            settings.automaticFontSizeAdjustment = flag;
            return this;
        }

        public Builder preferredColorScheme(int scheme) {
            settings.preferredColorScheme = scheme;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
