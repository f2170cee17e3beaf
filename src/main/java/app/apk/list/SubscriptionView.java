/*
 * Builds a subscription screen: a header row with a back button and title, then a scrollable list
 * of up to five plan rows, week through year, tied to the first five entries of AppConfig.skus.
 * The constructor builds the header and calls setupContent, which shows a tip dialog. Tapping that
 * dialog checks that the billing service resolves, starts setupBilling and shows a loading dialog.
 * Setup then queries the inventory, whose listener adds the plan rows and caches SKU details in
 * AppConfig.skuDetails. Tapping a row stores its index in selectedPlan and calls purchasePlan, and
 * purchaseListener later reads that index to relabel the same row.
 */
package app.apk.list;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ads.BillingResult;

import app.browser.SlideFlipper;

import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ViewFactory;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import freevideo.video.downloader.videodownloaderforinstagram.util.BillingHelper;
import freevideo.video.downloader.videodownloaderforinstagram.util.Inventory;
import freevideo.video.downloader.videodownloaderforinstagram.util.Purchase2;
import freevideo.video.downloader.videodownloaderforinstagram.util.SkuDetails2;

import app.config.AppConfig;

import app.widget.BackButton;

import lion.CLActivity;

public class SubscriptionView extends LinearLayout {
  /**
   * Set from the inventory query: true only when a "premium" purchase exists and verifyPurchase
   * accepts it.
   */
  boolean hasPremium;
  private CLActivity activity;
  private BillingHelper billingHelper;
  private CompletionCallback closeListener;
  private PopupDialog loadingDialog;
  private String logTag = "RemoveAd";
  private TextView monthPlanLabel;
  private LinearLayout plansContainer;
  private PopupDialog tipDialog;
  private TextView threeMonthPlanLabel;
  /**
   * Index of the last tapped plan row, matching its position in AppConfig.skus (0 week, 1 month, 2
   * three months, 3 six months, 4 year); purchaseListener reads it after the purchase flow
   * returns.
   */
  private int selectedPlan = 0;
  private boolean hasInfinite = false;
  private TextView weekPlanLabel;
  private TextView sixMonthPlanLabel;
  private TextView yearPlanLabel;

