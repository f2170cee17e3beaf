/*
 * Declares two callbacks: one for completion and one reporting a status code with a message.
 */
package app.ui;

public interface StatusCallback {
	void onComplete();
	void onStatus(int statusCode, String message);
}
