/*
 * Stand-in for GeckoView's GeckoView: the Gecko browser engine is not served here and is
 * not rebuilt. An empty view: the session it is given renders nothing.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    public GeckoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(final GeckoSession session) {
    }
}
