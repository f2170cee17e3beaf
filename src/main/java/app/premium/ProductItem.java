/*
 * One subscription row. Values set through the setters take priority, and otherwise the product
 * id, price and title fall back to the same-named fields of the parsed JSON in details. The JSON
 * constructor and setJson both keep the raw string and parse it, throwing JSONException on
 * malformed input. The raw string is what the row click rebuilds into store details.
 */
package app.premium;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem {
    public String productId;
    public String title;
    public String price;
    public String description;

    public JSONObject details;
    public String json;

    private boolean purchased;

    public String getDescription() {
        return description;
    }

    public String getJson() {
        return json;
    }

    /**
     * An explicit price wins; otherwise the "price" field of details is used, and the result is
     * null when neither exists.
     */
    public String getPrice() {
        if (price != null) {
            return price;
        } else {
            if (details != null) {
                return details.optString("price");
            } else {
                return null;
            }
        }
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getProductId() {
        if (productId != null) {
            return productId;
        } else {
            if (details != null) {
                return details.optString("productId");
            } else {
                return null;
            }
        }
    }

    public String getTitle() {
        // A null title falls back to the "title" field of details.
        return title != null ? title : details.optString("title");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Parses right away, so malformed JSON throws here rather than on a later read.
     */
    public void setJson(String json) throws JSONException {
        this.json = json;
        details = new JSONObject(this.json);
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ProductItem(String json) throws JSONException {
        this.json = json;
        details = new JSONObject(this.json);
    }

    /**
     * Starts out purchased; a caller that wants a buyable item must call setPurchased(false).
     */
    public ProductItem() {
        setPurchased(true);
    }
}
