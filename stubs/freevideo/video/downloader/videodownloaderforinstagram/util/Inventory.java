// Part of the legacy in-app billing stand-ins (billing is not rebuilt): the owned subscriptions with
// their details; the stand-in's inventory is always empty.
package freevideo.video.downloader.videodownloaderforinstagram.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails2> skuDetails = new HashMap<>();
    private final Map<String, Purchase2> purchases = new HashMap<>();

    public SkuDetails2 getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase2 getPurchase(String sku) {
        return purchases.get(sku);
    }
}
