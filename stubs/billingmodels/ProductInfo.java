// Part of the billing stand-ins (billing is not rebuilt): one listed product.
package billingmodels;

import com.android.billingclient.api.SkuDetails;

public class ProductInfo {
    private final SkuDetails skuDetails;

    public ProductInfo(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public String getProductId() {
        return skuDetails.getSku();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
