/*
 * Subscription purchase screen that lists three subscription products and lets the user buy one
 * through BillingManager. onCreate builds the spinner dialog and the UI, seeds three placeholder
 * items and attaches them to the adapter, then creates BillingManager. Its setup callback, and
 * every later onResume, calls querySkuDetails, which fills store prices, titles and JSON into the
 * items. onPurchasesUpdated marks bought items and raises the purchased flag. Tapping a row
 * launches the billing flow from the stored JSON, and leaving through the toolbar returns
 * RESULT_OK only if something was bought.
 */
package app.premium;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import v2.BillingManager;

public class PremiumActivity extends AppCompatActivity {

    /**
     * Set to true only when a purchase update marks a listed product as PURCHASED, and never
     * reset; finishWithResult turns it into RESULT_OK, otherwise RESULT_CANCELED.
     */
    private boolean purchased = false;

    public interface SelectionListener {
    }

    /**
     * The three subscription ids; onCreate seeds placeholders with the same literal ids, and
     * querySkuDetails accepts only these when building items from scratch, so the two must stay in
     * step.
     */
    private static final String[] SUBS_SKUS = {"test_week", "test_month", "test_three_month"};

    /**
     * The same list instance the adapter displays, passed by reference in onCreate; every change
     * must be followed by adapter.notifyDataSetChanged, and its order is display order.
     */
    private final List<ProductItem> products = new ArrayList<>();
    /**
     * Created first in onCreate; showWithTimeout and the billing callbacks all dereference it
     * without a null check.
     */
    private ProgressDialog progressDialog;
    private RecyclerView productList;
    private ProductAdapter adapter;
    private LinearLayout contentLayout;
    private CollapsingToolbarLayout collapsingToolbar;

    private BillingManager billingManager;

