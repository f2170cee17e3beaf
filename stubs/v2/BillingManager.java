// Stand-in for the Play Billing manager wrapper (billing is not rebuilt): setup succeeds, product
// details come from billing/catalogue.json, no purchase is owned, and launching a purchase ends in
// the billing-unavailable error. Callbacks arrive on the main thread.
package v2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import billing.Catalogue;

public class BillingManager {

    public interface BillingListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onError(String message);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingListener listener;

    public BillingManager(Activity activity, final BillingListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * This is a fixed OK, even before setup has run or after destroy, because this stub holds no
     * client connection.
     */
    public int getResponseCode() {
        return BillingClient.BillingResponseCode.OK;
    }

    public void querySkuDetailsAsync(String skuType, final List<String> skus, final SkuDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
                responseListener.onSkuDetailsResponse(ok, Catalogue.find(skus));
            }
        });
    }

    public void queryPurchases() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new ArrayList<Purchase>());
            }
        });
    }

    public void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError("Billing unavailable");
            }
        });
    }

    public void resume() {
    }

    /**
     * Nothing is closed here, so callbacks already posted to the handler still run after destroy.
     */
    public void destroy() {
    }
}
