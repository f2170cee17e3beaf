/*
 * Receives events from the browser's web views and applies them to BrowserLayout. Events from
 * currentWebView update the address bar, toolbar arrows, progress bar, bookmark star and history.
 * Events from any other view go to handleBackgroundWebEvent with a type number (1 start, 2 finish,
 * 3 progress, 4 title, 5 icon, 6 show and 7 hide custom view). Intercepted URLs become sniff tasks
 * for DownloadManager, file downloads become typed tasks, and full-screen views are passed through
 * the EventBus group "group_web_video".
 */
package app.apk.list;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.browser.BrowserWebView;
import app.download.DownloadManager;
import app.download.VideoSniffer;
import app.ui.BitmapTracker;
import app.ui.EventBus;
import app.ui.ScreenUtils;
import app.ui2.PictureSaveDialog;

import java.io.File;
import java.util.regex.Pattern;

import app.config.AppConfig;

import lion.FileUtils;

import app.ui.UrlUtils;

class WebViewCallbacks implements BrowserWebView.BrowserListener {

   /**
    * Layout whose shared fields (currentWebView, addressBar, progressBar, pageTitle, referer and
    * others) these callbacks read and write.
    */
   final  BrowserLayout browserLayout;

    WebViewCallbacks(BrowserLayout layout)
    {
        browserLayout = layout;

    }

