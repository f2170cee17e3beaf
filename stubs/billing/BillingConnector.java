// Stand-in for the in-app billing wrapper (billing is not rebuilt): it lists the products asked for
// from billing/catalogue.json, reports no owned purchase, and ends every purchase attempt in the
// billing-unavailable error. Callbacks arrive on the main thread, after the caller set its listener.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import billingmodels.BillingResponse;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;
import billingtypes.ErrorType;

public class BillingConnector {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> productIds = new ArrayList<>();
    private BillingEventListener listener;

    public BillingConnector(Context context, String base64Key) {
    }

    public BillingConnector setProductIds(List<String> productIds) {
        this.productIds = productIds;
        return this;
    }

    public BillingConnector enableAutoAcknowledge() {
        return this;
    }

    public BillingConnector enableAutoConsume() {
        return this;
    }

    public BillingConnector enableLogging() {
        return this;
    }

    public BillingConnector connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                List<ProductInfo> products = new ArrayList<>();
                for (SkuDetails details : Catalogue.find(productIds)) {
                    products.add(new ProductInfo(details));
                }
                listener.onProductsFetched(products);
                listener.onPurchasesFetched(new ArrayList<PurchaseInfo>());
            }
        });
        return this;
    }

    public void setListener(BillingEventListener listener) {
        this.listener = listener;
    }

    public void purchase(Activity activity, String productId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBillingError(BillingConnector.this, new BillingResponse(ErrorType.BILLING_ERROR, "Billing unavailable"));
                }
            }
        });
    }
}
