/*
 * Stand-in for GeckoView's GeckoView: the Gecko browser engine is not served here and is
 * not rebuilt. An empty view that holds the session it is given.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession mSession;

    public GeckoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(final GeckoSession session) {
        mSession = session;
    }
}
