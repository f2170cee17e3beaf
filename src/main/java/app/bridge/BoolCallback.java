/*
 * Callback interface that takes a boolean result and returns a boolean.
 */
package app.bridge;

public interface BoolCallback {
	public boolean onResult(boolean result);
}
