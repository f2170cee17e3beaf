/*
 * Shows the billing products from the shared static BillingViewModel in a RecyclerView, under a
 * collapsing toolbar whose title appears only once the header is scrolled half away. setupViews
 * builds the progress dialog, shows it with a 10 second timeout, then observes the view model's
 * products event; the first update hides the dialog and refreshes the adapter. The dialog closes
 * either by hideProgress, which drops the pending timeout action, or by hideDialogTask when the
 * timeout fires, which runs it. Tapping an unpurchased item rebuilds its SkuDetails from stored
 * JSON and asks the view model to start a purchase.
 */
package app.premium;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import billing.BillingConnector;
import billing.BillingEventListener;
import billingmodels.BillingResponse;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;


public class BillingActivity extends AppCompatActivity implements BillingEventListener {
	//region =================== Private Fields ======================

	private List<ProductItem> products = new ArrayList<>();
	private ProductAdapter adapter;
	private RecyclerView recyclerView;

	private ProgressDialog progressDialog;
	/**
	 * Bound to the main looper so the timeout task touches the dialog on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Action to run only when the timeout fires; hideProgress clears it so a normal data arrival
	 * skips it.
	 */
	private Runnable pendingAction = null;
	/**
	 * Timeout path: removes any other queued copy of itself, dismisses the dialog, then runs
	 * pendingAction if one is still set.
	 */
	private Runnable hideDialogTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(hideDialogTask);
			progressDialog.dismiss();
			// Call the action if available
			if (pendingAction != null)
				pendingAction.run();
		}
	};

	// Creates the loading dialog; it is shown by showProgressWithTimeout
	private void showProgressDialog(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("loading...");
		// Not cancelable, so only hideProgress or the timeout task can close it.
		progressDialog.setCancelable(false);     // can't cancel
	}

	//endregion

	//region =================== Public Fields ======================

	public interface ItemListener {

	}

	/**
	 * Static and read without a null check a few steps into setupViews, so it must be assigned
	 * before this activity is created.
	 */
	public static BillingViewModel sharedViewModel;

	//endregion

	//region =================== Private Views ======================

	private LinearLayout contentLayout;
	private CollapsingToolbarLayout collapsingToolbar;

	//endregion

	//region =================== Overriden Methods ===================


	@Override
	public void onPurchasesFetched(List<PurchaseInfo> list) {

	}

	@Override
	public void onPurchasesCompleted(List<PurchaseInfo> list) {

	}

	@Override
	public void onProductsFetched(List<ProductInfo> list) {

	}

	@Override
	public void onPurchaseAcknowledged(PurchaseInfo purchaseInfo) {

	}

	@Override
	public void onPurchaseConsumed(PurchaseInfo purchaseInfo) {

	}

	@Override
	public void onBillingError(BillingConnector billingConnector, BillingResponse billingResponse) {

	}


	//endregion

	//region  =================== Private Classes ======================

	private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

		/**
		 * Holds the very list passed in, not a copy, so edits to that list show after
		 * notifyDataSetChanged.
		 */
		private List<ProductItem> items;

		ProductAdapter(List<ProductItem> items) {
			this.items = items;
		}

		@Override
		public void onBindViewHolder(ProductViewHolder holder, int position) {
			holder.bind(items.get(position));
		}

		@Override
		public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(BillingActivity.this);
			return new ProductViewHolder(inflater, parent);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		void setListener(ItemListener listener) {
		}
	}

	private class ProductViewHolder extends RecyclerView.ViewHolder {
		private ProductItem product;
		private TextView titleText;
		private TextView priceText;
		private TextView descriptionText;

		ProductViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.mrec_product, parent, false));

			this.titleText = itemView.findViewById(R.id.title_text);
			this.priceText = itemView.findViewById(R.id.price_text);
			this.descriptionText = itemView.findViewById(R.id.description_text);

			this.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ignores taps before bind, on already purchased items and on items with no
					// stored JSON.
					if (product != null && !product.isPurchased() && product.getJson() != null)
						try {
							// A JSONException from malformed JSON is printed and the tap does
							// nothing.
							SkuDetails skuDetails = new SkuDetails(product.getJson());
							sharedViewModel.purchase(BillingActivity.this, skuDetails.getSku());
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
			});
		}

		/**
		 * Keeps the item so the click listener can read its purchase state and JSON.
		 */
		public void bind(ProductItem prod) {
			this.product = prod;
			this.titleText.setText(prod.getTitle());
			this.priceText.setText(this.product.getPrice());
			this.descriptionText.setText(this.product.getDescription());
		}
	}

	//endregion

	//region =================== Protected Methods ===================


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	//endregion

	//region =================== Private Methods ======================

	private void setupViews() {
		setContentView(R.layout.activity_billing);

		// The dialog must exist here, because showProgressWithTimeout below calls show on it.
		showProgressDialog(this);
		//setSupportActionBar toolbar
		AppBarLayout appBar = findViewById(R.id.appbar);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);

		contentLayout = findViewById(R.id.content_layout);
		CoordinatorLayout wholeLayout = findViewById(R.id.ll_whole);
		collapsingToolbar = findViewById(R.id.collapsing_toolbar);
		LinearLayout button_continuse = findViewById(R.id.btn_continue);

		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// verticalOffset is 0 fully expanded and grows negative as it collapses; with a
				// 400 px content layout the title shows from offset -200 downward.
				if (verticalOffset <= -(contentLayout.getHeight() / 2))
					collapsingToolbar.setTitle(getString(R.string.premium_detail_header));
				else
					collapsingToolbar.setTitle(" ");
			}
		});

		// Empty action, so if no products arrive within 10 seconds the timeout only dismisses the
		// dialog.
		showProgressWithTimeout(new Runnable() {
			@Override
			public void run() {

			}
		}, 10000);

		// setup products recycler view
		recyclerView = findViewById(R.id.products);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setBackgroundColor(Color.rgb(255, 255, 255));

		// bind view model
		if (sharedViewModel != null)
			sharedViewModel.products.observe(this,
				new Observer<List<ProductItem>>() {
					@Override
					public void onChanged(List<ProductItem> t) {
						if (t != null) {
							// Copies first because products may be the same object as t (after the
							// swap below, or when the view model republishes its own list);
							// clearing it first would empty t too.
							List<ProductItem> list = new ArrayList<>();
							list.addAll(t);

							products.clear();
							products.addAll(list);
						}
						// Runs even when t is null, so any update ends the loading state.
						hideProgress();
						adapter.notifyDataSetChanged();
					}
				});

		// Reuses the view model's current list object when present, so the adapter starts with
		// already fetched products.
		List<ProductItem> prods = (List<ProductItem>) sharedViewModel.products.getValue();
		if (prods != null)
			this.products = prods;

		adapter = new ProductAdapter(products);
		adapter.setListener(new ItemListener() {
		});

		recyclerView.setAdapter(adapter);
	}

	private void onNavigationClick(View view) {
		BillingActivity.this.onBackPressed();
	}

	/**
	 * Cancels the timeout and its action, then dismisses; safe to call after the timeout already
	 * fired because dismiss and removeCallbacks then have nothing to undo.
	 */
	public void hideProgress() {
		// stop timeout action
		pendingAction = null;

		// hide progress dialog
		handler.removeCallbacks(hideDialogTask);
		progressDialog.dismiss();
	}

	/**
	 * Replaces any earlier pending action, queues hideDialogTask after the delay and shows the
	 * dialog created in showProgressDialog.
	 */
	public void showProgressWithTimeout(final Runnable action, long timeoutInMilliseconds) {
		this.pendingAction = action;
		handler.postDelayed(hideDialogTask, timeoutInMilliseconds);
		progressDialog.show();
	}
	//endregion
}
