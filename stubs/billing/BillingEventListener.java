// Part of the billing stand-ins (billing is not rebuilt): what BillingConnector reports.
package billing;

import java.util.List;

import billingmodels.BillingResponse;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;

public interface BillingEventListener {
    void onProductsFetched(List<ProductInfo> products);

    void onPurchasesFetched(List<PurchaseInfo> purchases);

    void onPurchasesCompleted(List<PurchaseInfo> purchases);

    void onPurchaseAcknowledged(PurchaseInfo purchase);

    void onPurchaseConsumed(PurchaseInfo purchase);

    void onBillingError(BillingConnector connector, BillingResponse response);
}
