/*
 * Receives the JSON array string produced by the grabPreloadLinks script and passes each link,
 * with the current page title and the shared referer, to onMediaIntercepted as a sniff task.
 */
package app.apk.list;

import android.text.TextUtils;
import android.webkit.ValueCallback;

class LinkPreloadCallback implements ValueCallback<String> {

    final WebViewCallbacks callbacks;

    LinkPreloadCallback(WebViewCallbacks callbacks1) {
        callbacks = callbacks1;
    }

    @Override
    public void onReceiveValue(String s) {
        if (!TextUtils.isEmpty(s) && s.startsWith("[\"") && s.endsWith("\"]") && s.length() > 2) {
            // remove leading ["   and  trailing "]
            String[] links = s.substring(2, s.length() - 2).split("\",\"");
            for (int i = 0; i < links.length; i++) {
                String item = links[i];

                callbacks.onMediaIntercepted(
                        callbacks.browserLayout.currentWebView.getTitle(),
                        item, callbacks.browserLayout.referer);

            }

        }
    }

}
