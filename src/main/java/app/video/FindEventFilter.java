/*
 * Request filter that claims a URL containing the marker okiamfindevent, but only while the stored
 * request's web view is still held by BrowserLayout. It then hands the URL to the incoming request
 * as a script to run.
 */
package app.video;

import app.apk.list.BrowserLayout;

import app.browser.BrowserWebView;

import app.download.VideoSniffer;

public class FindEventFilter implements VideoSniffer.RequestFilter {
    SniffRequest target;

    public FindEventFilter(SniffRequest sniffRequest) {
        this.target = sniffRequest;
    }

    @Override
    public boolean accept(SniffRequest sniffRequest, String url) throws Exception {
        int i = url.indexOf("okiamfindevent");
        // The stored target must be a BrowserWebView or this cast throws; the lookup runs even
        // when the marker is absent.
        boolean inBrowser = BrowserLayout.instance.containsWebView((BrowserWebView) this.target);
        if (i == -1 || !inBrowser) {
            return  false;
        }

        sniffRequest.runInjectedScript(url);
        return true;
    }
}
