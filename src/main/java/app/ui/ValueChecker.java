/*
 * Declares a generic value check that receives a tips string, plus an indexed failure callback.
 */
package app.ui;

public interface ValueChecker<T> {
	boolean accept(T value,String tips);
	void onFailed(int index,String tips);
}
