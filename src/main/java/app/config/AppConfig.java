package app.config;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import app.prefs.AppSettings;
import app.ui.Callback;
import app.ui.ImageDownloader;
import app.ui.ScreenUtils;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.util.SkuDetails2;

/**
 * The app's shared state: its context and front activity, the storage folders, the browser's
 * settings, the subscription plans and the ad switches and helpers.
 */
public class AppConfig {

    public static Context appContext;
    public static Activity currentActivity;

    // ---- storage ----

    /** The app's folder under external storage, the default download and export root. */
    public static final String appFolderName = "VideoDownloader";
    /** Downloads live under rootDir/user; video thumbnails in thumbDir. Null until storage is granted. */
    public static File rootDir;
    public static File thumbDir;
    /** Set only when the chosen folder can't be written: downloads then go to the app's own external folder. */
    public static File exportDir;
    /** Favicons, named by host, and temporary files; both in the app's private storage. */
    public static File iconDir;
    public static File cacheDir;
    private static boolean storageGranted;

    // ---- browser ----

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.99 Mobile Safari/537.36";
    public static String defaultUserAgent = USER_AGENT;
    public static String userAgent = USER_AGENT;
    /** Reports each video of the page to the page's "jsbridge" interface. */
    public static final String injectedScript = "(function(){var v=document.getElementsByTagName('video');"
            + "for(var i=0;i<v.length;i++){var s=v[i].currentSrc||v[i].src;"
            + "if(!s){var o=v[i].getElementsByTagName('source');if(o.length)s=o[0].src;}"
            + "if(s&&window.jsbridge)jsbridge.onInfo(s,location.href,s);}})()";
    /** Set by AppSettings.getMainPage from the region. */
    public static String mainPageUrl;
    /** What a new tab opens; null for a blank tab. */
    public static String newTabHomeUrl;
    public static final String bookmarksAsset = "bookmarks/bookmarks.json";
    public static final String defaultIconAsset = "bookmarks/default.png";
    /** 1 in mainland China, where the Baidu main page and search are the defaults; 0 elsewhere. */
    public static int regionCode;
    public static ImageDownloader imageDownloader;

    // ---- billing ----

    /** The plans SubscriptionView offers: a week, a month, three months, six months, a year. */
    public static final String[] skus = {"sub_week", "sub_month", "sub_three_month", "sub_six_month", "sub_year"};
    /** The details of each subscribed plan, by id. */
    public static HashMap<String, SkuDetails2> skuDetails = new HashMap<>();

    // ---- ads ----

    /** The remote config's switch for every ad. */
    public static boolean switchAd = true;
    public static boolean adsEnabled = true;
    /** Whether a page start may update the YouTube ad; the browser turns it off while a panel covers the page. */
    public static boolean adRefreshEnabled = true;
    public static boolean showAdsAlways;
    private static final Set<AdView> banners = Collections.newSetFromMap(new WeakHashMap<AdView, Boolean>());

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        AppSettings.init(appContext);
    }

    public static void setup(Context context) {
        regionCode = "CN".equals(Locale.getDefault().getCountry()) ? 1 : 0;
        defaultUserAgent = WebSettings.getDefaultUserAgent(context);
        userAgent = defaultUserAgent;
        applyMainPage(AppSettings.getInstance().getMainPage());
        iconDir = new File(context.getFilesDir(), "icon");
        iconDir.mkdirs();
        cacheDir = context.getCacheDir();
        imageDownloader = new ImageDownloader();
    }

    public static void applyMainPage(String url) {
        newTabHomeUrl = url;
    }

    public static void applyTheme(Activity activity, View view) {
        view.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
    }

    // ---- storage ----

    /** Called once the storage permission is known to be held. */
    public static void initStorage(Activity activity) {
        storageGranted = true;
        reinitStorage(activity);
    }

    /** Called when the user has just granted the storage permission. */
    public static void grantStorage(Activity activity) {
        storageGranted = true;
        reinitStorage(activity);
    }

    public static boolean isStorageGranted() {
        return storageGranted;
    }

    /** Points the folders at the download folder that the settings name, creating them. */
    public static void reinitStorage(Context context) {
        rootDir = new File(AppSettings.getInstance().getExportDir());
        exportDir = null;
        if ((!rootDir.isDirectory() && !rootDir.mkdirs()) || !rootDir.canWrite()) {
            exportDir = context.getExternalFilesDir(null);
            rootDir = exportDir;
        }
        thumbDir = new File(rootDir, ".thumb");
        thumbDir.mkdirs();
    }

    public static boolean isExportLocked() {
        return exportDir != null;
    }

    /** Exports go through the system folder picker when the app can't write shared folders itself. */
    public static boolean useDocumentTree() {
        return isExportLocked();
    }

    // ---- ads ----

    /**
     * A banner, or null for a subscriber or while ads are switched off. The stand-in ad service
     * has no fill, so onNoAd is called once its load fails.
     */
    public static AdView createAdView(Activity activity, ViewGroup.LayoutParams params, final Callback onNoAd) {
        if (!adsAllowed()) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setLayoutParams(params);
        adView.setAdUnitId(AppSettings.getInstance().getBannerId());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (onNoAd != null) {
                    onNoAd.call();
                }
            }
        });
        adView.loadAd();
        banners.add(adView);
        return adView;
    }

    /** Puts a banner at the top (position 0) or the bottom of the container. */
    public static void showAd(Activity activity, ViewGroup container, int position, int bannerType, Callback onNoAd) {
        AdView adView = createAdView(activity, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), onNoAd);
        if (adView != null) {
            container.addView(adView, position == 0 ? 0 : container.getChildCount());
        }
    }

    /** The stand-in ad service has no interstitial to offer, so the preload ends at once with no ad. */
    public static void preloadInterstitial(Activity activity, Callback onNoAd) {
        if (adsAllowed() && onNoAd != null) {
            onNoAd.call();
        }
    }

    public static void onWindowAttached(Activity activity, Callback onNoAd) {
        preloadInterstitial(activity, onNoAd);
    }

    public static void onAppPause(Activity activity) {
        for (AdView banner : banners) {
            banner.pause();
        }
    }

    public static void onAppResume(Activity activity) {
        for (AdView banner : banners) {
            banner.resume();
        }
    }

    private static boolean adsAllowed() {
        return switchAd && !AppSettings.getInstance().isSubscription();
    }

    // ---- other ----

    public static void runAfterRestart(Activity activity, Callback callback) {
        callback.call();
    }

    public static void countEvent(String name) {
        ScreenUtils.logInfo("event: " + name);
    }
}
