/*
 * Stand-in for GeckoView's GeckoRuntime: the Gecko browser engine is not served here
 * and is not rebuilt. It only lets the app's code run; see GeckoSession.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private GeckoRuntime() {
    }

    public static GeckoRuntime create(final Context context) {
        return new GeckoRuntime();
    }
}
