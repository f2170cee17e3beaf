// Part of the billing stand-ins (billing is not rebuilt): an owned purchase; the stand-ins report none.
package billingmodels;

public class PurchaseInfo {
    private final ProductInfo productInfo;

    public PurchaseInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public String getProductId() {
        return productInfo.getProductId();
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
