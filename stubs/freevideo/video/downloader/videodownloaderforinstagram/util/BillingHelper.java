// Stand-in for the legacy in-app billing helper (billing is not rebuilt): setup succeeds, the
// inventory holds no owned subscription, and every purchase ends in the billing-unavailable error.
// Callbacks arrive on the main thread.
package freevideo.video.downloader.videodownloaderforinstagram.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ads.BillingResult;

public class BillingHelper {

    public interface SetupListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Purchase2 purchase);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed"), new Inventory());
            }
        });
    }

    /**
     * The activity, sku, request code and payload are ignored, and no purchase screen opens; the
     * listener gets a null purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener, String payload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing unavailable"), null);
            }
        });
    }

    /**
     * This always returns false, so no activity result is ever consumed here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
