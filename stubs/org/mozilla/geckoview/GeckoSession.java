/*
 * Stand-in for GeckoView's GeckoSession: the Gecko browser engine is not served here and
 * is not rebuilt. It renders nothing: it keeps the session's pages, and each load ends,
 * later on the main thread, in a page stop reported to the progress delegate. A page's
 * file input reaches the prompt delegate's onFilePrompt.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private final List<String> mHistory = new ArrayList<>();
    private int mIndex = -1;
    private final GeckoSessionSettings mSettings;
    private boolean mOpen;
    private ProgressDelegate mProgressDelegate;
    private PromptDelegate mPromptDelegate;

    public GeckoSession(final GeckoSessionSettings settings) {
        mSettings = settings;
    }

    public GeckoSessionSettings getSettings() {
        return mSettings;
    }

    public void open(final GeckoRuntime runtime) {
        mOpen = true;
        loadUri("about:blank");
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void close() {
        mOpen = false;
    }

    public void loadUri(final String uri) {
        mHistory.subList(mIndex + 1, mHistory.size()).clear();
        mHistory.add(uri);
        mIndex++;
        pageStop();
    }

    public void goBack() {
        if (mIndex > 0) {
            mIndex--;
            pageStop();
        }
    }

    /** The page shown now, for a run to read back. */
    public String getCurrentUri() {
        return mIndex < 0 ? null : mHistory.get(mIndex);
    }

    private void pageStop() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mOpen && mProgressDelegate != null) {
                mProgressDelegate.onPageStop(this, true);
            }
        });
    }

    public void setProgressDelegate(final ProgressDelegate delegate) {
        mProgressDelegate = delegate;
    }

    public void setPromptDelegate(final PromptDelegate delegate) {
        mPromptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return mPromptDelegate;
    }

    public interface ProgressDelegate {
        default void onPageStop(final GeckoSession session, final boolean success) {
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onFilePrompt(final GeckoSession session, final FilePrompt prompt) {
            return null;
        }

        /** The answer that the page gets: the files picked, or none when dismissed. */
        class PromptResponse {
            public final Uri[] uris;

            PromptResponse(final Uri[] uris) {
                this.uris = uris;
            }
        }

        class FilePrompt {
            public interface Type {
                int SINGLE = 1;
                int MULTIPLE = 2;
            }

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(final int type, final String[] mimeTypes) {
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(final Context context, final Uri[] uris) {
                return new PromptResponse(uris);
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }
    }
}
