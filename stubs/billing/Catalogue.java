// Part of the billing stand-ins: the one catalogue (billing/catalogue.json) from which every billing
// stand-in takes the details of the products its caller asks for.
package billing;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Catalogue {
    /** The details of each listed id that the catalogue holds, in the order asked for. */
    public static List<SkuDetails> find(List<String> productIds) {
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = Catalogue.class.getResourceAsStream("/billing/catalogue.json")) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (String id : productIds) {
                for (int i = 0; i < all.length(); i++) {
                    if (id.equals(all.getJSONObject(i).getString("productId"))) {
                        found.add(new SkuDetails(all.getJSONObject(i).toString()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("billing catalogue unreadable", e);
        }
        return found;
    }
}
