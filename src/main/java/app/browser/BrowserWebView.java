/*
 * A WebView subclass that serves as the browser page for a media downloader. The constructor sets
 * up the view, its settings and user agent, the clients and the listeners, and from then on page
 * events, downloads and found media URLs go to a BrowserListener. Media URLs reach the listener by
 * three paths. The download listener handles responses the WebView does not render,
 * shouldInterceptRequest sees every sub-resource request, and scripts injected when progress
 * reaches 100 read preload links or call back through "jsbridge". Headers travel as one string
 * where "[=+v+=]" joins a key to its value and "[this<>map<>list]" joins entries. SSL errors are
 * settled by a UrlPolicy or by a dialog whose choice can be stored per page URL.
 */
package app.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.config.AppConfig;
import app.prefs.AppSettings;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.video.SniffRequest;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Title, icon, progress, star and load flags are stored only through the setters below. The
 * WebChromeClient events are forwarded to the listener and do not write these fields.
 */
public class BrowserWebView extends WebView implements SniffRequest {
    /**
     * Holds the last non-empty header string built in shouldInterceptRequest and stays empty until
     * such a request arrives. It is handed to the listener with video, audio and file downloads.
     */
    private String requestHeaders = "";
    Bitmap favicon;
    String title;
    private int progress;
    boolean starred;
    boolean customViewHidden;
    private boolean loadFinished = false;
    /**
     * Used for dialogs, toasts and starting activities. runInjectedScript casts it to Activity, so
     * it must be one there.
     */
    private Context context;
    /**
     * May be null; every callback that uses it checks for null first.
     */
    private BrowserListener listener;
    /**
     * Obtained from DefaultUrlPolicy.getInstance(). Decisions stored through it with the dialog
     * checkbox are read back on later SSL errors.
     */
    private UrlPolicy sslPolicy;
    boolean websiteIcon = false;
    WebChromeClient.CustomViewCallback customViewCallback = null;
    View customView;

