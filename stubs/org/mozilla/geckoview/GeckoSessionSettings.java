/*
 * Stand-in for GeckoView's GeckoSessionSettings: the Gecko browser engine is not served
 * here and is not rebuilt. It takes the settings and renders nothing.
 */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;

    public static final class Builder {
        public Builder userAgentMode(final int mode) {
            return this;
        }

        public Builder usePrivateMode(final boolean flag) {
            return this;
        }

        public Builder useTrackingProtection(final boolean flag) {
            return this;
        }

        public Builder allowJavascript(final boolean flag) {
            return this;
        }

        public Builder userAgentOverride(final String uri) {
            return this;
        }
    }
}
