/*
 * Builds and runs the main browser screen as a DrawerLayout with three children: a vertical
 * content column (address-bar row, web container, home page, mini player, bottom navigation bar
 * and an optional ad), a left side menu and a right drawer that lists open windows. The open
 * windows are the BrowserWebView entries in webViews, and currentWebView is the one on screen;
 * WebTabManager switches, creates and closes them. WebViewCallbacks applies events from
 * currentWebView directly and sends events from any other view to handleBackgroundWebEvent, which
 * stores that view's state so switchWindow can restore it later. Address bar, toolbar, menu and
 * EventBus listeners (registered while attached) drive navigation, bookmarks, the night overlay,
 * ads and full screen. Media found by the sniffer becomes DownloadManager tasks, and a sniff
 * result shows a download tip.
 */
package app.apk.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;

import app.anim.ViewTranslator;
import app.browser.BrowserWebView;
import app.browser.ScrollHideLayout;
import app.download.DownloadManager;
import app.download.FileEntry;
import app.download.MediaType;
import app.download.VideoSniffer;
import app.prefs.AppSettings;
import app.prefs.FreeVideoDao;
import app.prefs.MediaItem;
import app.prefs.VideoHistoryDao;
import app.premium.BillingActivity;
import app.ui.BitmapTracker;
import app.ui.BottomMenuFragment;
import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.EventBus;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ToastUtil;
import app.ui.ValueChecker;
import app.ui.ViewFactory;
import app.ui2.AddressBar;
import app.ui2.BookmarkListView;
import app.ui2.CountdownView;
import app.ui2.DownloadPreviewDialog;
import app.ui2.MiniPlayerView;
import app.ui2.PlaylistDialog;
import app.ui2.NavigationBar;
import app.ui2.PictureSaveDialog;

import ads.NetworkListener;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcySetting;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyStorage;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyWifiShare;
import freevideo.video.downloader.videodownloaderforinstagram.primary.MoreApps;

import app.config.AppConfig;

import lion.FileUtils;

import app.ui.UrlUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The drawer's child at index 0 must stay contentLayout, because onDrawerSlide shifts
 * getChildAt(0) sideways while the right drawer slides.
 */
public class BrowserLayout extends DrawerLayout {

    // Browser main layout that holds the toolbar and webview

    BrowserWebView currentWebView;

    //views and UI components
    private CountdownView menuButton;
    /**
     * Package-private so WebViewCallbacks can set the address, loading state, progress, favicon
     * and bookmark star of the current page.
     */
    AddressBar addressBar;
    private FrameLayout webContainer;
    /**
     * A 4-pixel horizontal bar inside webContainer, drawn over the page; WebViewCallbacks shows it
     * while loading and hides it after progress 100.
     */
    ProgressBar progressBar;
    /**
     * Left drawer, 260 dp wide; it holds the bookmark list and the More apps row that are
     * refreshed when a drawer opens fully.
     */
    private SideMenuView leftDrawer;
    /**
     * Right drawer, widened to the full screen width at the end of initLayout; it shows webViews
     * through refreshWindowList.
     */
    private BookmarkDrawer rightDrawer;
    NavigationBar toolbar;
    private LinearLayout toolbarContainer;
    private ScrollHideLayout contentLayout;
    private BottomMenuFragment bottomSheet;
    /**
     * Playlist dialog, shared with bottomBar and opened from both the side menu and the bottom
     * menu.
     */
    private PlaylistDialog menuDialog;
    private MiniPlayerView bottomBar;
    private ImageView menuToggle;
    private HomePageView homePage;
    private TextView storeTip;
    private ImageView downloadTip;
    private TipDialog tipDialog;
    private AdView adView;
    private View adDivider;
    private View dividerView;
    private View dividerViewSecond;
    /**
     * Created on the first tap of the download tip and reused after that.
     */
    private DownloadPreviewDialog mediaPopup;
    /**
     * Created lazily by WebViewCallbacks.onImageFound and reused; a new image is ignored while it
     * is showing.
     */
    PictureSaveDialog loadingPopup;

    //Components / data
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Inner-class instance, so its methods act on this layout's webViews, currentWebView and
     * address bar.
     */
    private WebTabManager tabManager;

    /**
     * Host activity; used as Context, for starting activities, for permission checks and for the
     * fragment manager.
     */
    AcyMain mainActivity;
    /**
     * Receives one history row per finished page, both for the current view and for background
     * views.
     */
    VideoHistoryDao historyStore = new VideoHistoryDao();
    /**
     * Bookmark store, searched by lowercased URL; a non-null result sets the star in the address
     * bar.
     */
    FreeVideoDao bookmarkStore = new FreeVideoDao();

    //counters / flags / state
    boolean iconSaved;
    /**
     * Reset on every page start and set on the first finish, so grabPreloadLinks runs at most once
     * per load.
     */
    boolean linkScanned;
    /**
     * Guards addNightMask and removeNightMask, so the overlay is never added twice or removed when
     * absent.
     */
    private boolean nightMaskShown = false;

    //other
    volatile String pageTitle;
    /**
     * Referer of the last intercepted request from any view; it is passed with every download task
     * the sniffer creates.
     */
    String referer = "";

    /**
     * Favicon of the current page; it is recycled before a new one replaces it, so it must not be
     * shared with other holders.
     */
    Bitmap pageIcon;
    MediaItem bookmark;
    /**
     * Written by mediaListener.onSniffed and handed to the preview dialog; cleared when that
     * dialog reports the page URL back.
     */
    private VideoSniffer.SniffResult sniffResult;

    private WindowManager windowManager;
    private View nightMaskView;
    /**
     * Last offsets reported for each drawer, from 0 (closed) to 1 (open); both are needed to
     * detect two drawers moving at once.
     */
    private float leftSlideOffset;
    private float rightSlideOffset;
    private boolean bothDrawersSliding;
    /**
     * Offset chosen from the two drawer offsets; the thresholds in onDrawerSlide compare it
     * against 0.995 and 0.005.
     */
    private float drawerSlideOffset;
    private boolean drawerOpen;


    /**
     * Kept so the overlay is laid out with the same parameters it was added with.
     */
    private WindowManager.LayoutParams maskLayoutParams;

    /**
     * Field initializers, including mediaListener and every listener field, run after super() and
     * before this body, so they are already set when passed here and in initLayout. drawerLayout
     * and instance are assigned before initLayout builds any view.
     */
    public BrowserLayout(AcyMain activity) {
        super(activity);

        drawerLayout=this;
        mainActivity = activity;
        instance = this;
        tabManager = new WebTabManager();
        webViews = new ArrayList<BrowserWebView>(10);
        DownloadManager.setEventHandler(mediaListener);

        initLayout();
    }

