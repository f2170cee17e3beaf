/*
 * Hides the full-screen view when run: if the layout holds a custom-view callback, it calls
 * onCustomViewHidden and clears it, and otherwise does nothing.
 */
package app.apk.list;

import app.ui.Callback;
import app.ui.ScreenUtils;

class CustomViewHideCallback implements Callback {
    final WebViewCallbacks callbacks;
    CustomViewHideCallback(WebViewCallbacks callbacks1)
    {
        callbacks =callbacks1;
    }

    @Override
    public void call() {
        if (callbacks.browserLayout.customViewCallback != null) {
            ScreenUtils.logInfo("Sam on_hide_customview 4" );
            callbacks.browserLayout.customViewCallback.onCustomViewHidden();
            callbacks.browserLayout.customViewCallback = null;
        }
    }
}
