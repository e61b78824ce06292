/*
 * Stand-in for GeckoView's WebExtensionController: the Gecko browser engine is not served
 * here and is not rebuilt. Only the delegate type that the app implements.
 */
package org.mozilla.geckoview;

public class WebExtensionController {
    public interface PromptDelegate {
    }
}
