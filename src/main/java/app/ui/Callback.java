package app.ui;

/**
 * A no-argument callback: a click, a dismissal, or the end of some work.
 */
public interface Callback {
    void call();
}
