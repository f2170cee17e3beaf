/*
 * Runnable posted 500 ms after progress reaches 100 that hides the layout's progress bar.
 */
package app.apk.list;

import android.view.View;

class HideProgressAfterLoad implements Runnable {

    final WebViewCallbacks callbacks;

    HideProgressAfterLoad(WebViewCallbacks callbacks1) {

        callbacks = callbacks1;
    }

    @Override
    public void run() {
        callbacks.browserLayout.progressBar.setVisibility(View.GONE);
    }

}
