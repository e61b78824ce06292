/*
 * Stand-in for GeckoView's GeckoSessionSettings: the Gecko browser engine is not served
 * here and is not rebuilt. It keeps the settings that a session is made with and renders
 * nothing.
 */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;

    private boolean mUsePrivateMode;
    private boolean mUseTrackingProtection;
    private String mUserAgentOverride;

    public boolean getUsePrivateMode() {
        return mUsePrivateMode;
    }

    public boolean getUseTrackingProtection() {
        return mUseTrackingProtection;
    }

    public String getUserAgentOverride() {
        return mUserAgentOverride;
    }

    public static final class Builder {
        private final GeckoSessionSettings mSettings = new GeckoSessionSettings();

        public Builder userAgentMode(final int mode) {
            return this;
        }

        public Builder usePrivateMode(final boolean flag) {
            mSettings.mUsePrivateMode = flag;
            return this;
        }

        public Builder useTrackingProtection(final boolean flag) {
            mSettings.mUseTrackingProtection = flag;
            return this;
        }

        public Builder allowJavascript(final boolean flag) {
            return this;
        }

        public Builder userAgentOverride(final String uri) {
            mSettings.mUserAgentOverride = uri;
            return this;
        }

        public GeckoSessionSettings build() {
            return mSettings;
        }
    }
}
