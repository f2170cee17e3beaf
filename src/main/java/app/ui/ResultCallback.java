package app.ui;

/**
 * Receives one value: a chosen path, or the progress of a copy.
 */
public interface ResultCallback<T> {
    void onResult(T value);
}
