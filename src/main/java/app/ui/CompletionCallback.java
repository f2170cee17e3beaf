package app.ui;

/**
 * Told when a screen or panel has finished and wants to be closed.
 */
public interface CompletionCallback {
    void onComplete();
}
