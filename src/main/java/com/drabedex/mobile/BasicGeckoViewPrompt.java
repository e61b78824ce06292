/*
 * Lets a web page's file input use the system file picker. onFilePrompt starts the picker and
 * returns a GeckoResult that is still pending. onFileCallbackResult then completes that same
 * result with the picked URIs, or with a dismissal. The prompt and its result are held in fields
 * between the two calls, so a second prompt before the first answer replaces both. The activity's
 * isFilePrompt flag is set when the picker opens and cleared when its result comes back.
 */
package com.drabedex.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * Prompt delegate of the Gecko session: a page's file input opens the system file picker,
 * and the picked file(s) answer the page.
 */
public class BasicGeckoViewPrompt implements GeckoSession.PromptDelegate {

    private final MainActivity mActivity;

    /**
     * The picker is started with this request code, so its result can be told apart from other
     * activity results.
     */
    public int filePickerRequestCode = 1;

    private FilePrompt mFilePrompt;

    private GeckoResult<PromptResponse> mFileResponse;

    public BasicGeckoViewPrompt(final MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public GeckoResult<PromptResponse> onFilePrompt(final GeckoSession session, final FilePrompt prompt) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_MIME_TYPES narrows the choice only when the base type is this broad wildcard.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, prompt.mimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prompt.type == FilePrompt.Type.MULTIPLE);

        mFilePrompt = prompt;
        mFileResponse = new GeckoResult<>();
        // the picker pauses the activity: the app must stay open meanwhile
        mActivity.isFilePrompt = true;
        mActivity.startActivityForResult(intent, filePickerRequestCode);
        return mFileResponse;
    }

    /**
     * Must follow onFilePrompt, because it completes the result that call created and reads the
     * prompt that call stored.
     */
    public void onFileCallbackResult(final int resultCode, final Intent data) {
        mActivity.isFilePrompt = false;
        // A cancelled picker, or one that returns no intent, dismisses the prompt, so the page
        // gets no file but is not left waiting.
        if (resultCode != Activity.RESULT_OK || data == null) {
            mFileResponse.complete(mFilePrompt.dismiss());
            return;
        }
        // A multiple pick comes back as ClipData, for example three items giving a three-URI
        // array; a single pick may carry only getData.
        ClipData clip = data.getClipData();
        Uri[] uris;
        if (clip == null) {
            uris = new Uri[]{data.getData()};
        } else {
            uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
        }
        mFileResponse.complete(mFilePrompt.confirm(mActivity, uris));
    }
}
