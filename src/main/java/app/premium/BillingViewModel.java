/*
 * Android view model that fetches three subscription products and their purchase state, and
 * publishes them as ProductItem lists for the billing screen. Each time the network receiver sees
 * connectivity, queryProducts builds a new BillingConnector with auto-acknowledge and auto-consume
 * and attaches a listener. onProductsFetched publishes a fresh, all-unpurchased list;
 * onPurchasesFetched and onPurchasesCompleted then mark matching items in that same list purchased
 * and republish it. Lifecycle callbacks register the receiver on ON_CREATE and unregister it on
 * ON_DESTROY.
 */
package app.premium;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import billing.BillingConnector;
import billing.BillingEventListener;
import billingmodels.BillingResponse;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;
import billingtypes.ErrorType;
import connectivity.NetworkUtils;
import v2.BillingManager;
import v2.BillingManager.BillingListener;

public class BillingViewModel<T, O extends Application> extends AndroidViewModel implements LifecycleObserver, BillingListener {

	private BroadcastReceiver networkReceiver;

	/**
	 * Handed with the application to the BillingConnector constructor in queryProducts.
	 */
	public static String signingKey = "YOUR_PLAY_LICENSE_KEY";
	/**
	 * These three ids are the whole product list queried, and purchases are matched to items by
	 * them.
	 */
	public static String weekSkuId = "black_week";
	public static String monthSkuId = "black_month";
	public static String threeMonthSkuId = "black_three_month";

	/**
	 * Static, so once any purchase matches it stays true across view model instances; nothing here
	 * resets it.
	 */
	private static boolean hasPurchase = false;

	//region <Public Fields>

	public Callback callback;

	public static interface Callback {
		void invoke();
	}

	public SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();
	/**
	 * Event the billing screen observes; republished after in-place edits so observers redraw.
	 */
	public SingleLiveEvent<List<ProductItem>> products = new SingleLiveEvent<>();

	//endregion

	@Override
	public void onPurchasesUpdated(List<Purchase> list) {
		int k = list.size();
	}

	//region <Private Fields>
	private BillingManager billingManager;
	private O application;
	private BillingConnector billingClient;
	//endregion

	//region <Activity Lifecycle>

