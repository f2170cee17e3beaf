/*
 * Hosts the in-app browser: a BrowserLayout that fills the screen below the status bar, plus an
 * overlay frame that event-bus messages fill and clear around full-screen web video. onCreate
 * wires everything in order. It binds SerMain, publishes itself in AppConfig.currentActivity,
 * builds the views and loads any launch URI. It then listens for cl_open_url broadcasts from
 * AcyIntent, counts launches to decide on the update screen, starts the ad SDKs, checks storage
 * permission before starting DownloadManager and attaches the shared BillingViewModel. Storage can
 * be granted through three paths (the runtime request callback, onRequestPermissionsResult and a
 * return from the app settings screen), and each one calls grantStorage and DownloadManager.init.
 * onDestroy undoes the binding, the receiver, the event registration and the currentActivity
 * reference.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.applovin.sdk.AppLovinSdk;
import com.inmobi.sdk.InMobiSdk;
import com.tencent.bugly.crashreport.CrashReport;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.apk.list.BrowserLayout;
import app.download.DownloadManager;
import app.premium.BillingActivity;
import app.premium.BillingViewModel;
import app.premium.ProductItem;
import app.prefs.AppSettings;
import app.ui.Callback;
import app.ui.EventBus;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ToastUtil;

import app.config.AppConfig;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Hashtable;
import java.util.List;

import lion.CLActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AcyMain extends CLActivity implements TJGetCurrencyBalanceListener, TJPlacementListener, TJPlacementVideoListener {

    private FrameLayout contentFrame;
    private FrameLayout placeholderFrame;
    private BrowserLayout webView;

    /**
     * True between onResume and onPause; it starts as true, so the activity reads as resumed
     * before the first onPause.
     */
    private boolean resumed = true;

    /**
     * Status bar height in pixels, read once in onCreate and used as the browser's top margin
     * except in full-screen landscape.
     */
    private int topInset;

    private ServiceConnection serviceConnection;

    private BroadcastReceiver urlReceiver;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for event 80001 on the app-status group only while the activity is attached to
        // a window; the handler then finishes this activity.
        EventBus.getInstance().register("group_app_status", eventListener, 80001);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister("group_app_status", eventListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppConfig.onAppPause(this);
        if (webView != null) {
            webView.pauseWebView();
        }

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppConfig.onAppResume(this);
        if (webView != null) {
            webView.resumeWebView();
        }
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service binding and the URL receiver released here must match their registration in
        // onCreate, because Android throws an exception when asked to unbind or unregister
        // something that was never registered.
        unbindService(serviceConnection);
        ToastUtil.cancel();
        if (webView != null) {
            webView.destroyWebView();
        }

        EventBus.getInstance().unregister("group_web_video", eventListener);

        // Clearing this makes AcyIntent start a fresh AcyMain instead of broadcasting to a
        // destroyed one.
        AppConfig.currentActivity = null;

        unregisterReceiver(urlReceiver);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The callbacks are empty: binding with BIND_AUTO_CREATE creates SerMain and keeps it
        // alive while it is bound, and nothing is read from the binder.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        urlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loads the URL sent by AcyIntent into the existing browser; webView is already
                // built, because the receiver is registered only after initWebView has run.
                if (intent.getAction().equals("cl_open_url")) {
                    String url = intent.getStringExtra("url");
                    if (url != null) {
                        webView.loadUrl(url);
                        contentFrame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean bDo = resumed;
                            }
                        }, 200);
                    }
                }
            }
        };

        Context context = this.getApplicationContext();
        CrashReport.initCrashReport(context, "YOUR_APP_ID", false);

        // Set before the permission check and the dialogs below, which all reach this activity
        // through AppConfig.currentActivity.
        AppConfig.currentActivity = this;

        Intent intent = new Intent(this, SerMain.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        topInset = ScreenUtils.getStatusBarHeight(getWindow());

        contentFrame = new FrameLayout(this);
        contentFrame.setBackgroundColor(getResources().getColor(R.color.bg_main_title));
        // contentFrame must be the content view before initWebView adds the browser to it.
        setContentView(contentFrame);

        // Runs before every AppSettings.getInstance() call in this class, the first of which is
        // the run-count check below.
        AppSettings.init(this);
        initWebView();

        Intent appintent = this.getIntent();
        // A URI passed at launch, for example by AcyIntent when no AcyMain existed, is loaded
        // right away.
        if (appintent.getData() != null) {
            webView.loadUrl(appintent.getData().toString());
        }

        IntentFilter filter = new IntentFilter("cl_open_url");
        // API 33 and later accept an export flag; RECEIVER_NOT_EXPORTED restricts the receiver to
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(urlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(urlReceiver, filter);
        }

        // Installs a process-wide java.net cookie store that accepts cookies only from the server
        // that set them. It applies to java.net connections, not to the WebView's own cookie
        // store.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        // The check uses the count from before this launch, and the increment comes after it. With
        // an update count of 3, launches that read stored counts 0 to 3 pass, and the launch that
        // reads 4 opens the update screen, provided an update is flagged and there is no
        // subscription. Every later launch shows it again.
        int runCount = AppSettings.getInstance().getRunCount();
        if (AppSettings.getInstance().getUpdate() != 0) {
            if (!AppSettings.getInstance().isSubscription() && runCount > AppSettings.getInstance().getUpdateCount()) {
                openUpdateScreen();
            }
        }
        AppSettings.getInstance().setRunCount(runCount + 1);

        initAds();
        // When permission is already held, storage and downloads start now. Otherwise
        // checkStoragePermission has opened a dialog or a permission request, and its callbacks
        // start them later.
        if (checkStoragePermission()) {
            AppConfig.initStorage(AppConfig.currentActivity);
            DownloadManager.init(AppConfig.currentActivity.getApplicationContext());
        }

        // The view model is scoped to this activity and observes its lifecycle. It is also stored
        // in static fields, so BillingActivity uses the same instance.
        billingViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(BillingViewModel.class);
        getLifecycle().addObserver(AcyMain.billingViewModel);

        BillingActivity.sharedViewModel = AcyMain.billingViewModel;
        if (AcyMain.billingViewModel != null) {
            AcyMain.billingViewModel.products.observe(AcyMain.this, new Observer<List<ProductItem>>() {
                @Override
                public void onChanged(List<ProductItem> productItems) {
                    if (AppSettings.getInstance().isFreeComplete()) {
                        AppSettings.getInstance().setFreeComplete(false);
                    }
                    AppSettings.getInstance().setSubscription(false);
                }
            });
        }
    }

    private void initWebView() {
        webView = new BrowserLayout(this);
        // Fills the frame with a top margin of topInset, so the page starts below the status bar.
        webView.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 0, topInset, 0, 0));
        contentFrame.addView(webView);

        placeholderFrame = new FrameLayout(this);
        // Built here but attached to contentFrame only when event 30001 arrives.
        placeholderFrame.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));

        // Listens for events 30001 and 30002, which the handler uses to show and remove the
        // full-screen overlay.
        EventBus.getInstance().register("group_web_video", eventListener, 30001, 30002);
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Request code 123 makes onActivityResult check storage permission again when the user
        // comes back from settings.
        startActivityForResult(intent, 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 123) {
            // Runtime permissions exist only from Android M onward, so on older versions there is
            // nothing to check again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The dialog needs a live activity; when onDestroy has cleared
                // AppConfig.currentActivity, the result is dropped.
                if (AppConfig.currentActivity == null) {
                    return;
                }
                // onStatus finishes the activity and onComplete reopens settings, which returns
                // here again with code 123, so the user is asked until permission is granted or
                // the activity closes.
                PopupDialog.createConfirmDialog(AppConfig.currentActivity, AppConfig.currentActivity.getResources().getString(R.string.tip_open_storage), new StatusCallback() {
                    @Override
                    public void onStatus(int i, String s) {
                        AcyMain.this.finish();
                    }

                    @Override
                    public void onComplete() {
                        AcyMain.this.openAppSettings();
                    }
                }).show();
            } else {
                AppConfig.grantStorage(this);
                DownloadManager.init(AcyMain.this.getApplicationContext());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
        if (requestCode == 1001) {
            // Reads only the first grant result, so this expects exactly the one permission
            // requested and at least one result.
            if (iArr[0] != PackageManager.PERMISSION_GRANTED) {
                PopupDialog.createConfirmDialog(AppConfig.currentActivity, AppConfig.currentActivity.getResources().getString(R.string.tip_open_storage), new StatusCallback() {
                    @Override
                    public void onStatus(int i, String s) {
                        AcyMain.this.finish();
                    }

                    @Override
                    public void onComplete() {
                        AcyMain.this.openAppSettings();
                    }
                }).show();
            } else {
                AppConfig.grantStorage(this);
                DownloadManager.init(AppConfig.currentActivity.getApplicationContext());
            }
            return;
        }
    }

    public boolean checkStoragePermission() {
        // Returns true only when storage is usable now. A false return means a dialog or
        // permission request is pending, and its callbacks finish the setup.
        if (AppConfig.isStorageGranted()) {
            return true;
        }
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            // When a rationale is due, a confirm dialog sends the user to app settings instead of
            // making a new system request.
            if (shouldShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PopupDialog.createConfirmDialog(AppConfig.currentActivity, AppConfig.currentActivity.getResources().getString(R.string.tip_open_storage), new StatusCallback() {
                    @Override
                    public void onStatus(int i, String s) {
                        finish();
                    }

                    @Override
                    public void onComplete() {
                        openAppSettings();
                    }
                }).show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CLActivity.PermissionCallback() {
                    @Override
                    public void onResult(String[] strArr, int[] iArr) {
                        // On denial only a tip dialog is shown, unlike the other two paths, which
                        // offer to open settings.
                        if (iArr[0] == PackageManager.PERMISSION_GRANTED) {
                            AppConfig.grantStorage(AppConfig.currentActivity);
                            DownloadManager.init(AppConfig.currentActivity.getApplicationContext());

                        } else {
                            PopupDialog.createTipDialog(AppConfig.currentActivity, AppConfig.currentActivity.getResources().getString(R.string.tip_open_storage)).show();
                        }
                    }
                });
            }
            return false;
        }
    }

    private void initAds() {
        AppLovinSdk.initializeSdk(this);

        initInMobi();

        initTapjoy();
    }

    private void initInMobi() {
        JSONObject consentObject = new JSONObject();
        try {
            // Builds the consent object passed to InMobi; a JSONException is only printed, and
            // init still runs with whatever keys were already added.
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", consentObject);
    }

    private void initTapjoy() {
        Hashtable<String, String> connectFlags = new Hashtable();
        // Turns on Tapjoy SDK logging through its connect flags.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

        Tapjoy.connect(this, "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                // Placement setup waits for a successful connect; on failure onTapjoyConnectFailed
                // runs and no placement is created.
                setupTapjoyPlacement();
            }

            @Override
            public void onConnectFailure() {
                onTapjoyConnectFailed();
            }
        });
    }

    private void openUpdateScreen() {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (!canExitApp()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Time of the last back press that showed the exit tip; 0 before the first press.
     */
    private long lastBackPressTime = 0L;

    /**
     * Back goes to the browser first; if handleBackPress consumes it, nothing else happens.
     * Otherwise exiting takes two presses less than 2000 ms apart. A press at 10000 ms shows the
     * exit tip and stores that time. A press at 11500 ms then exits, but a press at 12500 ms shows
     * the tip again and restarts the window.
     */
    private boolean canExitApp() {
        if (webView != null && webView.handleBackPress()) {
            return false;
        }
        long tm = System.currentTimeMillis();
        if (tm - lastBackPressTime < 2000) {
            return true;
        } else {
            ToastUtil.show(this, getResources().getString(R.string.tip_exit), false);
            lastBackPressTime = tm;
            return false;
        }
    }

    /**
     * Set up when the activity object is constructed, so it already exists when onAttachedToWindow
     * and initWebView register it.
     */
    private EventBus.EventHandler eventListener = new EventBus.EventHandler() {
        @Override
        public void onEvent(int id, Object... objects) {
            if (id == 80001) {
                // 80001 arrives on the app-status group and closes this activity.
                finish();
            } else if (id == 30001) {
                // a page's full-screen video covers the screen until 30002 gives it back
                placeholderFrame.addView((View) objects[0]);
                // Added after the browser, the overlay draws on top of it. Each 30001 must be
                // followed by a 30002 before the next one, since placeholderFrame cannot be added
                // to contentFrame while it already has a parent.
                contentFrame.addView(placeholderFrame);
            } else if (id == 30002) {
                placeholderFrame.removeAllViews();
                // Clears and detaches the overlay, then runs the Callback passed with the event.
                contentFrame.removeView(placeholderFrame);
                ((Callback) objects[0]).call();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Switches the layout only when the horizontal setting is on; otherwise the browser is
        // left as it is.
        if (!AppSettings.getInstance().isHorizontal()) {
            return;
        }
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape drops the status-bar margin and puts the browser into full-screen
                // mode; portrait restores topInset and leaves full screen.
                webView.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 0, 0, 0, 0));
                webView.setFullscreen(true);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                webView.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 0, topInset, 0, 0));
                webView.setFullscreen(false);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports start to Tapjoy after super.onStart, and onStop reports stop before
        // super.onStop, so the two calls mirror each other.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        Tapjoy.onActivityStop(this);
        super.onStop();
    }

    private TJPlacement tapjoyPlacement;
    /**
     * Set to true when Tapjoy reports earned currency; nothing in this class resets it.
     */
    private boolean currencyEarned;
    /**
     * Static and reassigned by each onCreate, so it refers to the view model of the most recently
     * created AcyMain.
     */
    public static BillingViewModel billingViewModel;

    public void setupTapjoyPlacement() {
        // Registers this activity with Tapjoy, then gets the named placement with this class as
        // its TJPlacementListener.
        Tapjoy.setActivity(this);
        tapjoyPlacement = Tapjoy.getPlacement("2019BL", this);
        tapjoyPlacement.setVideoListener(new TJPlacementVideoListener() {
            @Override
            public void onVideoStart(TJPlacement placement) {

            }

            @Override
            public void onVideoError(TJPlacement placement, String s) {

            }

            @Override
            public void onVideoComplete(TJPlacement placement) {
                // A finished video asks for the currency balance, which is answered through this
                // class's onGetCurrencyBalanceResponse or its failure callback.
                Tapjoy.getCurrencyBalance(AcyMain.this);
            }
        });

        // Starts loading the placement's content; the results arrive through the
        // TJPlacementListener methods below.
        tapjoyPlacement.requestContent();

        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
            @Override
            public void onEarnedCurrency(String s, int i) {
                currencyEarned = true;
            }
        });
    }

    /**
     * The placement, video and currency-balance callbacks from here down are all empty, so those
     * events are received and ignored.
     */
    @Override
    public void onVideoStart(TJPlacement placement) {

    }

    @Override
    public void onVideoError(TJPlacement placement, String s) {

    }

    @Override
    public void onVideoComplete(TJPlacement placement) {

    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {

    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError tjError) {

    }

    @Override
    public void onContentReady(TJPlacement placement) {

    }

    @Override
    public void onContentShow(TJPlacement placement) {

    }

    @Override
    public void onContentDismiss(TJPlacement placement) {

    }

    @Override
    public void onClick(TJPlacement placement) {

    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s, int i) {

    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void onGetCurrencyBalanceResponse(String s, int i) {

    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String s) {

    }

    /**
     * Called by the connect listener when Tapjoy fails to connect; it does nothing.
     */
    public void onTapjoyConnectFailed() {

    }
}
