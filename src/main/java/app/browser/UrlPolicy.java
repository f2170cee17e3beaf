/*
 * Declares a store of PROCEED or CANCEL decisions keyed by URL.
 */
package app.browser;

public interface UrlPolicy {

    public enum UrlDecision {
        PROCEED,
        CANCEL
    }

    void setDecision(String url, UrlDecision decision);


    UrlDecision getDecision(String url);
}