	public BillingViewModel(Application application) {
		super(application);
		this.application = (O) application;

		// Starts a new product query on every connectivity broadcast where the network is
		// available, and does nothing when offline.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean connected = NetworkUtils.isNetworkAvailable(context);
				if (connected) {
					queryProducts();
				}
			}
		};
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void onResume() {
		if (billingManager != null) {
			billingManager.resume();
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	void onDestroy() {
		if (billingManager != null) {
			billingManager.destroy();
		}
		NetworkUtils.unregisterNetworkReceiver(getApplication(), networkReceiver);
	}


	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	void onCreate() {
		NetworkUtils.registerNetworkReceiver(getApplication(), networkReceiver);
	}

	/**
	 * Needs billingClient, which exists only after queryProducts has run at least once.
	 */
	public void purchase(Activity activity, String skuId) {
		billingClient.purchase(activity, skuId);
	}


	//endregion

	//region <Interface Override>

	@Override
	public void onBillingClientSetupFinished() {
		if (this.callback != null)
			callback.invoke();
	}

	@Override
	public void onError(String message) {
		// error message
	}

	//endregion

	//region <Private Methods>

	private void queryProducts() {
		/*
		 * Invokes query for SKU details and purchases
		 */
		List<String> skukList = new ArrayList<>();
		skukList.add(weekSkuId);
		skukList.add(monthSkuId);
		skukList.add(threeMonthSkuId);

		// Each call builds and connects a fresh connector and replaces the previous reference.
		billingClient = new BillingConnector(application, signingKey).setProductIds(skukList).enableAutoAcknowledge().enableAutoConsume().enableLogging().connect();
		billingClient.setListener(new BillingEventListener() {
			@Override
			public void onBillingError(BillingConnector connector, BillingResponse response) {
				ErrorType errorType = response.getErrorType();
				// Every listed error type reaches the same break, so errors are received but
				// change no state here.
				switch (errorType) {
					case CLIENT_NOT_READY:
					case CLIENT_DISCONNECTED:
					case ITEM_NOT_EXIST:
					case ITEM_ALREADY_OWNED:
					case ACKNOWLEDGE_ERROR:
					case CONSUME_ERROR:
					case FETCH_PURCHASED_PRODUCTS_ERROR:
					case BILLING_ERROR:
						break;
				}
			}

			@Override
			public void onPurchasesFetched(List<PurchaseInfo> list) {
				try {
					for (PurchaseInfo purchase : list) {
						String productId = purchase.getProductId();
						SkuDetails skuDetail = purchase.getProductInfo().getSkuDetails();
						// Matches purchases against the list set by onProductsFetched and edits
						// those items in place.
						for (ProductItem product : products.getValue()) {
							// Reads products.getValue(), so the product list from
							// onProductsFetched must be published before purchases are matched.
							if (product.getProductId().equals(productId)) {
								hasPurchase = true;
								product.setPurchased(true);
								product.setPrice(application.getString(R.string.free_trial_purchased));

								String title = skuDetail.getTitle();
								// Cuts the title at the first parenthesis, e.g. "Premium week (X)"
								// becomes "Premium week " with its trailing space kept.
								if (title.contains("(")) {
									title = title.substring(0, title.indexOf("("));
								}

								product.setTitle(title);
								product.setDescription(skuDetail.getDescription());
								product.setJson(skuDetail.getOriginalJson());
							}
						}
					}
					// Same list object, set again only to notify observers of the in-place edits.
					products.setValue(products.getValue());

					if (hasPurchase) {
						errorMessage.clearValue();
					}
				} catch (JSONException e) {
				} finally {
				}
			}

			@Override
			public void onPurchasesCompleted(List<PurchaseInfo> list) {
				// Same matching and relabeling as onPurchasesFetched, applied to purchases that
				// just finished.
				try {
					for (PurchaseInfo purchase : list) {
						String productId = purchase.getProductId();
						SkuDetails skuDetail = purchase.getProductInfo().getSkuDetails();

						for (ProductItem product : products.getValue()) {
							if (product.getProductId().equals(productId)) {
								hasPurchase = true;
								product.setPrice(application.getString(R.string.free_trial_purchased));

								product.setPurchased(true);
								String title = skuDetail.getTitle();
								if (title.contains("(")) {
									title = title.substring(0, title.indexOf("("));
								}

								product.setTitle(title);
								product.setDescription(skuDetail.getDescription());
								product.setJson(skuDetail.getOriginalJson());
							}
						}
					}

					products.setValue(products.getValue());
					if (hasPurchase) {
						errorMessage.clearValue();
					}
				} catch (JSONException e) {
				} finally {
				}
			}

			@Override
			public void onProductsFetched(List<ProductInfo> productInfos) {
				try {
					/*
					 * upon retrieving the skuDetails, update the product prices in the view model products
					 */
					List<ProductItem> list = new ArrayList<>();
					for (ProductInfo detail : productInfos) {
						detail.getProductId();  // return the productId
						SkuDetails skuDetail = detail.getSkuDetails();

						ProductItem item = new ProductItem();
						// The item id comes from the SkuDetails, which later purchase callbacks
						// compare against.
						item.setProductId(skuDetail.getSku()); // get productId from the skuDetails
						item.setPurchased(false);
						item.setPrice(skuDetail.getPrice());

						String title = skuDetail.getTitle();
						if (title.contains("(")) {
							title = title.substring(0, title.indexOf("("));
						}

						item.setTitle(title);
						item.setDescription(skuDetail.getDescription());
						item.setJson(skuDetail.getOriginalJson());

						list.add(item);
					}

					// Replaces any earlier list, dropping purchased marks until the purchase
					// callbacks run again.
					products.setValue(list);
				} catch (JSONException e) {
				} finally {
				}
			}

			@Override
			public void onPurchaseAcknowledged(PurchaseInfo purchaseInfo) {
			}

			@Override
			public void onPurchaseConsumed(PurchaseInfo purchaseInfo) {
			}
		});
	}

	//endregion
}