  /**
   * Receives the purchase flow result; a failure shows a countdown dialog with subed_failure,
   * while an accepted purchase relabels the row chosen in selectedPlan.
   */
  BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
    @Override
    public void onIabPurchaseFinished(BillingResult result, Purchase2 purchase) {
      // A null helper means billing is gone, so the result is ignored.
      if (billingHelper == null) {
        return;
      }

      if (result.isFailure()) {
        PopupDialog.createCountdownDialog(activity, activity.getResources().getString(R.string.subed_failure), 0L, 0L, null).show();
        return;
      }

      if (verifyPurchase(purchase)) {
        // For example, tapping the third row sets selectedPlan to 2, so a successful purchase
        // rewrites threeMonthPlanLabel with the subed suffix.
        updatePlanLabel(selectedPlan);
      } else {
        return;
      }
    }
  };

  /**
   * Runs after billing setup succeeds; it builds the plan rows, then caches SKU details and reads
   * the premium purchase.
   */
  BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

      loadingDialog.dismiss();
      if (billingHelper == null) {
        return;
      }

      // Rows are added before the failure check, so they appear even when the query fails; they
      // are also built before the caching loop below, so their suffix checks see only entries
      // cached by an earlier query.
      addPlanOptions();

      if (result.isFailure()) {
        // Response code 6 additionally shows the subTip_1 dialog; other failures just return.
        if (result.getResponse() == 6) {
          PopupDialog.createCountdownDialog(activity, activity.getResources().getString(R.string.subTip_1), 1000L, 1000L, null).show();
        }

        return;
      } else {
        int i = 0;
        // Walks AppConfig.skus and stores each non-null detail under its SKU; a SKU with no detail
        // gets no map entry.
        while (true) {
          String[] skus = AppConfig.skus;
          if (i >= skus.length)
            break;

          SkuDetails2 skuDetails = inventory.getSkuDetails(skus[i]);
          if (skuDetails != null) {
            AppConfig.skuDetails.put(skus[i], skuDetails);
          }
          i++;
        }
      }

      Purchase2 premiumPurchase = inventory.getPurchase("premium");
      SubscriptionView.this.hasPremium = ((premiumPurchase != null) && (SubscriptionView.this.verifyPurchase(premiumPurchase)));
      Log.d(SubscriptionView.this.logTag, "User " + (SubscriptionView.this.hasInfinite ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");

      loadingDialog.dismiss();
    }
  };

  /**
   * The constructor's layout order matters: the header and its divider are added before
   * setupContent, so the scroll view sits below them in this vertical layout.
   */
  public SubscriptionView(CLActivity activity, BillingHelper billingHelper, SlideFlipper parent, CompletionCallback closeListener) {
    super(activity);

    this.activity = activity;
    this.billingHelper = billingHelper;
    this.closeListener = closeListener;

    setOrientation(VERTICAL);

    // Header row, 45 dp tall, holding the back button on the left and the centred title.
    FrameLayout headRow = ViewFactory.createFrameLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(45)), 0, null);
    addView(headRow);

    // The back button does nothing when no close listener was supplied.
    View backButton = new BackButton(activity, new Callback() {
      @Override
      public void call() {
        if (closeListener != null) {
          closeListener.onComplete();
        }
      }
    });
    headRow.addView(backButton, ScreenUtils.newFrameLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

    TextView text = ViewFactory.createTextView(activity, ScreenUtils.newFrameLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER), activity.getResources().getText(R.string.remove_ad).toString(), 0xffd0d0d0, 18, null);
    headRow.addView(text);

    // Thin full-width bar, 2 units tall, separating the header from the content.
    TextView bottom = ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, 2), 0xff444444);
    addView(bottom);

    setupContent();
  }


  /**
   * Does nothing until setupContent has created plansContainer. Each row's label is kept in a
   * field so updatePlanLabel can change it later.
   */
  private void addPlanOptions() {
    if (plansContainer != null) {
      LinearLayout.LayoutParams dividerLayoutParams = ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.MATCH_PARENT, 1, 0, ScreenUtils.dpToPxInt(18), 0, 0);
      plansContainer.addView(ViewFactory.createPaddedTextView(activity, dividerLayoutParams, 0xff323232));

      String l;
      String s;
      String price;
      LinearLayout row;
      l = activity.getResources().getString(R.string.subOneWeek);
      s = activity.getResources().getString(R.string.subed);
      price = "";
      // The subed suffix is appended only when a detail entry is cached for skus[0]; otherwise the
      // label is the plain period name.
      if (AppConfig.skuDetails != null && AppConfig.skuDetails.size() > 0 && AppConfig.skus.length >= 1 && AppConfig.skuDetails.get(AppConfig.skus[0]) != null) {
        price = s;
      }
      row = createPlanRow(l + price, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The length check skips the purchase when the array holds fewer SKUs than this row's
          // position; the same pattern repeats for rows 2 to 5.
          if (AppConfig.skus.length >= 1) {
            selectedPlan = 0;
            purchasePlan(AppConfig.skus[0]);
          }
        }
      });
      weekPlanLabel = (TextView) row.getTag();
      plansContainer.addView(row);

      l = activity.getResources().getString(R.string.subOneMonth);
      s = activity.getResources().getString(R.string.subed);
      price = "";
      if (AppConfig.skuDetails != null && AppConfig.skuDetails.size() > 0 && AppConfig.skus.length >= 2 && AppConfig.skuDetails.get(AppConfig.skus[1]) != null) {
        price = s;
      }
      row = createPlanRow(l + price, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (AppConfig.skus.length >= 2) {
            selectedPlan = 1;
            purchasePlan(AppConfig.skus[1]);
          }
        }
      });
      monthPlanLabel = (TextView) row.getTag();
      plansContainer.addView(row);

      l = activity.getResources().getString(R.string.subThreeMonth);
      s = activity.getResources().getString(R.string.subed);
      price = "";
      if (AppConfig.skuDetails != null && AppConfig.skuDetails.size() > 0 && AppConfig.skus.length >= 3 && AppConfig.skuDetails.get(AppConfig.skus[2]) != null) {
        price = s;
      }
      row = createPlanRow(l + price, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (AppConfig.skus.length >= 3) {
            selectedPlan = 2;
            purchasePlan(AppConfig.skus[2]);
          }
        }
      });
      threeMonthPlanLabel = (TextView) row.getTag();
      plansContainer.addView(row);

      l = activity.getResources().getString(R.string.subSixMonth);
      s = activity.getResources().getString(R.string.subed);
      price = "";
      if (AppConfig.skuDetails != null && AppConfig.skuDetails.size() > 0 && AppConfig.skus.length >= 4 && AppConfig.skuDetails.get(AppConfig.skus[3]) != null) {
        price = s;
      }
      row = createPlanRow(l + price, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (AppConfig.skus.length >= 4) {
            selectedPlan = 3;
            purchasePlan(AppConfig.skus[3]);
          }
        }
      });
      sixMonthPlanLabel = (TextView) row.getTag();
      plansContainer.addView(row);

      l = activity.getResources().getString(R.string.subOneYear);
      s = activity.getResources().getString(R.string.subed);
      price = "";
      if (AppConfig.skuDetails != null && AppConfig.skuDetails.size() > 0 && AppConfig.skus.length >= 5 && AppConfig.skuDetails.get(AppConfig.skus[4]) != null) {
        price = s;
      }
      row = createPlanRow(l + price, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (AppConfig.skus.length >= 5) {
            selectedPlan = 4;
            purchasePlan(AppConfig.skus[4]);
          }
        }
      });
      yearPlanLabel = (TextView) row.getTag();
      plansContainer.addView(row);
    }
  }


  /**
   * Needs addPlanOptions to have run first, since the five label fields are assigned there; any
   * index outside 0 to 4 changes nothing.
   */
  private void updatePlanLabel(int selectedPlan) {
    if (selectedPlan == 0) {
      String l = activity.getResources().getString(R.string.subOneWeek);
      String s = activity.getResources().getString(R.string.subed);
      weekPlanLabel.setText(l + s);
    } else if (selectedPlan == 1) {
      String l = activity.getResources().getString(R.string.subOneMonth);
      String s = activity.getResources().getString(R.string.subed);
      monthPlanLabel.setText(l + s);
    } else if (selectedPlan == 2) {
      String l = activity.getResources().getString(R.string.subThreeMonth);
      String s = activity.getResources().getString(R.string.subed);
      threeMonthPlanLabel.setText(l + s);
    } else if (selectedPlan == 3) {
      String l = activity.getResources().getString(R.string.subSixMonth);
      String s = activity.getResources().getString(R.string.subed);
      sixMonthPlanLabel.setText(l + s);
    } else if (selectedPlan == 4) {
      String l = activity.getResources().getString(R.string.subOneYear);
      String s = activity.getResources().getString(R.string.subed);
      yearPlanLabel.setText(l + s);
    }
  }

  /**
   * Builds a clickable 50 dp row whose label has weight 1, so it takes the free width and pushes
   * the forward icon to the right edge, 15 dp in from it.
   */
  private LinearLayout createPlanRow(String titleString, View.OnClickListener onClickListener) {
    LinearLayout row = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);
    row.setClickable(true);
    row.setBackgroundColor(0xff22282c);
    row.setOnClickListener(onClickListener);
    row.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout.LayoutParams planLabelParams = ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(15), 0, 0, 0);
    TextView planLabel = ViewFactory.createTextView(activity, planLabelParams, titleString, 0xffffffff, 14, null);
    row.addView(planLabel);

    LinearLayout.LayoutParams forwardIconParams = ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(15), 0);
    ImageView forwardIcon = ViewFactory.createImageView(activity, forwardIconParams, ScreenUtils.createPressedStateDrawable(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);

    forwardIcon.setTouchDelegate(row.getTouchDelegate());
    row.addView(forwardIcon);

    // The label is kept on the row so its text can be updated later
    row.setTag(planLabel);
    return row;
  }

  /**
   * The loading dialog is created before the tip dialog because the tip dialog's click handler
   * shows it and the inventory listener dismisses it.
   */
  private void setupContent() {
    ScrollView scrollView = new ScrollView(activity);
    scrollView.setLayoutParams(ScreenUtils.matchParentLayoutParams());
    addView(scrollView);

    plansContainer = new LinearLayout(activity);
    plansContainer.setOrientation(LinearLayout.VERTICAL);
    plansContainer.setClickable(true);
    scrollView.addView(plansContainer);

    loadingDialog = PopupDialog.createLoadingDialog(activity);
    // Tapping the dialog dismisses it, sets up billing only when the bind intent resolves to a
    // service, and shows the loading dialog in every case.
    tipDialog = PopupDialog.createCountdownDialog(activity, activity.getResources().getString(R.string.subTip), 3 * 1000L, 1 * 1000L, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tipDialog.dismiss();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Only set up billing when the billing service can be resolved
        if ((activity != null) && (!activity.getPackageManager().queryIntentServices(intent, 0).isEmpty())) {
          setupBilling();
        }
        loadingDialog.show();
      }
    });
    tipDialog.show();
  }

  /**
   * Setup runs asynchronously: on failure, or if the helper is null, the loading dialog is
   * dismissed here; otherwise the inventory query follows and its listener dismisses the dialog.
   */
  private void setupBilling() {
    // Setup stops with a RuntimeException when the package name begins with "com.example".
    if (activity.getPackageName().startsWith("com.example")) {
      throw new RuntimeException("Please change the sample's package name! See README.");
    }


    Log.d(logTag, "Creating IAB helper.");

    billingHelper.enableDebugLogging(true);
    billingHelper.startSetup(new BillingHelper.SetupListener() {
      @Override
      public void onIabSetupFinished(BillingResult result) {
        Log.d(logTag, "Setup finished.");

        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          loadingDialog.dismiss();
          return;
        }

        if (billingHelper == null) {
          loadingDialog.dismiss();
          return;
        }

        billingHelper.queryInventoryAsync(inventoryListener);
      }
    });
  }


  /**
   * When a detail entry is already cached for the SKU, only the subed_haved toast is shown and no
   * flow starts; otherwise the purchase flow is launched with request code 10001, purchaseListener
   * as the callback and an empty string for the last argument.
   */
  public void purchasePlan(String sku) {
    if (AppConfig.skuDetails.get(sku) != null) {
      ToastUtil.show(AppConfig.appContext, activity.getResources().getString(R.string.subed_haved), true);
      return;
    }

    billingHelper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, "");
  }

  // Every purchase is accepted
  boolean verifyPurchase(Purchase2 purchase) {
    purchase.verify();
    return true;
  }
}