    // Handles events of webviews in background tabs, by event type
    final void handleBackgroundWebEvent(BrowserWebView webView, int eventType, Object... params) {
        ScreenUtils.logInfo("Sam BackgroundWebViewData webview = " + webView + " value = " + eventType);
        if (eventType == 1) {
            String url2 = (String) params[0];
            ScreenUtils.logInfo("Sam BackgroundWebViewData url1 = " + url2);
            // The star flag comes from a lookup of the lowercased URL, the same rule used for the
            // current page; a null URL would throw here.
            webView.set_Star(bookmarkStore.getVideoByUrl(mainActivity, url2.toLowerCase()) != null);
            webView.set_finishloaded(false);
            refreshWindowList();
        } else if (eventType == 2) {
            String url1 = (String) params[0];
            ScreenUtils.logInfo("Sam BackgroundWebViewData url2 = " + url1);
            webView.set_finishloaded(true);
            // Progress is forced to 100 so that switchWindow shows the view as loaded, whatever
            // the last progress event carried.
            webView.setProgress(100);
            // This overwrites the shared pageTitle, so after a background load it holds that tab's
            // title rather than the current page's.
            pageTitle = webView.getTitle();
            String imageName2 = UrlUtils.getFileNameFromUrl(url1);
            if (imageName2 != null && pageTitle != null) {
                // The history row points at the icon file derived from the URL even when that file
                // was never saved.
                File imageFile2 = new File(AppConfig.iconDir, imageName2);
                historyStore.recordHistory(mainActivity, pageTitle, url1, imageFile2.getAbsolutePath());
            }
            // On API levels below 19 (KITKAT) a finished background page also queues a sniff task
            // carrying a fixed marker string, the shared referer and the web view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                DownloadManager.pushEvent(new VideoSniffer.SniffTask("okiamfindevent", referer, webView));
            }
            refreshWindowList();
        } else if (eventType == 3) {
            Integer pos = (Integer) params[0];
            ScreenUtils.logInfo("Sam BackgroundWebViewData pos = " + pos);
            webView.setProgress(pos);
        } else if (eventType == 4) {
            webView.set_Title((String) params[0]);
        } else if (eventType == 5) {
            Bitmap icon1 = (Bitmap) params[0];
            ScreenUtils.logInfo("Sam BackgroundWebViewData icon = " + icon1);
            // A null or recycled icon clears the stored flag, so switchWindow later shows no
            // favicon for this tab.
            if (icon1 == null || icon1.isRecycled()) {
                webView.set_website_icon(false);
                webView.set_bitmap(null);
            } else {
                webView.set_website_icon(true);
                webView.set_bitmap(icon1);
                // The icon is written once per file name: only when external storage is mounted,
                // the icon directory exists, a name can be derived from the URL and no file with
                // that name exists yet.
                if (FileUtils.isExternalStorageMounted()) {
                    if (AppConfig.iconDir.exists()) {
                        String imageName = UrlUtils.getFileNameFromUrl(webView.getUrl());
                        if (imageName != null) {
                            File imageFile = new File(AppConfig.iconDir, imageName);
                            if (!imageFile.exists()) {
                                BitmapTracker.compressAndSave(icon1, 1024 * 1024, imageFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        } else if (eventType == 6) {
            View v1 = (View) params[0];
            ScreenUtils.logInfo("Sam BackgroundWebViewData v1 = " + v1);
            // The callback and view are kept on the web view so switchWindow can show the
            // full-screen view again when this tab becomes current.
            webView.setCallback((WebChromeClient.CustomViewCallback) params[1]);
            webView.set_view(v1);
        } else if (eventType == 7) {
            // Marks the tab's custom view as hidden; switchWindow then posts a hide request
            // instead of showing the stored view.
            webView.setHave_hide_customview(true);
        }
    }

    /**
     * Adds a view over the whole activity window through WindowManager. FLAG_NOT_TOUCHABLE and
     * FLAG_NOT_FOCUSABLE let touches and keys pass through to the browser, and the night-mode
     * setting is saved as on.
     */
    private void addNightMask() {
        if (nightMaskShown) return;
        maskLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);

        windowManager = (WindowManager) mainActivity.getWindowManager();
        nightMaskView = new View(mainActivity);
        nightMaskView.setBackgroundResource(R.color.night_float_color);
        windowManager.addView(nightMaskView, maskLayoutParams);
        nightMaskShown = true;
        AppSettings.getInstance().setNightMode(true);

    }

    /**
     * Builds the view tree in a fixed order. contentLayout is added to the drawer first (index 0),
     * then the left and right drawers. Inside contentLayout the order is the address-bar row,
     * webContainer, homePage, bottomBar and toolbar, and refreshAd places the ad relative to the
     * toolbar's index. Inside webContainer the web view comes before downloadTip, the store tip
     * and the progress bar, which createWindow relies on.
     */
    private void initLayout() {
        // Without splitting, one multi-finger gesture is not divided between the content and a
        // drawer.
        setMotionEventSplittingEnabled(false);
        addDrawerListener(drawerListener);
        setBackgroundColor(Color.WHITE);
        // With a transparent scrim and zero elevation, an open drawer neither dims nor shadows the
        // page behind it.
        setScrimColor(Color.TRANSPARENT);
        setDrawerElevation(0);

        // main toolbar
        toolbar = new NavigationBar(mainActivity, toolbarListener);
        int barHeight = getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height);

        // scroll hide layout wraps the content
        contentLayout = new ScrollHideLayout(mainActivity, this);
        contentLayout.setLayoutParams(ScreenUtils.matchParentLayoutParams());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        // Index 0 of the drawer; onDrawerSlide translates this view through getChildAt(0).
        addView(contentLayout);

        // function mode toolbar
        toolbarContainer = new LinearLayout(mainActivity);
        toolbarContainer.setLayoutParams(ScreenUtils.newLinearLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(48)));
        toolbarContainer.setBackgroundColor(mainActivity.getResources().getColor(R.color.bg_main));
        contentLayout.addView(toolbarContainer);
        // Stays hidden while the home page shows; the home page callback, openUrlEvent and
        // switchWindow paths make it visible.
        toolbarContainer.setVisibility(GONE);

        // address bar
        addressBar = new AddressBar(mainActivity, searchListener);
        // Weight 1 lets the address bar take the row width left over after the 50 dp menu button.
        addressBar.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f,
                ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(4), 0, ScreenUtils.dpToPxInt(4)));
        addressBar.setBackgroundResource(R.drawable.home_search_box_bg);
        toolbarContainer.addView(addressBar);

        menuButton = new CountdownView(mainActivity);
        menuButton.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(50), LayoutParams.MATCH_PARENT));
        menuButton.setClickable(true);
        menuButton.setOnClickListener(menuClickListener);
        toolbarContainer.addView(menuButton);

        leftDrawer = new SideMenuView(mainActivity, menuListener);

        bottomSheet = new BottomMenuFragment();
        bottomSheet.setListener(toolbarMenuListener);

        ViewGroup.MarginLayoutParams lp = new DrawerLayout.LayoutParams(ScreenUtils.dpToPxInt(260),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        lp.setMargins(0, 0, 0, 0);
        leftDrawer.setLayoutParams(lp);
        addView(leftDrawer);

        // The right drawer receives menuButton as well, and closes itself through
        // rightMenuListener.
        rightDrawer = new BookmarkDrawer(mainActivity, menuButton, rightMenuListener);

        DrawerLayout.LayoutParams pp = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        rightDrawer.setLayoutParams(pp);

        addView(rightDrawer);

        // web container where things appears
        webContainer = new FrameLayout(mainActivity);
        // Weight 1 with WRAP_CONTENT height lets the web container fill the height the other rows
        // leave free.
        webContainer.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        contentLayout.addView(webContainer);

        // Add web view which shows content in
        currentWebView = new BrowserWebView(mainActivity, webViewCallback);
        ScreenUtils.makeFocusableOnTouch(currentWebView);
        currentWebView.setLayoutParams(ScreenUtils.matchParentLayoutParams());
        webContainer.addView(currentWebView);

        webContainer.requestFocus();
        // Hidden at start; webContainer and homePage are toggled as a pair, so one of them is
        // visible at a time.
        webContainer.setVisibility(GONE);

        // Home page elements
        homePage = new HomePageView(mainActivity, null, new Callback() {
            @Override
            public void call() {
                toolbarContainer.setVisibility(View.VISIBLE);
                homePage.setVisibility(GONE);

                AppConfig.adRefreshEnabled = true;

                webContainer.setVisibility(View.VISIBLE);
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                }
            }
        });
        homePage.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        contentLayout.addView(homePage);

        homePage.setVisibility(View.VISIBLE);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            adDivider.setVisibility(View.VISIBLE);
        }

        addressBar.set_address("");

        // tip layer
        downloadTip = ViewFactory.createImageView(mainActivity, ScreenUtils.newFrameLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP,
                        0, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15), 0), ScreenUtils.createPressedStateDrawable(mainActivity, R.mipmap.tip_download_normal, R.mipmap.tip_download_click), downloadTipClick);
        downloadTip.setVisibility(GONE);
        webContainer.addView(downloadTip);

        // The store tip appears only when the update setting is non-zero, the user has no
        // subscription, the run count exceeds the show frequency and downloading is disabled. For
        // example, run count 6 with frequency 5 and downloads off shows it.
        if (AppSettings.getInstance().getUpdate() != 0) {
            int run_count = AppSettings.getInstance().getRunCount();
            int check_point_count = AppSettings.getInstance().getFrequencyShow();
            if (!AppSettings.getInstance().isSubscription()) {
                if (run_count > check_point_count) {
                    boolean isaudient = AppSettings.getInstance().isDownloadEnable();
                    if (!isaudient) {
                        String target = mainActivity.getResources().getText(R.string.store_video).toString();
                        storeTip = ViewFactory.createTextView(mainActivity, ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER), target, 0xffd0d0d0, 18f, null
                        );

                        storeTip.setGravity(Gravity.CENTER);
                        ShapeDrawable mDrawable = new ShapeDrawable();
                        mDrawable.getPaint().setColor(Color.BLACK);
                        mDrawable.getPaint().setStyle(Paint.Style.STROKE);
                        // A stroke-only ShapeDrawable gives a 14-pixel black border, and the 12 dp
                        // padding keeps the text inside that border.
                        mDrawable.getPaint().setStrokeWidth(14);
                        int pos = ScreenUtils.dpToPxInt(12);

                        mDrawable.setPadding(pos, pos, pos, pos);
                        storeTip.setBackground(mDrawable);
                        webContainer.addView(storeTip);
                    }
                }
            }
        }

        // progress
        progressBar = new ProgressBar(mainActivity, null, android.R.attr.progressBarStyleHorizontal);
        // Height is 4 raw pixels, not dp, and gravity 0, so the bar sits at the top-left of the
        // frame.
        progressBar.setLayoutParams(ScreenUtils.newFrameLayoutParams(LayoutParams.MATCH_PARENT, 4, 0));
        Drawable drawable = mainActivity.getResources().getDrawable(R.drawable.progress_bar_states);
        progressBar.setProgressDrawable(drawable);
        progressBar.setVisibility(GONE);
        webContainer.addView(progressBar);

        // media player
        menuDialog = new PlaylistDialog(mainActivity);

        // The mini player is built with the playlist dialog and starts hidden.
        bottomBar = new MiniPlayerView(mainActivity, menuDialog);
        bottomBar.setLayoutParams(ScreenUtils.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomBar.setVisibility(View.GONE);
        contentLayout.addView(bottomBar);

        // function buttons
        toolbar.setLayoutParams(ScreenUtils.newLinearLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(45)));
        toolbar.setBackgroundColor(mainActivity.getResources().getColor(R.color.bg_main));
        contentLayout.addView(toolbar);
        // refreshAd may create and insert the ad; it is then hidden straight away because the home
        // page shows first.
        refreshAd();

        if (adView != null) {
            adView.setVisibility(GONE);
            adDivider.setVisibility(GONE);
        }
        tipDialog = new TipDialog(mainActivity);

        // init multiwin
        webViews = new ArrayList<BrowserWebView>(10);
        webViews.add(currentWebView);
        refreshWindowList();

        // Restores the overlay when night mode was on at the last run.
        if (AppSettings.getInstance().isNightMode()) {
            addNightMask();
        }

        // get screen width
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        // set window width
        DrawerLayout.LayoutParams lb = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        lb.width = width;
        rightDrawer.setLayoutParams(lb);


        // Cleared after building so that page starts do not change the ad until content is opened.
        AppConfig.adRefreshEnabled = false;
    }

    /**
     * Maps the user-agent setting to AppConfig.userAgent: 101 takes the default, 102 a desktop
     * Linux Chrome string, 103 an iPhone string. Any other value keeps the previous
     * AppConfig.userAgent. The string is applied to currentWebView alone; other open tabs keep
     * theirs.
     */
    private void updateUserAgent() {
        int pos = AppSettings.getInstance().getUserAgent();
        ScreenUtils.logInfo("UA:" + pos);
        if (pos == 101) {
            AppConfig.userAgent = AppConfig.defaultUserAgent;
        } else if (pos == 102) {
            AppConfig.userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
        } else if (pos == 103) {
            AppConfig.userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_0 like Mac OS X)AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1C28 Safari/419.3";
        }

        currentWebView.getSettings().setUserAgentString(AppConfig.userAgent);

    }

    /**
     * Back is handled in priority order: close the left drawer, else the right drawer, else step
     * back in the current page history and refresh the toolbar arrows. A false result tells the
     * caller nothing was consumed.
     */
    public boolean handleBackPress() {

        if (leftDrawer != null && isDrawerOpen(leftDrawer)) {
            closeDrawer(leftDrawer);
            return true;
        }
        if (rightDrawer != null && isDrawerOpen(rightDrawer)) {
            closeDrawer(rightDrawer);
            return true;
        }
        if (toolbar != null && currentWebView != null && currentWebView.canGoBack()) {
            currentWebView.goBack();
            toolbar.set_can_back(currentWebView.canGoBack());
            toolbar.set_can_forward(currentWebView.canGoForward());
            return true;

        }
        return false;
    }

    /**
     * Removes the overlay at once with removeViewImmediate, drops the WindowManager reference and
     * saves night mode as off; it does nothing when no overlay is shown.
     */
    public void removeNightMask() {
        if (!nightMaskShown || nightMaskView == null) return;
        windowManager.removeViewImmediate(nightMaskView);
        windowManager = null;
        nightMaskView = null;
        nightMaskShown = false;
        AppSettings.getInstance().setNightMode(false);
    }

    /**
     * Membership uses ArrayList.indexOf, which compares with equals.
     */
    public boolean containsWebView(BrowserWebView w) {
        int index = webViews.indexOf(w);
        return (index >= 0);
    }

    // load url from outside
    public void loadUrl(String url) {
        searchListener.onNavigate(url);
    }

    /**
     * Tears down every open tab in webViews.
     */
    public void destroyWebView() {
        // The list itself is not cleared, so it still holds the destroyed views after this loop.
        for (BrowserWebView w : webViews) {
            w.stopLoading();
            w.onPause();
            w.destroy();
        }
    }

    public NavigationBar getToolbar() {
        return toolbar;
    }

    // Toggle full screen: hide or show the toolbars and lock or unlock the drawers
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            toolbarContainer.setVisibility(GONE);
            toolbar.setVisibility(GONE);

            ScreenUtils.setFullScreen(mainActivity, true);
            post(new Runnable() {
                @Override
                public void run() {
                    setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
                }
            });
        } else {
            toolbarContainer.setVisibility(VISIBLE);
            toolbar.setVisibility(VISIBLE);

            ScreenUtils.setFullScreen(mainActivity, false);

            setDrawerLockMode(LOCK_MODE_UNLOCKED);
        }
    }

    public void pauseWebView() {
        currentWebView.onPause();
    }

    public void resumeWebView() {
        currentWebView.onResume();
    }

    /**
     * Runs only when the open-ad count setting is non-zero and the run count has reached it. The
     * ad is created at most once, and not while the run time is below the server run time. With
     * ads position 1 the divider and ad are appended under the toolbar. Otherwise all three are
     * inserted at the toolbar's index: with the toolbar at 4 the order becomes second divider 4,
     * ad 5, divider 6, toolbar 7. A subscription hides them; the outline switch or showAdsAlways
     * shows them; otherwise they stay hidden.
     */
    public void refreshAd() {
        int runcount = AppSettings.getInstance().getRunCount();
        if (AppSettings.getInstance().getOpenAdCount() != 0) {
            if (runcount >= AppSettings.getInstance().getOpenAdCount()) {

                if (adView == null) {
                    if (AppSettings.getInstance().getRunTime() < AppSettings.getInstance().getServerRunTime()) {
                        return;
                    }

                    adView = AppConfig.createAdView(mainActivity, ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), new Callback() {
                        @Override
                        public void call() {

                        }
                    });
                    if (adView != null) {

                        int pos = contentLayout.indexOfChild(toolbar);

                        // This position check is made only when the ad is first created; later
                        // calls only change visibility.
                        if (AppSettings.getInstance().getAdsPos() == 1) {
                            adDivider = ViewFactory.createGradientTextView(mainActivity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(1)), new int[]{0xff255779, 0xff3e7492, 0xffa6c0cd});

                            contentLayout.addView(adDivider);
                            contentLayout.addView(adView);

                        } else {

                            adDivider = ViewFactory.createGradientTextView(mainActivity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(1)), new int[]{0xff255779, 0xff3e7492, 0xffa6c0cd});
                            contentLayout.addView(adDivider, pos);
                            contentLayout.addView(adView, pos);

                            dividerViewSecond = ViewFactory.createGradientTextView(mainActivity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(1)), new int[]{0xff255779, 0xff3e7492, 0xffa6c0cd});
                            contentLayout.addView(dividerViewSecond, pos);

                        }

                    }
                }
                // The creation above may have been skipped or may have returned null, in which
                // case there is nothing to show or hide.
                if (adView == null) {
                    return;
                }
                if (AppSettings.getInstance().isSubscription()) {
                    if (adView.getVisibility() != View.GONE) {
                        adView.setVisibility(View.GONE);
                        if (adDivider != null)
                            adDivider.setVisibility(View.GONE);
                        if (dividerViewSecond != null)
                            dividerViewSecond.setVisibility(View.GONE);
                    }
                } else if (AppSettings.getInstance().isOutlineSwitchAd() || AppConfig.showAdsAlways) {
                    adView.setVisibility(View.VISIBLE);
                    if (adDivider != null) adDivider.setVisibility(View.VISIBLE);
                    if (dividerViewSecond != null) dividerViewSecond.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                    if (adDivider != null) adDivider.setVisibility(View.GONE);
                    if (dividerViewSecond != null) dividerViewSecond.setVisibility(View.GONE);
                }
            }
        }

    }

    //Refresh windows List
    public void refreshWindowList() {
        // update multi-windows info
        rightDrawer.setWindowList(webViews);
    }

    public void updateYoutubeAd(String url) {
        if (adView == null) {
            ScreenUtils.logInfo("Sam updateyoutbue_ad = null");
            return;
        }
        if (AppSettings.getInstance().isSubscription()) {
            return;
        }
        int count = AppSettings.getInstance().getRunCount();
        ScreenUtils.logInfo("Sam updateyoutbue_ad  count = " + count);
        if (url != null && AppSettings.getInstance().isYoutubePlayClose() && count < AppSettings.getInstance().getYoutubePlayInCount()) {
            // The URL is lowercased first, so "YouTube.com" matches as well.
            if (url.toLowerCase().contains("youtube.com")) {
                if (adView.getVisibility() != View.INVISIBLE) {
                    adView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                }
            }
        } else {
            ScreenUtils.logInfo("Sam updateyoutbue_ad  View.VISIBLE ");
            if (adView.getVisibility() != View.VISIBLE) {
                adView.setVisibility(View.VISIBLE);
                adDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handlers are registered with the event codes they accept. mainUiEvent and settingEvent share
     * the group "group_main_ui" with different codes, and onDetachedFromWindow unregisters each
     * one, so events reach this layout only while it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register("group_favorite", favoriteEvent, 10001, 10002);
        EventBus.getInstance().register("group_open_url", openUrlEvent, 20001, 20002);
        EventBus.getInstance().register("group_change_UA", uaChangeEvent, 50001);
        EventBus.getInstance().register("group_main_menu", mainMenuEvent, 60001);
        EventBus.getInstance().register("group_win_event", windowEvent, 50003, 50004, 50005);
        EventBus.getInstance().register("group_main_ui", mainUiEvent, 70001, 70004);
        EventBus.getInstance().register("group_main_ui", settingEvent, 70002);
        visibilityListener.register(mainActivity);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister("group_favorite", favoriteEvent);
        EventBus.getInstance().unregister("group_open_url", openUrlEvent);
        EventBus.getInstance().unregister("group_change_UA", uaChangeEvent);
        EventBus.getInstance().unregister("group_main_menu", mainMenuEvent);
        EventBus.getInstance().unregister("group_win_event", windowEvent);
        EventBus.getInstance().unregister("group_main_ui", mainUiEvent);
        EventBus.getInstance().unregister("group_main_ui", settingEvent);
        visibilityListener.unregister();
    }

    /**
     * Tracks drawer motion. The right drawer pushes the content sideways, and a fully opened
     * drawer refreshes the left drawer's lists.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            if (drawerView instanceof BookmarkDrawer) {
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Focus returns to the page after any drawer closes, so key input goes to the web view
            // again.
            currentWebView.requestFocus();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (drawerView == leftDrawer) {
                leftSlideOffset = slideOffset;
            } else if (drawerView == rightDrawer) {
                rightSlideOffset = slideOffset;
                // Child 0 is contentLayout, the first view added in initLayout.
                View contentView = drawerLayout.getChildAt(0);

                if (rightDrawer.get_state() == 1) {
                    ViewTranslator.setTranslationX(contentView, -drawerView.getMeasuredWidth() * slideOffset);
                }
            }
            if (leftSlideOffset > 0f && rightSlideOffset > 0f) {
                bothDrawersSliding = true;
                return;
            } else if (bothDrawersSliding) {
                if ((leftSlideOffset == 1f && rightSlideOffset > 0f) || (leftSlideOffset > 0f && rightSlideOffset == 1f)) {
                    bothDrawersSliding = false;
                    drawerSlideOffset = 1f;
                } else if (leftSlideOffset == 0f && rightSlideOffset == 0f) {
                    bothDrawersSliding = false;
                    drawerSlideOffset = 0f;
                } else if (leftSlideOffset == 0f && rightSlideOffset > 0f) {
                    drawerSlideOffset = rightSlideOffset;
                } else if (rightSlideOffset == 0f && leftSlideOffset > 0f) {
                    drawerSlideOffset = leftSlideOffset;
                } else {
                    return;
                }
            } else {
                drawerSlideOffset = slideOffset;
            }

            // These thresholds absorb float offsets that stop just short of 1 or 0. Reaching the
            // near-open value refreshes the left drawer's bookmarks and More apps row each time it happens.
            if (drawerSlideOffset >= 0.995) {
                drawerOpen = true;
                leftDrawer.refreshBookmarks();
                leftDrawer.refreshMoreApps();
            } else if (drawerSlideOffset <= 0.005) {
                drawerOpen = false;
            }
        }
    };
    /**
     * One preview dialog is reused. Its status callback drops the sniff result and hides the tip
     * only when the message equals that result's page URL.
     */
    private OnClickListener downloadTipClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPopup == null) {
                mediaPopup = new DownloadPreviewDialog(mainActivity);
            }
            mediaPopup.setTask(sniffResult, new StatusCallback() {
                @Override
                public void onStatus(int statusCode, String msg) {
                    if (msg != null && msg.equals(sniffResult.pageUrl)) {
                        sniffResult = null;
                        downloadTip.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onComplete() {
                }
            });
            mediaPopup.show();
        }
    };
    /**
     * Opens the right drawer on tab 0, and only when it is closed and the activity's storage
     * permission check returns true.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDrawerOpen(rightDrawer)) {
                rightDrawer.setSelectedTab(0);
                if (mainActivity.checkStoragePermission()) {
                    openDrawer(rightDrawer);
                }
            }
        }
    };
    /**
     * Opens the left drawer under the same two conditions: it is closed and the storage permission
     * check passes.
     */
    private OnClickListener leftMenuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDrawerOpen(leftDrawer) && mainActivity.checkStoragePermission()) {
                openDrawer(leftDrawer);
            }
        }
    };
    /**
     * Shows dividerView when told the state is visible and hides it otherwise, but only when the
     * read-point setting is 1 and the view exists.
     */
    private NetworkListener visibilityListener = new NetworkListener() {
        @Override
        public void onNetworkChanged(boolean visible) {
            if (AppSettings.getInstance().getReadpoint() == 1 && dividerView != null) {
                dividerView.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    };
    /**
     * Lets the right drawer close itself when it reports completion.
     */
    private CompletionCallback rightMenuListener = new CompletionCallback() {
        @Override
        public void onComplete() {
            closeDrawer(rightDrawer);
        }
    };
    /**
     * Side menu actions. Most of them close the left drawer first, and those that start an
     * activity run only when ScreenUtils.isClickAllowed returns true.
     */
    private SideMenuView.SideMenuListener menuListener = new SideMenuView.SideMenuListener() {
        @Override
        public void onHomeClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            currentWebView.stopLoading();
            currentWebView.loadUrl("about:blank");
            toolbarContainer.setVisibility(View.GONE);
            AppConfig.adRefreshEnabled = false;
            addressBar.set_address("");
            addressBar.set_loading_state(3);
            addressBar.set_progress(0);
            addressBar.setFavicon(null);
            webContainer.setVisibility(View.GONE);
            homePage.setVisibility(View.VISIBLE);
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adDivider.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFeedbackClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            if (ScreenUtils.isClickAllowed()) {
                Intent intent = new Intent();
                // SENDTO with a mailto URI limits the chooser to apps that handle mail.
                intent.setAction("android.intent.action.SENDTO");
                intent.setData(Uri.parse("mailto:feedback@mail.example"));
                intent.putExtra("android.intent.extra.SUBJECT", mainActivity.getResources().getString(R.string.feedback));
                intent.putExtra("android.intent.extra.TEXT", "");
                mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.select_client)));
            }
        }

        @Override
        public void onSettingsClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            if (ScreenUtils.isClickAllowed()) {
                Intent intent = new Intent(mainActivity, AcySetting.class);
                mainActivity.startActivity(intent);
            }
        }

        // Uses loadUrlInCurrentWindow, which also resets the address bar and refreshes the window
        // list.
        @Override
        public void onBookmarkClick(String url) {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            tabManager.loadUrlInCurrentWindow(url);
        }

        @Override
        public void onShareClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            if (ScreenUtils.isClickAllowed()) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TEXT",
                        "Sharing a good application -> https://play.google.com/store/apps/details?id=" + mainActivity.getPackageName());
                intent.setType("text/plain");
                mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.select_client)));
            }
        }

        // Which 1 and 2 open two store pages; other values do nothing, and the drawer is left as
        // it is.
        @Override
        public void onPromoClick(int which) {
            if (which == 1) {
                mainActivity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.browser")));
            } else if (which == 2) {
                mainActivity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.browser.pro")));
            }
        }

        @Override
        public void onWifiShareClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            if (ScreenUtils.isClickAllowed()) {
                Intent intent = new Intent(mainActivity, AcyWifiShare.class);
                mainActivity.startActivity(intent);
            }
        }

        @Override
        public void onStoreClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            if (ScreenUtils.isClickAllowed()) {
                Intent intent = new Intent(mainActivity, AcyStorage.class);
                mainActivity.startActivity(intent);
            }
        }

        @Override
        public void onMoreAppsClick(ArrayList<AppSettings.ConfigEntry> list) {
            Intent intent = new Intent(mainActivity, MoreApps.class);
            intent.putExtra("list", list);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
            closeMenu(leftDrawer);
        }

        @Override
        public void onRemoveAdsClick() {
            // The billing result comes back to the activity under request code 10004.
            mainActivity.startActivityForResult(new Intent(mainActivity, BillingActivity.class), 10004);
        }

        @Override
        public void onMusicClick() {
            if (isDrawerOpen(leftDrawer)) {
                closeDrawer(leftDrawer);
            }
            menuDialog.show();
        }

        public void closeMenu(View view) {
            BrowserLayout.this.closeDrawer(view);
        }
    };
    /**
     * Address bar actions; every load goes to currentWebView.
     */
    private AddressBar.AddressBarListener searchListener = new AddressBar.AddressBarListener() {
        @Override
        public void onClearClicked() {
            if (bookmark == null) {
                BookmarkListView.openDialogWith(currentWebView.getTitle(), currentWebView.getUrl(), new ValueChecker<MediaItem>() {
                    @Override
                    public boolean accept(MediaItem arg, String errorMsg) {
                        String t = currentWebView.getUrl();
                        if (t == null || t.isEmpty()) {
                            return true;
                        }
                        if (arg == null) {
                            ToastUtil.show(mainActivity, mainActivity.getString(R.string.tip_operation_fail), true);
                            return false;
                        }
                        if (arg.date != null && arg.date.equals(t)) {
                            bookmark = arg;
                            addressBar.set_fav_state(true);
                        }
                        return true;
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {
                    }
                });
            } else {
                PopupDialog d_fav = PopupDialog.createConfirmDialog(mainActivity, mainActivity.getResources().getString(R.string.tip_del_bookmark), new StatusCallback() {
                    @Override
                    public void onComplete() {
                        if (bookmark != null) {
                            bookmarkStore.deleteVideo(mainActivity, bookmark.type);
                            EventBus.getInstance().post("group_main_menu", 60001);
                        }
                        bookmark = null;
                        addressBar.set_fav_state(false);
                    }

                    @Override
                    public void onStatus(int statusCode, String msg) {

                    }
                });
                d_fav.show();
            }
        }

        @Override
        public void onNavigate(String url) {
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adDivider.setVisibility(View.VISIBLE);
            }
            webContainer.setVisibility(View.VISIBLE);
            homePage.setVisibility(View.GONE);

            currentWebView.loadUrl(url);
            currentWebView.requestFocus();

            ScreenUtils.logInfo("on go url:" + url);
        }

        @Override
        public void onBackClicked() {
            currentWebView.stopLoading();
            currentWebView.requestFocus();
        }

        @Override
        public void onForwardClicked() {
            if (currentWebView.getUrl() != null) {
                currentWebView.reload();
            } else if (addressBar.get_address() != null) {
                currentWebView.loadUrl(addressBar.get_address());
            }
            currentWebView.requestFocus();
        }

        @Override
        public void onRefreshClicked() {
            addressBar.set_address("");
            addressBar.set_loading_state(0);
        }

        @Override
        public void onSearch(String query) {
            // The encoded query replaces %s. Searcher values other than 101 and 102 load nothing
            // but still move focus to the page.
            webContainer.setVisibility(View.VISIBLE);
            homePage.setVisibility(View.GONE);
            int pos = AppSettings.getInstance().getSearcher();
            if (pos == 101) {
                String searchUrl = "https://www.google.com/search?q=%s";
                String url = searchUrl.replace("%s", Uri.encode(query));
                currentWebView.loadUrl(url);
            } else if (pos == 102) {
                String searchUrl = "http://www.baidu.com/#ie=UTF-8&wd=%s";
                String url = searchUrl.replace("%s", Uri.encode(query));
                currentWebView.loadUrl(url);
            }
            currentWebView.requestFocus();
        }
    };
    /**
     * Bottom navigation bar actions.
     */
    private NavigationBar.NavigationListener toolbarListener = new NavigationBar.NavigationListener() {
        @Override
        public void onHomeClicked() {
            tipDialog.show();
        }

        @Override
        public void onFavClicked() {
            // Uses the same toggle as searchListener.onClearClicked: add through the dialog when
            // there is no bookmark, otherwise confirm and delete.
            if (bookmark == null) {
                BookmarkListView.openDialogWith(currentWebView.getTitle(), currentWebView.getUrl(), new ValueChecker<MediaItem>() {
                    @Override
                    public boolean accept(MediaItem arg, String errorMsg) {
                        String t = currentWebView.getUrl();
                        if (t == null || t.isEmpty()) {
                            return true;
                        }
                        if (arg == null) {
                            ToastUtil.show(mainActivity, mainActivity.getString(R.string.tip_operation_fail), true);
                            return false;
                        }
                        if (arg.date != null && arg.date.equals(t)) {
                            bookmark = arg;
                            addressBar.set_fav_state(true);
                        }
                        return true;
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {
                    }
                });
            } else {
                PopupDialog d_fav = PopupDialog.createConfirmDialog(mainActivity, mainActivity.getResources().getString(R.string.tip_del_bookmark), new StatusCallback() {
                    @Override
                    public void onComplete() {
                        if (bookmark != null) {
                            bookmarkStore.deleteVideo(mainActivity, bookmark.type);
                            EventBus.getInstance().post("group_main_menu", 60001);
                        }
                        bookmark = null;
                        addressBar.set_fav_state(false);
                    }

                    @Override
                    public void onStatus(int statusCode, String msg) {

                    }
                });
                d_fav.show();
            }
        }

        @Override
        public void onBackClicked() {
            if (currentWebView.canGoBack()) {
                webContainer.setVisibility(View.VISIBLE);
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                }
                homePage.setVisibility(View.GONE);
                currentWebView.goBack();

                toolbar.set_can_back(currentWebView.canGoBack());
                toolbar.set_can_forward(currentWebView.canGoForward());
                String url = currentWebView.getUrl();
                updateYoutubeAd(url);
            }
        }

        @Override
        public void onHomeLongClicked() {
            leftDrawer.goHome();
        }

        @Override
        public void onForwardClicked() {
            if (currentWebView.canGoForward()) {
                webContainer.setVisibility(View.VISIBLE);
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                }
                homePage.setVisibility(View.GONE);
                currentWebView.goForward();

                toolbar.set_can_back(currentWebView.canGoBack());
                toolbar.set_can_forward(currentWebView.canGoForward());
                String url = currentWebView.getUrl();
                updateYoutubeAd(url);
            }
        }

        @Override
        public void onMenuClicked() {
            if (ScreenUtils.isClickAllowed()) {
                if (bottomSheet != null && mainActivity.checkStoragePermission()) {
                    if (bottomSheet.isAdded()) return;
                    bottomSheet.show(mainActivity.getSupportFragmentManager(), "menu");
                }
            }

        }

        @Override
        public void onFavLongClicked() {
            if (ScreenUtils.isClickAllowed()) {
                Intent intent = new Intent(mainActivity, AcyStorage.class);
                mainActivity.startActivity(intent);
            }
        }
    };
    /**
     * Bottom-sheet actions; each one dismisses the sheet before acting.
     */
    private BottomMenuFragment.BottomMenuListener toolbarMenuListener = new BottomMenuFragment.BottomMenuListener() {
        @Override
        public void onSettingClick() {
            bottomSheet.dismiss();
            Intent intent = new Intent(mainActivity, AcySetting.class);
            mainActivity.startActivity(intent);
        }

        @Override
        public void onDownloadClick() {
            bottomSheet.dismiss();
            Intent intent = new Intent(mainActivity, AcyStorage.class);
            mainActivity.startActivity(intent);
        }

        @Override
        public void onFeedbackClick() {
            bottomSheet.dismiss();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SENDTO");
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra("android.intent.extra.SUBJECT", mainActivity.getResources().getString(R.string.feedback));
            intent.putExtra("android.intent.extra.TEXT", "");
            mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.select_client)));
        }

        @Override
        public void onShareClick() {
            bottomSheet.dismiss();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT",
                    "Sharing a good application -> https://play.google.com/store/apps/details?id=" + mainActivity.getPackageName());
            intent.setType("text/plain");
            mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.select_client)));
        }

        @Override
        public void onMusicClick() {
            bottomSheet.dismiss();
            menuDialog.show();
        }

        @Override
        public void onHomepageClick() {
            bottomSheet.dismiss();
            currentWebView.stopLoading();
            currentWebView.loadUrl("about:blank");
            toolbarContainer.setVisibility(View.GONE);
            AppConfig.adRefreshEnabled = false;
            addressBar.set_address("");
            addressBar.set_loading_state(3);
            addressBar.set_progress(0);
            addressBar.setFavicon(null);
            webContainer.setVisibility(View.GONE);
            homePage.setVisibility(View.VISIBLE);
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adDivider.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRemoveAdClick() {
            bottomSheet.dismiss();
            mainActivity.startActivityForResult(new Intent(mainActivity, BillingActivity.class), 10004);
        }
    };
    /**
     * One callback object is shared by every web view this layout creates; it tells them apart by
     * comparing against currentWebView.
     */
    private BrowserWebView.BrowserListener webViewCallback = new WebViewCallbacks(this);
    /**
     * Turns sniffed media into download tasks and shows the download tip for a sniff result.
     */
    private VideoSniffer.SniffListener mediaListener = new VideoSniffer.SniffListener() {
        @Override
        public void onStreamFound(String mimeType, String url, long size, String title, FileEntry info) {
            String cleaned = UrlUtils.cleanFileName(title);
            String fileName = !UrlUtils.isValidFileName(cleaned) ? UrlUtils.toValidFileName(cleaned) : cleaned;
            String subtype = mimeType.substring(mimeType.lastIndexOf('/') + 1);
            if (mimeType.startsWith("video/")) {
                DownloadManager.addSizedTask(2000, MediaType.codeFromSuffix(subtype), fileName, url, size, referer, null);
            } else if (mimeType.startsWith("audio/")) {
                DownloadManager.addSizedTask(3000, MediaType.codeFromSuffix(subtype), fileName, url, size, referer, null);
            } else if (mimeType.equals("m3u8")) {
                String label = null;
                String infoTitle = info.title;
                if (infoTitle != null && infoTitle.length() > 0) {
                    label = info.title;
                } else {
                    String infoName = info.path;
                    if (infoName != null && infoName.length() > 0) {
                        label = info.path;
                    }
                }
                DownloadManager.addM3u8Task(fileName, url, referer, label, info.selected);
            }
        }

        @Override
        public void onMediaFound(String mimeType, String url, long size, String title) {
            String cleaned = UrlUtils.cleanFileName(title);
            String fileName = !UrlUtils.isValidFileName(cleaned) ? UrlUtils.toValidFileName(cleaned) : cleaned;
            String subtype = mimeType.substring(mimeType.lastIndexOf('/') + 1);
            if (mimeType.startsWith("video/")) {
                DownloadManager.addSizedTask(2000, MediaType.codeFromSuffix(subtype), fileName, url, size, referer, null);
            } else if (mimeType.startsWith("audio/")) {
                DownloadManager.addSizedTask(3000, MediaType.codeFromSuffix(subtype), fileName, url, size, referer, null);
            } else if (mimeType.equals("m3u8")) {
                DownloadManager.addM3u8Task(fileName, url, referer, null, Boolean.FALSE);
            }
        }

        @Override
        public void onSniffed(VideoSniffer.SniffResult result) {
            sniffResult = result;
            post(new Runnable() {
                @Override
                public void run() {
                    if (downloadTip.getVisibility() == View.GONE) {
                        downloadTip.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };
    private boolean menuCollapsed;
    /**
     * Event 10001 adopts an added item as the bookmark when its date field equals the current URL.
     * Event 10002 re-checks the store when a bookmark is set and updates the star from the result.
     */
    private EventBus.EventHandler favoriteEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            if (what == 10001) {
                MediaItem item = (MediaItem) params[0];
                if (item != null) {
                    String itemUrl = item.date;
                    if (itemUrl != null && itemUrl.equals(currentWebView.getUrl())) {
                        bookmark = item;
                        addressBar.set_fav_state(true);
                    }
                }
            } else if (what == 10002 && bookmark != null) {
                bookmark = bookmarkStore.getVideoByUrl(mainActivity, currentWebView.getUrl().toLowerCase());
                if (bookmark == null) {
                    addressBar.set_fav_state(false);
                } else {
                    addressBar.set_fav_state(true);
                }
            }
        }
    };
    /**
     * Event 20001 opens typed input: the text is trimmed, null or empty input is ignored, and
     * input that resolves to a URL is navigated, otherwise searched. Event 20002 loads the given
     * URL as is, with no resolution.
     */
    private EventBus.EventHandler openUrlEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            if (what == 20001) {
                toolbarContainer.setVisibility(View.VISIBLE);
                AppConfig.adRefreshEnabled = true;
                tipDialog.dismiss();
                String value = (String) params[0];
                if (value == null) {
                    return;
                }
                String input = value.trim();
                if (input.equals("")) {
                    return;
                }
                String url = UrlUtils.resolveUrlOrSearch(input, false, null);
                if (url != null) {
                    searchListener.onNavigate(url);
                } else {
                    searchListener.onSearch(input);
                }
            } else if (what == 20002) {
                toolbarContainer.setVisibility(View.VISIBLE);
                AppConfig.adRefreshEnabled = true;
                homePage.setVisibility(View.GONE);
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                }
                webContainer.setVisibility(View.VISIBLE);
                String url = (String) params[0];
                currentWebView.loadUrl(url);
                currentWebView.requestFocus();
            }
        }
    };
    /**
     * Event 60001 reloads the left drawer's bookmark list; it is posted after a bookmark is
     * deleted.
     */
    private EventBus.EventHandler mainMenuEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            if (what == 60001 && leftDrawer != null) {
                leftDrawer.refreshBookmarks();
            }
        }
    };
    /**
     * Window events carry up to two Integer params, and a missing one counts as 0; -1 in a used
     * slot cancels the action. 50003 closes tab first with current tab second, 50004 creates a tab
     * after index first, 50005 switches to first from second. For example, 50004 with params (2)
     * inserts the new tab at index 3.
     */
    private EventBus.EventHandler windowEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            Integer second = 0;
            Integer first;
            if (params.length > 0) {
                first = (Integer) params[0];
            } else {
                first = second;
            }
            if (params.length > 1) {
                second = (Integer) params[1];
            }
            if (first != null && second != null) {
                if (what == 50003) {
                    if (first.intValue() != -1 && second.intValue() != -1) {
                        tabManager.closeWindow(first, second);
                    }
                } else if (what == 50004) {
                    if (first.intValue() != -1) {
                        tabManager.createWindow(first);
                    }
                } else if (what == 50005 && first.intValue() != -1 && second.intValue() != -1) {
                    tabManager.switchWindow(first, second);
                }
            }
        }
    };
    /**
     * 70001 adds or removes the night overlay from a Boolean param; 70004 with state 1 makes the
     * ad INVISIBLE, and any other state makes it visible.
     */
    private EventBus.EventHandler mainUiEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            if (what == 70001) {
                if ((Boolean) params[0]) {
                    addNightMask();
                } else {
                    removeNightMask();
                }
            } else if (what == 70004) {
                Integer state = (Integer) params[0];
                if (adView == null) {
                    return;
                }
                if (state.intValue() == 1) {
                    adView.setVisibility(View.INVISIBLE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Only saves the full-screen setting; it does not call setFullscreen.
     */
    private EventBus.EventHandler settingEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            if (what == 70002) {
                if ((Boolean) params[0]) {
                    AppSettings.getInstance().setFullscreen(true);
                } else {
                    AppSettings.getInstance().setFullscreen(false);
                }
            }
        }
    };
    /**
     * Any code in the "group_change_UA" group reapplies the user agent from settings.
     */
    private EventBus.EventHandler uaChangeEvent = new EventBus.EventHandler() {
        @Override
        public void onEvent(int what, Object... params) {
            updateUserAgent();
        }
    };
    /**
     * Always this layout, assigned in the constructor; the drawer listener reads its child 0.
     */
    private DrawerLayout drawerLayout;
    /**
     * Tab order as shown in the right drawer; event positions are indexes into this list, and
     * currentWebView is one of its entries.
     */
    private ArrayList<BrowserWebView> webViews;

    /**
     * Toggles a collapsed state that hides or shows both the address-bar row and the navigation
     * bar, and swaps menuToggle's pressed and normal drawables to match.
     */
    private View.OnClickListener menuToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!menuCollapsed) {
                menuCollapsed = true;
                toolbarContainer.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, mainActivity.getResources().getDrawable(R.mipmap.abu));
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, mainActivity.getResources().getDrawable(R.mipmap.abv));
                menuToggle.setBackground(stateListDrawable);

            } else {

                menuCollapsed = false;
                toolbarContainer.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, mainActivity.getResources().getDrawable(R.mipmap.abs));
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, mainActivity.getResources().getDrawable(R.mipmap.abt));
                menuToggle.setBackground(stateListDrawable);
            }
        }
    };

    /**
     * Set to the most recently constructed layout; it is static, so it outlives the view unless it
     * is replaced.
     */
    public static BrowserLayout instance;


    /**
     * Tab operations driven by windowEvent and the side menu; all of them act on the outer
     * layout's fields.
     */
    public class WebTabManager {
        /**
         * Switches to tab newpos when oldpos is still the index of currentWebView; a stale oldpos
         * or the same position does nothing. The old view is made INVISIBLE rather than removed,
         * so it keeps its page and keeps loading. The address bar, arrows, favicon and star are
         * then rebuilt from the state stored on the new view, and its custom view, if any, is
         * shown again or hidden.
         */
        public void switchWindow(int newpos, int oldpos) {
            if (isDrawerOpen(rightDrawer)) {
                closeDrawer(rightDrawer);
            }
            if (newpos == oldpos) return;

            if (webViews.indexOf(currentWebView) != oldpos) {
                ScreenUtils.logInfo("SamLee weber = " + webViews.indexOf(currentWebView) + " | oldpos = " + oldpos);
                return;
            }

            webContainer.setVisibility(View.VISIBLE);
            homePage.setVisibility(View.GONE);

            currentWebView.setVisibility(View.INVISIBLE);
            // An index outside the list throws here; a null entry only logs.
            BrowserWebView w = webViews.get(newpos);
            if (w != null) {
                currentWebView = w;
                currentWebView.setVisibility(View.VISIBLE);

                Bitmap icon = currentWebView.get_bitmap();
                boolean website_icon = currentWebView.hasWebsiteIcon();
                boolean finished = currentWebView.isStarred();

                int progress = currentWebView.getProgress();
                WebChromeClient.CustomViewCallback cb = currentWebView.getCallback();
                boolean bb = currentWebView.isCustomViewHidden();
                String current_url = currentWebView.getUrl();

                updateYoutubeAd(current_url);

                String address = addressBar.get_address();

                if (currentWebView.isLoadFinished()) {
                    if (current_url != null) {
                        addressBar.set_address(current_url);
                    } else {
                        addressBar.set_address(address);
                    }
                    addressBar.set_loading_state(3);
                    addressBar.set_progress(0);
                    ScreenUtils.logInfo("SamLee progress1 100");
                } else {
                    if (current_url != null) {
                        addressBar.set_address(current_url);
                    } else {
                        addressBar.set_address(address);
                    }
                    // A non-zero progress selects loading state 3; at 0 the previous state is
                    // left.
                    if (progress != 0)
                        addressBar.set_loading_state(3);
                    addressBar.set_progress(progress);
                    ScreenUtils.logInfo("SamLee progress = " + progress);
                }
                //set can back or forward
                toolbar.set_can_back(currentWebView.canGoBack());
                toolbar.set_can_forward(currentWebView.canGoForward());
                //set fav
                addressBar.set_fav_state(finished);
                if (!website_icon) {
                    addressBar.setFavicon(null);
                } else {
                    addressBar.setFavicon(icon);
                }
                // The star is finally decided by a fresh store lookup, which replaces the
                // isStarred value set just above.
                if (current_url != null)
                    bookmark = bookmarkStore.getVideoByUrl(mainActivity, current_url.toLowerCase());
                else
                    bookmark = null;
                addressBar.set_fav_state((bookmark != null));
                // A stored custom-view callback means the tab had a full-screen view. Any active
                // one is hidden first, then the tab's callback is adopted. If the tab recorded a
                // hide, event 30002 is posted with a callback that hides it; otherwise event 30001
                // is posted with the stored view to show it.
                if (cb != null) {

                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }

                    customViewCallback = cb;
                    if (bb) {
                        EventBus.getInstance().post("group_web_video", 30002, new Callback() {
                            @Override
                            public void call() {
                                if (customViewCallback != null) {
                                    customViewCallback.onCustomViewHidden();
                                    customViewCallback = null;
                                }
                            }
                        });
                    } else {
                        View v = w.get_view();
                        EventBus.getInstance().post("group_web_video", 30001, v);
                    }
                }
            } else
                ScreenUtils.logInfo("SamLee weber is null");

        }

        /**
         * Opens a new tab right after index pos: with [A, B] and pos 0 the list becomes [A, new,
         * B], and the new view becomes current. The old view is made INVISIBLE, the address bar is
         * reset, and the new view loads AppConfig.newTabHomeUrl when it is set. The toolbar count
         * is updated from the list size.
         */
        public void createWindow(int pos) {
            if (isDrawerOpen(rightDrawer)) {
                closeDrawer(rightDrawer);
            }
            String homepage = AppSettings.getInstance().getMainPage();
            MediaItem item = new MediaItem();
            item.date = homepage;

            homePage.setVisibility(View.GONE);
            webContainer.setVisibility(View.VISIBLE);
            addressBar.set_address("");
            addressBar.set_loading_state(3);
            addressBar.set_progress(0);
            addressBar.setFavicon(null);

            currentWebView.setVisibility(View.INVISIBLE);
            currentWebView = new BrowserWebView(mainActivity, webViewCallback);
            currentWebView.setLayoutParams(ScreenUtils.matchParentLayoutParams());

            ScreenUtils.logInfo("vevSam createWin fl_webview.getChildCount() = " + webContainer.getChildCount() + " list_weber.size() = " + webViews.size());
            int count = webContainer.getChildCount();
            // Inserting before the download tip keeps the tip views and the progress bar drawn
            // above the new page.
            webContainer.addView(currentWebView, webContainer.indexOfChild(downloadTip));

            ScreenUtils.makeFocusableOnTouch(currentWebView);

            currentWebView.requestFocus();

            if (AppConfig.newTabHomeUrl != null) {
                currentWebView.loadUrl(AppConfig.newTabHomeUrl);
            }
            // An index above the list size throws IndexOutOfBoundsException, after the view was
            // already added to the container.
            webViews.add(pos + 1, currentWebView);
            //update multi windows number
            int count1 = webViews.size();
            toolbar.setColumnCount(count1);
        }

        /**
         * Closes tab close_pos when more than one tab is open and the index is in range. When the
         * closed tab was current, the tab now at that index becomes current, or the one before it
         * when the last tab was closed. For example, with [A, B, C], closing 2 while current is 2
         * makes B current. Otherwise currentWebView keeps the same object, so the shifted indexes
         * do not matter.
         */
        public void closeWindow(int close_pos, int cur_pos) {
            if (isDrawerOpen(rightDrawer)) {
                closeDrawer(rightDrawer);
            }
            int count = webViews.size();
            if (count > 1 && close_pos >= 0 && close_pos < count) {
                BrowserWebView w = webViews.get(close_pos);
                w.reload();
                w.removeAllViews();
                w.destroy();

                webContainer.removeView(w);
                webViews.remove(close_pos);

                ScreenUtils.logInfo("vevSam =============================");
                ScreenUtils.logInfo("vevSam index1 = " + close_pos + " cur_pos = " + cur_pos);
                ScreenUtils.logInfo("vevSam fl_webview.getChildCount()1 = " + webContainer.getChildCount() + " list_weber.size() = " + webViews.size());

                if (cur_pos == close_pos) {
                    if (close_pos >= webViews.size()) {
                        --close_pos;
                    }
                    webViews.get(close_pos).setVisibility(View.VISIBLE);
                    currentWebView = webViews.get(close_pos);
                }
            }

            //update multi windows number

            toolbar.setColumnCount(webViews.size());
        }

        /**
         * Loads into the current tab after resetting the address bar to the new URL, with no
         * favicon and progress 0.
         */
        public void loadUrlInCurrentWindow(String url) {
            currentWebView.stopLoading();
            addressBar.set_address(url);
            addressBar.set_loading_state(3);
            addressBar.set_progress(0);
            addressBar.setFavicon(null);
            currentWebView.loadUrl(url);
            refreshWindowList();
        }
    }
}
