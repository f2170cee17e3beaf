package app.video;

/**
 * A page that a sniffer filter can ask to run the app's injected script, which reports the page's
 * videos back through the page's bridge.
 */
public interface SniffRequest {
    void runInjectedScript(String js);
}
