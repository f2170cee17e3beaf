/*
 * Single shared BillingActivity.ItemListener that adds no behavior of its own.
 */
package app.premium;

public final class NoOpBillingListener implements BillingActivity.ItemListener {
    public static final NoOpBillingListener INSTANCE = new NoOpBillingListener();

    private NoOpBillingListener() {

    }
}
