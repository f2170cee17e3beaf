/*
 * Keeps one process-wide map from exact URL strings to PROCEED or CANCEL. Decisions are stored and
 * looked up only for strings in which Uri.parse finds a host.
 */
package app.browser;

import android.net.Uri;

import java.util.HashMap;

public class DefaultUrlPolicy implements UrlPolicy {
    private static DefaultUrlPolicy instance;
    private HashMap<String, UrlDecision> decisions = new HashMap<String, UrlDecision>();

    public static synchronized UrlPolicy getInstance() {
        if(instance == null) {
            instance = new DefaultUrlPolicy();
        }
        return instance;
    }

    @Override
    public void setDecision(String url, UrlDecision decision) {
        if (null != url) {
            final Uri uri = Uri.parse(url);
            if (uri != null && uri.getHost() != null) {
                decisions.put(url, decision);
            }
        }
    }

    @Override
    public UrlDecision getDecision(String url) {
        if (null != url) {
            final Uri uri = Uri.parse(url);
            if (uri != null && uri.getHost() != null) {
                // For a URL with a host that was never given a decision, HashMap.get returns null,
                // not CANCEL.
                return decisions.get(url);
            }
        }
        // A null URL or one without a host is always refused.
        return UrlDecision.CANCEL;
    }
}
