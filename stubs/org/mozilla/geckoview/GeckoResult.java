/*
 * Stand-in for GeckoView's GeckoResult: the Gecko browser engine is not served here and
 * is not rebuilt. A value that is given once, later.
 */
package org.mozilla.geckoview;

public class GeckoResult<T> {
    private boolean mComplete;
    private T mValue;

    public synchronized void complete(final T value) {
        if (mComplete) {
            throw new IllegalStateException("result already complete");
        }
        mComplete = true;
        mValue = value;
    }

    public synchronized T poll() {
        if (!mComplete) {
            throw new IllegalStateException("result not complete");
        }
        return mValue;
    }
}