    /**
     * configureSettings runs last and installs the clients and listeners, so the view can load
     * pages as soon as it is constructed.
     */
    public BrowserWebView(Context context, BrowserListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.sslPolicy = DefaultUrlPolicy.getInstance();
        setDrawingCacheBackgroundColor(Color.WHITE);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(true);
        // The animation and always-drawn cache setters are called only on API 22 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setAnimationCacheEnabled(false);
            setAlwaysDrawnWithCacheEnabled(false);
        }
        setBackgroundColor(Color.WHITE);
        setScrollbarFadingEnabled(true);
        setSaveEnabled(true);
        setNetworkAvailable(true);
        configureSettings();
    }

    /**
     * Applies WebSettings and the user agent, then wires the view and chrome clients, the download
     * listener, the long-press handler and the JavaScript bridge that feed the listener.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void configureSettings() {
        final WebSettings settings = getSettings();
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationDatabasePath(getContext().getFilesDir().toString());
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBlockNetworkImage(false);
        settings.setSupportMultipleWindows(false);
        int sdkver = ScreenUtils.sdkVersion;
        // The check uses ScreenUtils.sdkVersion, not Build.VERSION.SDK_INT. From API 21 it allows
        // mixed content in compatibility mode and accepts third-party cookies for this WebView.
        if (sdkver >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
        // 101 selects AppConfig.defaultUserAgent, 102 a desktop Linux string and 103 an iPhone
        // string. Any other value leaves AppConfig.userAgent as it was. The chosen string is
        // written to the static field, so it stays there after being applied to this view.
        int agent = AppSettings.getInstance().getUserAgent();
        if (agent == 101)
            AppConfig.userAgent = AppConfig.defaultUserAgent;
        else if (agent == 102)
            AppConfig.userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
        else if (agent == 103)
            AppConfig.userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_0 like Mac OS X)AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1C28 Safari/419.3";
        settings.setUserAgentString(AppConfig.userAgent);

        if (sdkver < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setEnableSmoothTransition(true);
        }


        // Below API 19 the database path is set explicitly to files/databases under app storage,
        // and the directory is created if it is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File dir = new File(getContext().getFilesDir().getAbsolutePath() + "/databases");
            if (!dir.exists()){
                dir.mkdirs();
            }
            settings.setDatabasePath(dir.getAbsolutePath());
        }

        // Mode 0 clears the paint filter and removes the layer, so pages render in their normal
        // colors.
        setColorMode(0);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setTextZoom(100);

        // From API 17, media playback needs a user gesture and file URLs can neither read other
        // files nor cross origins. setAllowFileAccess above still lets file URLs load.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Both clients are inner classes that read this view's listener, context and sslPolicy.
        BrowserWebViewClient client = new BrowserWebViewClient();
        BrowserChromeClient chrome_client = new BrowserChromeClient();
        setWebViewClient(client);
        setWebChromeClient(chrome_client);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, String contentDisposition,
                                        final String mimeType, long contentLength) {
                // A download is dropped when the MIME type or URL is null or the reported length
                // is zero. A length of -1 (unknown) passes the check.
                if (mimeType != null && url != null && contentLength != 0) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    String name = null;
                    if (extension == null || extension.isEmpty()) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    }
                    if (extension == null || extension.isEmpty()) return;
                    try {
                        String pattern = "^https?://[^?]+";
                        Pattern pattern_obj = Pattern.compile(pattern);
                        Matcher matcher_obj = pattern_obj.matcher(url);
                        if (matcher_obj.find()) {
                            name = matcher_obj.group();
                            name = name.substring(name.lastIndexOf('/')+1);
                        }
                        // Content-Disposition is read only when the URL pattern found nothing,
                        // that is, for non-http URLs. 'attachment; filename="a.pdf"' matches
                        // 'filename="a.pdf"', and the text between the first and last quote,
                        // "a.pdf", becomes the name.
                        if (name == null && contentDisposition != null && contentDisposition.length() > 0&&
                                contentDisposition.contains("filename=")) {
                            pattern = "filename=?\".*?\"";
                            pattern_obj = Pattern.compile(pattern);
                            matcher_obj = pattern_obj.matcher(contentDisposition);
                            if (matcher_obj.find()) {
                                name = matcher_obj.group();
                                name = name.substring(name.indexOf('\"') + 1, name.lastIndexOf('\"'));
                            }
                        }
                    } catch (Exception e) {
                    }
                    // A missing or empty name becomes "unnamed" plus the current milliseconds plus
                    // the extension. A name without the extension gets it appended, so "clip" with
                    // "mp4" becomes "clip.mp4".
                    if (name == null || name.isEmpty())
                        name = "unnamed" + System.currentTimeMillis() + '.' + extension;
                    else if (!name.endsWith(extension))
                        name += '.' + extension;
                    // Routing is by MIME prefix. Images go to onImageFound with the URL only, and
                    // video and audio go to onMediaDownload with the saved headers. Everything
                    // else goes to onFileDownload with the length cast to int.
                    if (mimeType.startsWith("image/")) {
                        if (listener != null) listener.onImageFound(url);
                    } else if (mimeType.startsWith("video/")) {
                        if (listener != null)
                            listener.onMediaDownload(name, url, requestHeaders);
                    } else if (mimeType.startsWith("audio/")) {
                        if (listener != null)
                            listener.onMediaDownload(name, url, requestHeaders);
                    } else
                        if (listener != null)
                            listener.onFileDownload(extension, url, name, (int) contentLength, requestHeaders);
                }
            }
        });

        setLongClickable(true);
        // On image or image-link hits, the hit-test extra is passed to onImageFound. With a
        // listener set, true is returned for any hit type, so the long press is consumed. Without
        // one, false lets default handling run.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener == null) return false;
                WebView.HitTestResult hr = getHitTestResult();
                if (hr != null) {
                    switch (hr.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            listener.onImageFound(hr.getExtra());
                            break;
                    }
                }
                return true;
            }
        });

        // Exposed to pages as window.jsbridge. The script injected in onProgressChanged calls its
        // onInfo.
        addJavascriptInterface(new JsBridge(), "jsbridge");
    }

    /**
     * Each color channel c becomes 255 - c and alpha is unchanged, so 200 becomes 55.
     */
    private static final float[] invertMatrix = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };

    /**
     * Each color channel c becomes 2c - 160, clamped to 0..255 by the filter. So 100 becomes 40,
     * 200 becomes 240, and 50 becomes 0.
     */
    private static final float[] contrastMatrix = {
            2, 0, 0, 0, -160,
            0, 2, 0, 0, -160,
            0, 0, 2, 0, -160,
            0, 0, 0, 1, 0
    };

    /**
     * Carries the current color filter. setLayerType applies it when the view is drawn through its
     * layer.
     */
    private final Paint paint = new Paint();

    /**
     * The filter only shows while a layer uses this paint, so every filtering mode enables a
     * hardware layer.
     */
    private void enableHardwareLayer() {
        this.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Removing the layer and passing no paint drops any filter from drawing.
     */
    private void disableHardwareLayer() {
        this.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * colorMode: 0:off 1:invert 2:grayscale 3:inverted grayscale 4:higher contrast
     */
    private void setColorMode(int mColorMode) {
        // Values outside 0..4 match no case and leave paint and layer untouched. In mode 3,
        // setConcat(invert, grayscale) applies grayscale first and then inversion.
        switch (mColorMode) {
            case 0:
                paint.setColorFilter(null);
                disableHardwareLayer();
                break;
            case 1:
                paint.setColorFilter(new ColorMatrixColorFilter(invertMatrix));
                enableHardwareLayer();
                break;
            case 2:
                ColorMatrix cm1 = new ColorMatrix();
                cm1.setSaturation(0);
                paint.setColorFilter(new ColorMatrixColorFilter(cm1));
                enableHardwareLayer();
                break;
            case 3:
                ColorMatrix invert = new ColorMatrix();
                invert.set(invertMatrix);
                ColorMatrix grayscale = new ColorMatrix();
                grayscale.setSaturation(0);
                ColorMatrix result = new ColorMatrix();
                result.setConcat(invert, grayscale);
                paint.setColorFilter(new ColorMatrixColorFilter(result));
                enableHardwareLayer();
                break;
            case 4:
                paint.setColorFilter(new ColorMatrixColorFilter(contrastMatrix));
                enableHardwareLayer();
                break;
        }
    }

    /**
     * Posts to the UI thread a load of "javascript:" plus AppConfig.injectedScript into the
     * current page.
     */
    @Override
    public void runInjectedScript(final String js) {
        this.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + AppConfig.injectedScript);
            }
        });
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns the value stored by set_Title. onReceivedTitle only notifies the listener and does
     * not change it.
     */
    public String getPageTitle() {
        return title;
    }

    public WebChromeClient.CustomViewCallback getCallback() {
        return customViewCallback;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    public Bitmap get_bitmap() {
        return favicon;
    }

    public View get_view() {
        return customView;
    }

    public boolean isCustomViewHidden() {
        return customViewHidden;
    }

    public boolean isLoadFinished() {
        return loadFinished;
    }

    public boolean hasWebsiteIcon() {
        return websiteIcon;
    }

    public boolean isStarred() {
        return starred;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setCallback(WebChromeClient.CustomViewCallback callback) {
        customViewCallback = callback;
    }

    /**
     * Stores the flag that isCustomViewHidden returns.
     */
    public void setHave_hide_customview(boolean f) {
        customViewHidden = f;
    }

    public void setProgress(int v) {
        progress = v;
    }

    public void set_Star(boolean v) {
        starred = v;
    }

    public void set_Title(String v) {
        title = v;
    }

    public void set_bitmap(Bitmap bitmap) {
        favicon = bitmap;
    }

    public void set_finishloaded(boolean v) {
        loadFinished = v;
    }

    public void set_view(View v) {
        customView = v;
    }

    public void set_website_icon(boolean f) {
        websiteIcon = f;
    }

    /**
     * onResourceRequest is called both from shouldInterceptRequest, off the UI thread, and from a
     * script result callback on the UI thread. Implementations must handle both threads.
     */
    static public interface BrowserListener {
        public boolean onProgressUpdate(WebView view, int progress);

        public void onPageStarted2(WebView view, String url, Bitmap bitmap);

        public void onPageFinished2(WebView view, String url);

        public void onIconReceived(WebView view, Bitmap icon);

        public void onTitleReceived(WebView view, String title);

        void onHideCustomView2(BrowserWebView view);

        void onShowCustomView2(BrowserWebView view, View view2, WebChromeClient.CustomViewCallback callback);

        /**
         * headers uses the joined format: "[=+v+=]" between key and value, "[this<>map<>list]"
         * between entries.
         */
        void onResourceRequest(WebView view, String url, String headers);

        void onImageFound(String imgUrl);

        /**
         * From the bridge path, fileName is the page's videoID, not a file name built from the
         * URL.
         */
        void onMediaDownload(String fileName, String url, String headers);

        /**
         * size is the download's content length cast to int.
         */
        void onFileDownload(String extension, String url, String fileName, int size, String headers);
    }

    /**
     * IDs already reported through onInfo. Since bridge calls arrive off the UI thread, access is
     * synchronized on the set itself. It is cleared each time progress newly reaches 100.
     */
    private LinkedHashSet<String> seenVideoIds = new LinkedHashSet<>();

    private class JsBridge {
        @JavascriptInterface
        public void onInfo(final String videoId, final String pageUrl, final String src) {
            // add returns false for an ID already present, so each ID is reported once until the
            // next clear. The lock covers only the set.
            synchronized (seenVideoIds) {
                if (!seenVideoIds.add(videoId)) return;
            }
            // Posting moves the listener call and getSettings onto the UI thread. Headers are
            // built as "Referer[=+v+=]<origin>[this<>map<>list]User-Agent[=+v+=]<agent>", with the
            // origin supplied by the script.
            post(new Runnable() {
                @Override
                public void run() {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Referer").append("[=+v+=]").append(pageUrl).append("[this<>map<>list]");
                    sb.append("User-Agent").append("[=+v+=]").append(getSettings().getUserAgentString());
                    if (listener != null) listener.onMediaDownload(videoId, src, sb.toString());
                }
            });
        }

        /**
         * Accepts messages from page scripts and does nothing with them.
         */
        @JavascriptInterface
        public void log(String message) {
        }

    }

    /**
     * Forwards chrome events to the listener and runs the media-finding scripts once loading
     * reaches 100.
     */
    private class BrowserChromeClient extends WebChromeClient {

        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                      Message resultMsg) {
            // Delegates to the default, which does not open a new window.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onHideCustomView() {
            // The listener receives this outer view, not the WebView argument type, so it can
            // reach the stored callback and custom view.
            if (listener != null) listener.onHideCustomView2(BrowserWebView.this);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            ToastUtil.show(context, message, false);
            result.cancel();
            return true;
        }

        /**
         * The last progress value seen, starting at 0. It makes the scripts run once per change to
         * 100 instead of on every repeated report.
         */
        private int lastProgress;

        public void onProgressChanged(WebView view, int newProgress) {
            // The listener receives every report, repeats included, before the change check.
            if (listener != null) listener.onProgressUpdate(view, newProgress);

            if (lastProgress != newProgress) {
                lastProgress = newProgress;
                // Runs only on the transition to 100. A second report of 100 in a row is skipped.
                if (lastProgress == 100) {
                    // The grab script returns the href of each link with rel "preload" whose "as"
                    // is fetch, video or audio.
                    view.evaluateJavascript("javascript:" +
                                    "function grab() {" +
                                    "var result = [];" +
                                    "var links = document.getElementsByTagName('link');" +
                                    "if (links != null) {" +
                                    "for (var i = 0; i < links.length; i++) {" +
                                    "var link = links[i];" +
                                    "if (link.rel == \"preload\" && " +
                                    "(link.as == \"fetch\" || link.as == \"video\" || link.as == \"audio\")) {" +
                                    "result.push(link.href);" +
                                    "}" +
                                    "}" +
                                    "}" +
                                    "return result}" +
                                    "grab();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    // The result arrives as JSON text, for example ["u1","u2"]. An
                                    // empty array "[]" or "null" fails these checks and is
                                    // ignored.
                                    if (TextUtils.isEmpty(value) || !value.startsWith("[\"")
                                            || !value.endsWith("\"]")) {
                                        return;
                                    }
                                    // Removing two characters from each end and splitting on ","
                                    // between quotes turns ["u1","u2"] into u1 and u2.
                                    String[] videos = value.substring(2, value.length() - 2).split("\",\"");
                                    if (videos == null) return;
                                    StringBuffer sb;
                                    for (int i = 0; i < videos.length; i++) {
                                        sb = new StringBuffer();
                                        // Each URL is reported with the current page URL as
                                        // Referer and this view's user agent, in the joined header
                                        // format.
                                        String pageUrl = view.getUrl();
                                        sb.append("Referer");
                                        sb.append("[=+v+=]");
                                        sb.append(pageUrl);
                                        sb.append("[this<>map<>list]");
                                        sb.append("User-Agent");
                                        sb.append("[=+v+=]");
                                        sb.append(getSettings().getUserAgentString());
                                        if (listener != null)
                                            listener.onResourceRequest(view, videos[i], sb.toString());
                                    }

                                }
                            });
                    // Clearing lets video IDs seen on earlier pages be reported again for this
                    // one.
                    synchronized (seenVideoIds) {
                        seenVideoIds.clear();
                    }
                    // On hosts containing ".facebook.", this starts a 2000 ms timer. Each tick
                    // scans every div whose data-store JSON has videoID and src, and passes them
                    // with the page origin to jsbridge.onInfo. Repeated IDs are filtered by
                    // seenVideoIds, and the null callback discards the script result.
                    view.evaluateJavascript("javascript:function grab_facebook() {" +
                            "Array.from(document.getElementsByTagName('div')).forEach(function(d){" +
                            "if(d.hasAttribute('data-store')){" +
                            "var txt = JSON.parse(d.getAttribute('data-store'));" +
                            "if (txt.hasOwnProperty('videoID') && txt.hasOwnProperty('src')){" +
                            "window.jsbridge.onInfo(txt.videoID, document.location.origin, " +
                            "txt.src);}}});}" +
                            "if (document.location.host.includes('.facebook.')){" +
                            "setInterval(function(){grab_facebook()}, 2000);}", null);
                }
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (listener != null) listener.onIconReceived(view, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (listener != null) listener.onTitleReceived(view, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only this two-argument overload reaches the listener.
            if (listener != null) listener.onShowCustomView2(BrowserWebView.this, view, callback);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The overload that takes an orientation goes to the default handler and does not
            // notify the listener.
            super.onShowCustomView(view, requestedOrientation, callback);
        }


    }

    /**
     * Handles non-web URL schemes, dialogs for form resubmission, HTTP auth and SSL errors, and
     * records request headers.
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL, and true means it was handled here.
            // Any exception is logged and true is returned, so the URL is not loaded.
            try {
                // The mailto fields (to, subject, body, cc) become an ACTION_SEND intent typed
                // message/rfc822. The page is then reloaded.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_CC, mt.getCc());
                    i.setType("message/rfc822");
                    context.startActivity(i);
                    view.reload();
                    return true;
                } else if (url.startsWith("intent://")) {
                    Intent intent = null;
                    try {
                        // A malformed intent URI leaves intent null, and control reaches the final
                        // return false.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                    }
                    if (intent != null) {
                        // Adding the browsable category and clearing component and selector means
                        // the target is resolved only from the intent's action, data and
                        // categories among browsable activities. If no activity matches,
                        // startActivity throws and the outer catch returns true.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        context.startActivity(intent);
                        return true;
                    }
                } else if (url.startsWith("ed2k://|file|")) {
                    // These download schemes are consumed with a toast and nothing is loaded.
                    String tip = "not support ed2k download";
                    ToastUtil.show(context, tip, true);
                    return true;
                } else if (url.startsWith("thunder://")) { // for thunder
                    String tip;
                    String real_url = url.replace("thunder://", "");
                    String str = new String(Base64.decode(real_url, Base64.DEFAULT));
                    if (str.startsWith("AA") && str.endsWith("ZZ")) {
                        str = str.substring(2, str.lastIndexOf("ZZ"));
                        if (str.length() > 0&&str.contains("http://")) {
                            view.loadUrl(str);
                        }
                    } else {
                        tip = "not support thunder download";
                        ToastUtil.show(context, tip, true);
                    }
                    return true;
                } else if (url.startsWith("Flashget://")) {
                    String tip = "not support Flashget download";
                    ToastUtil.show(context, tip, true);
                    return true;
                } else if (url.startsWith("qqdl://")) {
                    String tip = "not support qqdl download";
                    ToastUtil.show(context, tip, true);
                    return true;
                }
                return false;
            } catch (Exception e) {
                ScreenUtils.logInfo("override url load error:" + e.toString());
            }
            return true;
        }

        @Override
        public void onFormResubmission(WebView view, final Message dontResend,
                                       final Message resend) {
            // Confirm sends the resend message and cancel sends dontResend, so the WebView learns
            // the choice.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Form resubmission");
            builder.setMessage("Would you like to resend the data?")
                    .setCancelable(true)
                    .setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            resend.sendToTarget();
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dontResend.sendToTarget();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Page start and finish are only forwarded. The loadFinished flag is left to the
            // listener through set_finishloaded.
            if (listener != null) listener.onPageFinished2(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) listener.onPageStarted2(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                              final String host, final String realm) {
            // Username and password fields sit stacked in one layout. Login trims both values
            // before proceeding.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final EditText username = new EditText(context);
            final EditText password = new EditText(context);
            final LinearLayout layout = new LinearLayout(context);

            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(username);
            layout.addView(password);
            username.setHint("Username");
            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The transformation method masks the typed password on screen.
            password.setTransformationMethod(new PasswordTransformationMethod());
            password.setHint("Password");

            builder.setTitle("Login");
            builder.setView(layout);
            builder.setCancelable(true)
                    .setPositiveButton("login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            String user = username.getText().toString();
                            String pass = password.getText().toString();
                            handler.proceed(user.trim(), pass.trim());
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            handler.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            handler.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Each flag present on the error adds one string resource ID, in the fixed order of these
         * checks. An expired certificate with a host mismatch gives two entries.
         */
        private List<Integer> getSslErrorMessages(SslError error) {
            List<Integer> result = new ArrayList<>(1);
            if (error.hasError(SslError.SSL_DATE_INVALID)) {
                result.add(R.string.str_message_certificate_date_invalid);
            }
            if (error.hasError(SslError.SSL_EXPIRED)) {
                result.add(R.string.str_message_certificate_expired);
            }
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                result.add(R.string.str_message_certificate_domain_mismatch);
            }
            if (error.hasError(SslError.SSL_NOTYETVALID)) {
                result.add(R.string.str_message_certificate_not_yet_valid);
            }
            if (error.hasError(SslError.SSL_UNTRUSTED)) {
                result.add(R.string.str_message_certificate_untrusted);
            }
            if (error.hasError(SslError.SSL_INVALID)) {
                result.add(R.string.str_message_certificate_invalid);
            }
            return result;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
            // A stored decision for the current page URL is applied without a dialog. The lookup
            // is keyed by view.getUrl(), the page URL, not the resource that failed.
            if (sslPolicy.getDecision(view.getUrl()) == UrlPolicy.UrlDecision.PROCEED) {
                handler.proceed();
            } else if (sslPolicy.getDecision(view.getUrl()) == UrlPolicy.UrlDecision.CANCEL) {
                handler.cancel();
            } else {
                List<Integer> messages = getSslErrorMessages(error);
                // Each message becomes a line " - <text>" and the joined lines fill the
                // str_message_insecure_connection format.
                StringBuilder msg = new StringBuilder();
                for (Integer msgId : messages) {
                    msg.append(" - ").append(context.getString(msgId)).append('\n');
                }
                final String message = context.getString(R.string.str_message_insecure_connection, msg.toString());

                // The checkBoxDontAskAgain box in dialog_ssl_warning decides whether the button
                // choice is stored for this page URL.
                View checkBoxView = LayoutInflater.from(context).inflate(R.layout.dialog_ssl_warning, null);
                final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBoxDontAskAgain);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Warning");
                alertDialogBuilder.setView(checkBoxView);
                alertDialogBuilder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(context.getString(com.tapjoy.android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (checkBox.isChecked()) {
                                    sslPolicy.setDecision(view.getUrl(), UrlPolicy.UrlDecision.PROCEED);
                                }
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(context.getString(com.tapjoy.android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (checkBox.isChecked()) {
                                    sslPolicy.setDecision(view.getUrl(), UrlPolicy.UrlDecision.CANCEL);
                                }
                                handler.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing with back cancels the request and stores no decision.
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                handler.cancel();
                            }
                        });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This runs on a WebView background thread. Requests whose Referer contains
            // ".facebook." are neither recorded nor reported and load normally.
            Map<String, String> mapClient = request.getRequestHeaders();
            if (mapClient != null && mapClient.containsKey("Referer")) {
                String referer = mapClient.get("Referer");
                if (referer != null && referer.contains(".facebook.")) {
                    return super.shouldInterceptRequest(view, request);
                }
            }
            Map<String, String> map = request.getRequestHeaders();
            StringBuffer sbf = new StringBuffer();
            if (map.size() > 0) {
                Set<Map.Entry<String, String>> set = map.entrySet();
                for (Map.Entry entry : set) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    if (sbf.length() > 0) {
                        sbf.append("[this<>map<>list]");
                    }
                    sbf.append(key);
                    sbf.append("[=+v+=]");
                    sbf.append(value);
                }
            }

            // requestHeaders is replaced only when something was serialized, so a request without
            // headers keeps the previous value.
            if (sbf.toString().length() > 0) {
                requestHeaders = sbf.toString();
            }
            // Every remaining request URL is reported, even with an empty header string. The
            // default return of super lets the WebView fetch the resource itself.
            if (listener != null)
                listener.onResourceRequest(view, request.getUrl().toString(), sbf.toString());
            return super.shouldInterceptRequest(view, request);
        }
    }
}
