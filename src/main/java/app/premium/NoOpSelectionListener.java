/*
 * Single shared instance of the empty SelectionListener, passed to ProductAdapter.setListener.
 */
package app.premium;

public final class NoOpSelectionListener implements PremiumActivity.SelectionListener {
    public static final NoOpSelectionListener INSTANCE = new NoOpSelectionListener();

    private NoOpSelectionListener() {

    }


}