    /**
     * Bound to the main looper, so the timeout touches the dialog and shows its Toast on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Overwritten by each showWithTimeout call, so only the most recent action runs when the
     * timeout fires.
     */
    private Runnable pendingAction = null;
    // Runs when the loading timeout elapses: hides the dialog and runs the pending action
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeated showWithTimeout calls each post this runnable again; removing the remaining
            // posts here means the first one to fire is the only one that runs.
            handler.removeCallbacks(timeoutRunnable);
            progressDialog.dismiss();
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    };

    /**
     * Requests details for the given ids and merges the answer into products. With an empty list
     * it builds one item per returned detail whose id is in SUBS_SKUS; otherwise it updates the
     * matching unpurchased items in place. The message view is hidden first so that an earlier
     * error is not shown during the load.
     */
    private void querySkuDetails(String skuType, List<String> skuList) {
        findViewById(R.id.message).setVisibility(View.GONE);

        billingManager.querySkuDetailsAsync(skuType, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Reopens the dialog, with the usual 10-second failure toast, only when it is not
                // already showing, so that an open dialog does not get a second timeout.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    showWithTimeout(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PremiumActivity.this, "Request Failed!!!!!", Toast.LENGTH_LONG).show();
                        }
                    }, 10 * 1000);
                }
                try {
                    // A non-OK code, a null list or an empty list skips every update; the finally
                    // block still closes the dialog.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                        // Builds items straight from the raw JSON. ProductItem(String) parses it
                        // and may throw JSONException, which the catch below handles.
                        if (products.size() == 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();

                                // Ids outside SUBS_SKUS are dropped; a returned "other_sku" adds
                                // no item.
                                if (SUBS_SKUS[0].equals(sku) || SUBS_SKUS[1].equals(sku) || SUBS_SKUS[2].equals(sku)) {
                                    ProductItem productItem = new ProductItem(skuDetails.getOriginalJson());
                                    products.add(productItem);
                                }
                            }
                        } else {
                            if (skuDetailsList.size() != 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();

                                    // Each returned detail is compared with every item. Purchased
                                    // items are skipped so that the purchased label set by
                                    // onPurchasesUpdated is not replaced by the store price.
                                    for (ProductItem productItem : products) {
                                        String productId = productItem.getProductId();
                                        if (!productItem.isPurchased() && sku.equals(productId)) {
                                            productItem.setPrice(skuDetails.getPrice());

                                            String title = skuDetails.getTitle();
                                            // Keeps only the text before the first "(": "Weekly
                                            // (Some App)" becomes "Weekly ", and the trailing
                                            // space stays because nothing trims it.
                                            if (title.contains("(")) {
                                                title = title.substring(0, title.indexOf("("));
                                            }
                                            productItem.setTitle(title);
                                            productItem.setDescription(skuDetails.getDescription());
                                            // Stores the raw JSON that the row click later
                                            // rebuilds into SkuDetails. A seeded item has no json
                                            // until this runs, and clicking it does nothing. The
                                            // parse can throw JSONException, which is handled by
                                            // the catch.
                                            productItem.setJson(skuDetails.getOriginalJson());
                                        }
                                    }
                                }

                                findViewById(R.id.message).setVisibility(View.GONE);
                            }
                        }

                        // Runs after either branch, so the adapter redraws both newly built items
                        // and items updated in place.
                        adapter.notifyDataSetChanged();

                        Activity activity = PremiumActivity.this;
                        if (activity != null) {
                            // Queues another dismiss 3000 ms later on the window's decor view, in
                            // addition to the immediate one in the finally block.
                            activity.getWindow().getDecorView().postDelayed(
                                () -> dismissDialog(),
                                3000);
                        }

                    }
                } catch (JSONException ex) {
                    progressDialog.dismiss();
                } finally {
                    // finally runs after the try or the catch, so the dialog is closed on every
                    // path, including non-OK responses.
                    progressDialog.dismiss();
                }
            }

            private void dismissDialog() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The dialog is not cancelable, so Back cannot close it; only dismiss calls and the timeout
     * do.
     */
    private void createProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//style
        progressDialog.setMessage("loading...");//message
        progressDialog.setCancelable(false);
    }

    /**
     * Reports the purchase outcome through the result code. The "respond" extra is the same in
     * both cases, onBackPressed then runs the normal back handling, and the view argument is not
     * read.
     */
    private void finishWithResult(View view) {
        Intent intent = new Intent();
        intent.putExtra("respond", "2000");
        if (purchased) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        onBackPressed();
    }

    /**
     * Stores the action and posts the shared timeoutRunnable again, without cancelling earlier
     * posts. For example, calls at 0 s and at 2 s, each with 10000 ms, fire at 10 s and run the
     * second action, and that run removes the post due at 12 s. progressDialog must already exist.
     */
    public void showWithTimeout(Runnable action, long timeOutInMilliseconds) {
        pendingAction = action;

        handler.postDelayed(timeoutRunnable, timeOutInMilliseconds);

        progressDialog.show();
    }

    /**
     * Order matters: the dialog exists before showWithTimeout, and the products are seeded and the
     * adapter attached before BillingManager is built, so billing callbacks find three items to
     * update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createProgressDialog(this);

        setContentView(R.layout.premiumActivity);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finishWithResult(view));

        contentLayout = findViewById(R.id.contentLayout);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        LinearLayout linearLayout = findViewById(R.id.linearLayout);

        // verticalOffset is 0 when the bar is fully expanded and goes negative as it collapses;
        // with a 400 px content layout the title appears at an offset of -200 or below.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Show the title once the header is collapsed past half its height
                if (verticalOffset <= -contentLayout.getHeight()/2) {
                    collapsingToolbar.setTitle(getString(R.string.premiumTitle));
                } else {
                    collapsingToolbar.setTitle(" ");
                }
            }
        });

        // Shows the loading dialog at once with a 10-second timeout that ends in a failure toast.
        showWithTimeout(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PremiumActivity.this, "Request Failed!!!!!", Toast.LENGTH_LONG).show();
            }
        }, 10 * 1000);

        productList = findViewById(R.id.productList);
        productList.setLayoutManager(new LinearLayoutManager(this));
        int white = Color.rgb(255, 255, 255);

        productList.setBackgroundColor(white);

        // The no-argument ProductItem constructor marks an item purchased, so each placeholder is
        // set back to false. Otherwise querySkuDetails would skip it and its clicks would be
        // ignored.
        ProductItem productItem = new ProductItem();
        productItem.setProductId("test_week");
        productItem.setTitle(getString(R.string.weekTitle));
        productItem.setDescription(getString(R.string.weekDescription));
        // Shown until querySkuDetails replaces it with the store price.
        productItem.setPrice(getString(R.string.pricePlaceholder));
        productItem.setPurchased(false);
        products.add(productItem);

        productItem = new ProductItem();
        productItem.setProductId("test_month");
        productItem.setTitle(getString(R.string.monthTitle));
        productItem.setDescription(getString(R.string.monthDescription));
        productItem.setPrice(getString(R.string.pricePlaceholder));
        productItem.setPurchased(false);
        products.add(productItem);

        productItem = new ProductItem();
        productItem.setProductId("test_three_month");
        productItem.setTitle(getString(R.string.threeMonthTitle));
        productItem.setDescription(getString(R.string.threeMonthDescription));
        productItem.setPrice(getString(R.string.pricePlaceholder));
        productItem.setPurchased(false);

        products.add(productItem);

        adapter = new ProductAdapter(products);
        // setListener keeps nothing, so this call has no effect on the adapter.
        adapter.setListener(NoOpSelectionListener.INSTANCE);
        productList.setAdapter(adapter);

        // Created last; its callbacks read and change the seeded products list and refresh the
        // adapter already attached to the RecyclerView.
        billingManager = new BillingManager(
                PremiumActivity.this,
                new BillingManager.BillingListener() {

                    @Override
                    public void onBillingClientSetupFinished() {
                        List<String> skuList = new ArrayList<>();

                        skuList.add(SUBS_SKUS[0]);
                        skuList.add(SUBS_SKUS[1]);
                        skuList.add(SUBS_SKUS[2]);

                        querySkuDetails(BillingClient.SkuType.SUBS, skuList);
                    }

                    @Override
                    public void onPurchasesUpdated(List<Purchase> purchases) {
                        // With an empty list, items are built from the purchase JSON, and a parse
                        // failure ends the loop without notice. With a seeded list, an empty
                        // update reveals the message view.
                        if (products.size() == 0) {
                            try {
                                for (Purchase purchase : purchases) {
                                    ProductItem productItem = new ProductItem(purchase.getOriginalJson());
                                    products.add(productItem);
                                }
                            } catch (JSONException ex) {
                            }
                        } else {
                            if (purchases.size() == 0) {
                                findViewById(R.id.message).setVisibility(View.VISIBLE);
                            } else {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        // Only the first id of a purchase is matched, so a
                                        // purchase that covers several ids marks only one item.
                                        String sku = purchase.getSkus().get(0);

                                        for (ProductItem pItem : products) {
                                            if (sku.equals(pItem.getProductId())) {
                                                // The label replaces the price, and querySkuDetails
                                                // skips purchased items, so the label persists
                                                // across later detail queries.
                                                pItem.setPrice(getString(R.string.purchasedLabel));
                                                pItem.setPurchased(true);
                                                purchased = true;

                                                // Stops at the first item with this id; duplicate
                                                // ids in the list would leave the later ones
                                                // unmarked.
                                                break;
                                            }
                                        }
                                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                        // pending purchases are not handled here
                                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                        // purchases in an unspecified state are not handled here
                                    }
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // Closes the dialog after every purchase update, whether or not anything
                        // matched.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String message) {
                        // Only reveals the message view; the dialog is left to the timeout or to a
                        // later callback.
                        findViewById(R.id.message).setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates no menu items; returning true still lets the menu be displayed.
        return true;
    }

    /**
     * Keeps the bound item so that the click handler always acts on the row's current product
     * after recycling.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionView;

        private TextView priceView;
        private ProductItem product;

        ProductViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.productItem, parent, false));
            titleView = itemView.findViewById(R.id.title);
            priceView = itemView.findViewById(R.id.price);
            descriptionView = itemView.findViewById(R.id.description);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores rows with no item, already purchased items and items without JSON,
                    // which are placeholders whose details have not arrived. The cast to Activity
                    // holds because onCreateViewHolder inflates with this activity.
                    if (product != null && !product.isPurchased() && product.getJson() != null) {
                        try {
                            SkuDetails skuDetails = new SkuDetails(product.getJson());
                            billingManager.launchBillingFlow((Activity) (v.getContext()), skuDetails);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }

        public void bind(ProductItem product) {
            // Replaced on every bind, because RecyclerView reuses holders for other positions.
            this.product = product;
            titleView.setText(product.getTitle());
            priceView.setText(this.product.getPrice());
            descriptionView.setText(product.getDescription());
        }
    }
    /**
     * Reads the live products list directly, so its size and contents follow every change made by
     * the billing callbacks.
     */
    private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {
        private List<ProductItem> items;

        ProductAdapter(List<ProductItem> items) {
            this.items = items;
        }

        /**
         * The argument is not stored or used.
         */
        void setListener(SelectionListener listener) {
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(PremiumActivity.this);
            return new ProductViewHolder(layoutInflater, parent);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Each time the screen returns, it queries details and then purchases, but only once
     * billingManager reports response code OK.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (billingManager != null && billingManager.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Avoids a second dialog and timeout while one is already showing.
            if (progressDialog != null && !progressDialog.isShowing()) {
                showWithTimeout(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PremiumActivity.this, "Request Failed!!!!!", Toast.LENGTH_LONG).show();
                    }
                }, 10 * 1000);
            }

            List<String> skuList = new ArrayList<>();

            skuList.add(SUBS_SKUS[0]);
            skuList.add(SUBS_SKUS[1]);
            skuList.add(SUBS_SKUS[2]);

            querySkuDetails(BillingClient.SkuType.SUBS, skuList);

            billingManager.queryPurchases();
        }
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