    @Override
    public void onIconReceived(WebView value, Bitmap icon) {
        String url1 = value.getUrl();
        if (url1 != null && !url1.isEmpty()) {
            browserLayout.updateYoutubeAd(url1);
        }

        if (browserLayout.currentWebView != value) {
            // ----------BACKGROUND WEBER LOGIC-----------------
            browserLayout.handleBackgroundWebEvent((BrowserWebView) value, 5, icon);
            browserLayout.refreshWindowList();
            return;
        }
        // ----------MAIN WEBER LOGIC-----------------
        browserLayout.iconSaved = true;

        // release page icon if not null
        if (browserLayout.pageIcon != null && !browserLayout.pageIcon.isRecycled()) {
            browserLayout.pageIcon.recycle();
            browserLayout.pageIcon = null;
        }
        if (icon == null || icon.isRecycled()) {
            browserLayout.addressBar.setFavicon(null);
        } else {
            browserLayout.pageIcon = icon;
            browserLayout.addressBar.setFavicon(browserLayout.pageIcon);
            // Saved under a name derived from the URL, and only when storage is mounted, the icon
            // directory exists and no file with that name exists yet.
            if (FileUtils.isExternalStorageMounted()) {
                if (AppConfig.iconDir.exists()) {
                    String imageName = UrlUtils.getFileNameFromUrl(value.getUrl());
                    if (imageName != null) {
                        File imageFile = new File(AppConfig.iconDir, imageName);
                        if (!imageFile.exists()) {
                            BitmapTracker.compressAndSave(browserLayout.pageIcon, 1024 * 1024, imageFile.getAbsolutePath());
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onPageStarted2(WebView value, String url, Bitmap icon) {
        browserLayout.linkScanned = false;

        if (AppConfig.adRefreshEnabled) {
            browserLayout.updateYoutubeAd(url);
        }
        if (browserLayout.currentWebView != value) {
            // ----------BACKGROUND WEBER LOGIC-----------------
            browserLayout.handleBackgroundWebEvent((BrowserWebView) value, 1, url);
            return;
        }
        // Cleared so that a page which sends no icon loses the previous page's favicon when it
        // finishes.
        browserLayout.iconSaved = false;
        browserLayout.addressBar.set_address(url);
        browserLayout.addressBar.set_loading_state(2);

        //Update Back & forward
        browserLayout.toolbar.set_can_back(browserLayout.currentWebView.canGoBack());
        browserLayout.toolbar.set_can_forward(browserLayout.currentWebView.canGoForward());

        // A null URL would throw here, since it is lowercased for the lookup.
        browserLayout.bookmark = browserLayout.bookmarkStore.getVideoByUrl(browserLayout.mainActivity, url.toLowerCase());
        browserLayout.addressBar.set_fav_state(browserLayout.bookmark != null);
    }

    @Override
    public void onHideCustomView2(BrowserWebView value) {
        if (browserLayout.currentWebView != value) {
            browserLayout.handleBackgroundWebEvent(value, 7);
            return;
        }
        EventBus.getInstance().post("group_web_video", 30002, new CustomViewHideCallback(this));
    }

    @Override
    public boolean onProgressUpdate(WebView value, int newProgress) {
        if (browserLayout.currentWebView != value) {
            // ----------BACKGROUND WEBER LOGIC-----------------
            browserLayout.handleBackgroundWebEvent((BrowserWebView) value, 3, newProgress);
            return true;
        }
        // ----------MAIN WEBER LOGIC-----------------
        browserLayout.currentWebView.setProgress(newProgress);
        browserLayout.addressBar.set_progress(newProgress);
        LinearLayout l = (LinearLayout) browserLayout.addressBar.getParent();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();

        if (lp.topMargin < 0) {
            if (newProgress == 100) {
                browserLayout.progressBar.setProgress(newProgress);
                browserLayout.postDelayed(new HideProgressDelayed(this), 500);
            } else {
                if ( browserLayout.progressBar.getVisibility() == View.GONE) {
                     browserLayout.progressBar.setVisibility(View.VISIBLE);
                }
                 browserLayout.progressBar.setProgress(newProgress);
            }

        } else {
            if (newProgress == 100) {
                 browserLayout.progressBar.setProgress(newProgress);
                 browserLayout.postDelayed(new HideProgressAfterLoad(this), 500);
            } else {
                 browserLayout.progressBar.setVisibility(View.VISIBLE);
                 browserLayout.progressBar.setProgress(newProgress);
            }
        }
        return true;
    }

    @Override
    public void onMediaDownload(String title, String url, String referer) {
        ScreenUtils.logInfo("on intercept:" + url);
        DownloadManager.pushEvent(new VideoSniffer.SniffTask(url, title, referer));
    }

    @Override
    public void onFileDownload(String extendName, String downloadUrl, String fileName, int fileSize, String refererUrl) {
        if (extendName.equals("apk")) {
            DownloadManager.addTypedTask(5000, "apk", fileName, downloadUrl, fileSize, refererUrl);
        } else if (extendName.equals("txt") || extendName.equals("doc") || extendName.equals("docx") || extendName.equals("pdf") || extendName.equals("xls") || extendName.equals("xlsx") || extendName.equals("ppt") || extendName.equals("pptx") || extendName.equals("pps") || extendName.equals("xlt") || extendName.equals("xlts") || extendName.equals("dot") || extendName.equals("dotx")) {
            DownloadManager.addTypedTask(4000, extendName, fileName, downloadUrl, fileSize, refererUrl);
        } else {
            DownloadManager.addTypedTask(6000, extendName, fileName, downloadUrl, fileSize, refererUrl);
        }
    }

    @Override
    public void onTitleReceived(WebView value, String title) {
        ScreenUtils.logInfo(">>>>>>>>>>>>>:" + title);
        browserLayout.pageTitle = title;

        if (browserLayout.currentWebView != value) {
            // ----------BACKGROUND WEBER LOGIC-----------------
            browserLayout.handleBackgroundWebEvent((BrowserWebView) value, 4, browserLayout.pageTitle);
            ScreenUtils.logInfo("Sam update_multi_win_list");
            browserLayout.refreshWindowList();
            return;
        }

        browserLayout.addressBar.set_address(value.getUrl());
        ((BrowserWebView) value).set_Title(browserLayout.pageTitle);

        browserLayout.refreshWindowList();
    }

    @Override
    public void onShowCustomView2(BrowserWebView value, View v, WebChromeClient.CustomViewCallback cb) {
        if (browserLayout.currentWebView != value) {
            // ----------BACKGROUND WEBER LOGIC-----------------
            ScreenUtils.logInfo("Sam on_show_customview1" );
            browserLayout.handleBackgroundWebEvent(value, 6, v, cb);
            return;
        }
        ScreenUtils.logInfo("Sam on_show_customview2" );

        if ( browserLayout.customViewCallback != null) {
            ScreenUtils.logInfo("Sam on_show_customview3" );
            browserLayout.customViewCallback.onCustomViewHidden();
             browserLayout.customViewCallback = null;
            return;
        }

        browserLayout.customViewCallback = cb;
        EventBus.getInstance().post("group_web_video", 30001, v);
    }

    @Override
    public void onImageFound(String imgurl) {
        if (browserLayout.loadingPopup == null) {
             browserLayout.loadingPopup = new PictureSaveDialog(browserLayout.mainActivity);
        }
        if ( browserLayout.loadingPopup.isShowing()) {
            return;
        }
         browserLayout.loadingPopup.show();
         browserLayout.loadingPopup.startDownload(imgurl);
    }

    @Override
    public void onPageFinished2(WebView value, String url) {
        if (browserLayout.currentWebView != value) {
            // ----------BACKGROUND WEBER LOGIC-----------------
            browserLayout.handleBackgroundWebEvent((BrowserWebView) value, 2, url);
            return;
        }
        // ----------MAIN WEBER LOGIC-----------------

        String originalurl = value.getOriginalUrl();
        String currenturl = value.getUrl();
        if (currenturl != null && currenturl.compareTo(url) != 0) {
            browserLayout.addressBar.set_address(url);
        } else
            browserLayout.addressBar.set_address(url);

        browserLayout.addressBar.set_address(url);
        browserLayout.addressBar.set_loading_state(3);
        browserLayout.addressBar.set_progress(100);

        //Update Back & forward
        browserLayout.toolbar.set_can_back(browserLayout.currentWebView.canGoBack());
        browserLayout.toolbar.set_can_forward(browserLayout.currentWebView.canGoForward());

        browserLayout.bookmark = browserLayout.bookmarkStore.getVideoByUrl(browserLayout.mainActivity, url.toLowerCase());
        browserLayout.addressBar.set_fav_state((browserLayout.bookmark != null));

        if (browserLayout.progressBar.getVisibility() == View.VISIBLE) {
            browserLayout.progressBar.setVisibility(View.GONE);
        }
        ((BrowserWebView) value).set_finishloaded(true);
        // iconSaved is false when no icon arrived after onPageStarted2 cleared it.
        if (!browserLayout.iconSaved) {
            browserLayout.addressBar.setFavicon(null);
        }

        //-----history logic ---------------
        browserLayout.pageTitle = value.getTitle();
        String imageName = UrlUtils.getFileNameFromUrl(url);
        // The history row is written only when a file name can be derived from the URL and the
        // page has a title.
        if (imageName != null && browserLayout.pageTitle != null) {
            File imageFile = new File(AppConfig.iconDir, imageName);
            browserLayout.historyStore.recordHistory(browserLayout.mainActivity, browserLayout.pageTitle, url, imageFile.getAbsolutePath());
        }

        if (!browserLayout.linkScanned) {
            browserLayout.linkScanned = true;
            //still try to find preload
            grabPreloadLinks(url);
        }

    }

    @Override
    public void onResourceRequest(WebView view, String url, String referer) {
        ScreenUtils.logInfo("on intercept1:" + url);

        browserLayout.referer = referer;
        String title = ((BrowserWebView) view).getPageTitle();
        DownloadManager.pushEvent(new VideoSniffer.SniffTask(url, title, referer));
    }

    /**
     * Same as onResourceRequest, but with the title given by the caller; LinkPreloadCallback uses
     * it for each preload link.
     */
    public void onMediaIntercepted(String title, String url, String referer) {
        ScreenUtils.logInfo("on intercept1:" + url);

         browserLayout.referer = referer;

         DownloadManager.pushEvent(new VideoSniffer.SniffTask(url, title, referer));
    }

    /**
     * Host pattern that decides which finished pages get the preload-link scan; find() checks the
     * whole URL against it.
     */
    private static final Pattern XHM_MOBILE_HOST = Pattern.compile(".*://xhamster.*\\.com/.*");

    // Collects the preload links of matching pages through injected JavaScript
    public void grabPreloadLinks(String url) {
        if (XHM_MOBILE_HOST.matcher(url).find()) {
             browserLayout.currentWebView.evaluateJavascript("javascript:function grab() {var result = [];var links = document.getElementsByTagName('link');if (links != null) {for (var i = 0; i < links.length; i++) {var link = links[i];if (link.rel == \"preload\" && (link.as == \"fetch\" || link.as == \"video\" || link.as == \"audio\")) {result.push(link.href);}}}return result}grab();",
                    new LinkPreloadCallback(this));
        }
    }
}
