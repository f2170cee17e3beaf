/*
 * Shows a modal card for one sniffed page: a title line, a thumbnail, a radio-style list of the
 * page's media formats, an optional ad row and Remove/Yes buttons. Callers must call setTask
 * before the dialog is first shown, because onCreate builds its views from currentTask; later
 * setTask calls refresh those views in place. The thumbnail fetch and the download probe each run
 * on a new thread and post their results back through the main-looper handler, which shares
 * selectedFormat, thumbBitmap and currentTask with the UI. Confirming probes the chosen format's
 * URL, checks its header bytes, hands the task to DownloadManager and reports the page URL to the
 * StatusCallback.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.VideoSniffer.MediaItem;
import app.download.VideoSniffer.SniffResult;
import app.prefs.AppSettings;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ToastUtil;
import app.ui.ViewFactory;
import lion.MediaUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Translucent full-screen dialog whose root layout catches taps outside the visible card.
 */
public class DownloadPreviewDialog extends Dialog {

    private Activity activity;
    private FrameLayout rootLayout;
    private LinearLayout contentLayout;

    private TextView titleView;
    private ImageView thumbView;
    private ListView formatList;
    private FormatAdapter adapter;
    /**
     * Format the Yes button will fetch. setTask sets it to the first item, row taps change it and
     * dismissal clears it. Rows compare it by reference, so it must be one of currentTask.items.
     */
    private MediaItem selectedFormat;
    /**
     * Last decoded thumbnail for the current task. It is passed to DownloadManager and cleared
     * after Remove or a successful add.
     */
    private Bitmap thumbBitmap;
    /**
     * Created in onCreate on the main looper. The worker threads post their UI updates through it,
     * so they rely on onCreate having run.
     */
    private Handler handler;
    private StatusCallback listener;
    private SniffResult currentTask;
    private boolean dismissed;
    /**
     * While true, taps outside the card do not dismiss the dialog.
     */
    private boolean busy = false;

    /**
     * Builds only the root layout here; the card is added in onCreate. The root is clickable and
     * takes focus, so any tap that reaches it, meaning one outside the card, dismisses the dialog.
     */
    public DownloadPreviewDialog(Activity context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = context;
        rootLayout = new FrameLayout(activity);
        rootLayout.setFocusable(true);
        rootLayout.setClickable(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy == true) {
                    return;
                }
                DownloadPreviewDialog.this.dismiss();
            }
        });

    }

    /**
     * Runs on every dismissal path and drops the selection, so no format stays selected once the
     * dialog has closed.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dismissed = true;
            selectedFormat = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置窗口背景遮盖
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.8f; // 遮盖层透明度
        getWindow().setAttributes(lp);
        // FLAG_DIM_BEHIND is what makes the 0.8 dimAmount darken the activity behind the dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ScreenUtils.getStatusBarHeight(getWindow());
        setContentView(rootLayout);
        handler = new Handler(Looper.getMainLooper());

        // 弹出窗口
        contentLayout = new LinearLayout(activity);
        FrameLayout.LayoutParams layout1 = ScreenUtils.newFrameLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        contentLayout.setLayoutParams(layout1);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Consumes taps inside the card so they never reach rootLayout's dismiss handler.
        contentLayout.setClickable(true);
        // Eight values, an x and a y radius for each corner, round all four corners by 8 px.
        float[] radius = new float[]{8, 8, 8, 8, 8, 8, 8, 8};
        RoundRectShape round = new RoundRectShape(radius, null, null);
        ShapeDrawable sd = new ShapeDrawable(round);
        int colorLight = 0xFFC0C0C0;
        sd.getPaint().setColor(colorLight);
        sd.getPaint().setStyle(Paint.Style.FILL);
        contentLayout.setBackground(sd);
        rootLayout.addView(contentLayout);

        // Shows currentTask.pageUrl, capped at three lines. This is why currentTask must already
        // be set when the dialog is first shown.
        titleView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(4),
                        ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(4)),
                currentTask.pageUrl, 0xFF252525, 16, null);
        titleView.setMaxLines(3);
        contentLayout.addView(titleView);

        thumbView = new ImageView(activity);
        thumbView.setLayoutParams(ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(150)));
        thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbView.setBackgroundColor(Color.GRAY);
        // currentTask.pageTitle is used as the thumbnail address throughout this class. Here it is
        // set directly on the view, and loadThumbnail below also fetches it over HTTP.
        if (currentTask.pageTitle != null) {
            thumbView.setImageURI(Uri.parse(currentTask.pageTitle));
        }
        contentLayout.addView(thumbView);

        View separator = ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1), Color.GRAY);
        contentLayout.addView(separator);

        formatList = new ListView(activity);
        // Weight 1 lets the list take whatever height the fixed rows around it leave in the card.
        LinearLayout.LayoutParams layout2 = ScreenUtils.newWeightedLinearLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        formatList.setLayoutParams(layout2);
        formatList.setCacheColorHint(0x0);
        formatList.setDivider(new ColorDrawable(Color.GRAY));
        formatList.setDividerHeight(1);
        // Transparent selector: the chosen row is marked by the icon in FormatItemView, not by a
        // list highlight.
        formatList.setSelector(new ColorDrawable(0x00000000));
        formatList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new FormatAdapter();
        formatList.setAdapter(adapter);
        contentLayout.addView(formatList);

        separator = ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1), Color.GRAY);
        contentLayout.addView(separator);

        // The ad row is optional; when createAdView returns null, no row is added.
        AdView adView = AppConfig.createAdView(activity, ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), null);
        if (adView != null) {
            contentLayout.addView(adView);
        }


        // 按钮
        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(8)));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.RIGHT);
        contentLayout.addView(buttonLayout);

        ViewFactory.PressableTextView button2 = ViewFactory.createTextButton(activity,
                ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(35),
                        0, 0, ScreenUtils.dpToPxInt(6), 0), activity.getString(R.string.remove), 16,
                0xFF005880, 0xFF0097DC, removeClickListener);
        button2.setBackgroundColors(0x00FFFFFF, 0xFFD2D2D2);
        button2.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        buttonLayout.addView(button2);

        ViewFactory.PressableTextView button3 = ViewFactory.createTextButton(activity,
                ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(35)), activity.getString(com.tapjoy.android.R.string.yes), 16,
                0xFF005880, 0xFF0097DC, confirmClickListener);
        button3.setBackgroundColors(0x00FFFFFF, 0xFFD2D2D2);
        button3.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        buttonLayout.addView(button3);


        // 加载缩略图
        String thumbUrl = currentTask.pageTitle;
        if (thumbUrl != null) {
            loadThumbnail(thumbUrl);
        }

        // Registered at the end of onCreate, so the dismiss handling applies to every later
        // dismissal.
        setOnDismissListener(dismissListener);
    }

    /**
     * Stores the callback. If the new task has the same non-null thumbnail address and page URL as
     * the current one, it only resets the selection to the first item and keeps the loaded
     * thumbnail. Otherwise it replaces currentTask. Every path reads items.get(0), so the task
     * must be non-null and hold at least one item.
     */
    public void setTask(SniffResult task, StatusCallback l) {
        listener = l;
        if (task != null && currentTask != null &&
                task.pageTitle != null && currentTask.pageTitle != null && task.pageTitle.equals(currentTask.pageTitle) &&
                task.pageUrl != null && currentTask.pageUrl != null && task.pageUrl.equals(currentTask.pageUrl)) {
            selectedFormat = currentTask.items.get(0);
            return;
        }
        currentTask = task;
        // titleView is null before onCreate, and the views are then built from the new task later.
        // Once they exist, this refreshes the title, drops the old thumbnail, starts a new fetch
        // and redraws the rows.
        if (titleView != null) {
            titleView.setText(task.pageUrl);
            thumbView.setImageBitmap(null);
            thumbBitmap = null;
            // 加载缩略图
            String thumbUrl = currentTask.pageTitle;
            if (thumbUrl != null) {
                loadThumbnail(thumbUrl);
            }
            adapter.notifyDataSetChanged();
        }
        selectedFormat = currentTask.items.get(0);
    }

    /**
     * Reports status 0 with the page URL to the callback, clears the thumbnail and closes. A
     * successful add sends the same status.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onStatus(0, currentTask.pageUrl);
            }
            thumbView.setImageBitmap(null);
            thumbBitmap = null;
            dismiss();
        }
    };

    /**
     * With the only-Wi-Fi setting on, having no active network shows an error tip and nothing is
     * downloaded. A non-Wi-Fi network asks first and downloads only from the confirm dialog's
     * onComplete. Otherwise the download starts at once.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppSettings.getInstance().isOnlyWifi()) {
                ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info == null) {
                    // 网络出错
                    PopupDialog dialog = PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_network_error));
                    dialog.show();
                } else {
                    // 网络类型
                    if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                        PopupDialog dialog = PopupDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.tip_only_wifi), new StatusCallback() {
                            @Override
                            public void onStatus(int i, String msg) {

                            }

                            @Override
                            public void onComplete() {
                                startDownload();
                            }
                        });
                        dialog.show();
                    } else {
                        startDownload();
                    }
                }
            } else {
                startDownload();
            }
        }
    };

    /**
     * Shows a loading dialog, then on a worker thread opens the selected format's URL. It records
     * the content type, the length and the URL reached after redirects, and reads up to 32 header
     * bytes for MediaUtils.getMediaMimeType. Success posts the DownloadManager add to the main
     * thread; any exception shows a failure toast with the exception text and closes the loading
     * dialog.
     */
    private void startDownload() {
        final PopupDialog loading = PopupDialog.createLoadingDialog(activity);
        loading.show();
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String contentType = null;
                    int contentLength = 0;
                    String finalUrl = null;
                    byte[] bufHeader = null;
                    if (selectedFormat.url.startsWith("http://")) {
                        conn = (HttpURLConnection) ((new URL(selectedFormat.url)).openConnection());
                    } else if (selectedFormat.url.startsWith("https://")) {
                        conn = (HttpsURLConnection) ((new URL(selectedFormat.url)).openConnection());
                    }
                    // The 3-second connect and read limits bound how long the loading dialog waits
                    // on a host that does not answer.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.setRequestProperty("User-Agent", AppConfig.userAgent);
                    conn.connect();
                    contentType = conn.getContentType();
                    contentLength = conn.getContentLength();
                    // Read after connect, getURL gives the address reached after any redirects,
                    // and that address is the one stored for the download.
                    final URL u = conn.getURL();
                    finalUrl = u.toString();
                    // 读取文件头用于识别媒体类型
                    byte[] buf = new byte[32];
                    InputStream is = conn.getInputStream();
                    // Reads until 32 bytes arrive or the stream ends. A shorter stream leaves
                    // bufHeader null, and null is what getMediaMimeType receives.
                    int check = 0;
                    int n;
                    while (check < 32 && (n = is.read(buf, check, 32 - check)) != -1) {
                        check += n;
                    }
                    if (check >= 32) {
                        bufHeader = buf;
                    }
                    conn.disconnect();
                    // A null result is turned into an exception, so it takes the same failure path
                    // as a network error.
                    String ident = MediaUtils.getMediaMimeType(bufHeader);
                    if (ident == null) {
                        throw new RuntimeException("parser error");
                    }
                    ScreenUtils.logInfo("ident:" + ident);
                    ScreenUtils.logInfo("type:" + contentType + " length:" + contentLength + " real_url:" + finalUrl);
                    final String remoteUrl = finalUrl;
                    final int length = contentLength;
                    // DownloadManager and the view changes run on the main thread. remoteUrl and
                    // length are copied into finals so the Runnable can capture them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            // Adds the page URL, the current thumbnail (null if it has not
                            // finished loading), the resolved URL, the task type, the probed
                            // length and the format's file name.
                            boolean check = DownloadManager.addVideoWithThumbnail(currentTask.pageUrl, thumbBitmap,
                                    remoteUrl, 2000, 2001,
                                    currentTask.type, length, selectedFormat.fileName);
                            // A refused add keeps the dialog open, so the user can try again or
                            // pick another format.
                            if (check == false) {
                                ToastUtil.show(activity, activity.getResources().getString(R.string.tip_operation_fail), true);
                                return;
                            }
                            dismiss();
                            if (listener != null) {
                                listener.onStatus(0, currentTask.pageUrl);
                            }
                            thumbView.setImageBitmap(null);
                            thumbBitmap = null;
                            ToastUtil.show(activity, activity.getResources().getString(R.string.tip_operation_success), true);
                        }
                    });
                } catch (final Exception e) {
                    ToastUtil.show(activity, activity.getResources().getString(R.string.tip_operation_fail) + ":" + e.toString(), true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                        }
                    });
                } finally {
                    // Runs on every path, including when an exception was thrown before the
                    // earlier disconnect.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Fetches the whole image body into memory on a new thread, with 5-second timeouts, then
     * decodes it and posts it back. Errors are only logged, so thumbView keeps its gray
     * background.
     */
    private void loadThumbnail(final String url) {
        Thread td = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    if (url.startsWith("http://")) {
                        conn = (HttpURLConnection) ((new URL(url)).openConnection());
                    } else if (url.startsWith("https://")) {
                        conn = (HttpsURLConnection) ((new URL(url)).openConnection());
                    }
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    InputStream input = conn.getInputStream();
                    int readLen;
                    while ((readLen = input.read(buffer)) != -1) {
                        baos.write(buffer, 0, readLen);
                    }
                    input.close();
                    conn.disconnect();
                    byte[] img = baos.toByteArray();
                    final Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Applies the bitmap only if the task still has this thumbnail
                            // address, so a fetch that finishes after setTask switched tasks is
                            // dropped. If decoding fails, bmp is null and the image is simply
                            // cleared.
                            if (url.equals(currentTask.pageTitle)) {
                                thumbBitmap = bmp;
                                thumbView.setImageBitmap(thumbBitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    ScreenUtils.logError("download error:" + e.toString(), e);
                }
            }
        };
        td.start();
    }

    /**
     * One list row: a selection icon and a label for a MediaItem. The adapter recycles rows, so
     * bind replaces format each time.
     */
    private class FormatItemView extends LinearLayout {
        private TextView label;
        private ImageView icon;
        private MediaItem format;

        public FormatItemView(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setClickable(true);
            // clickListener is a field initializer, which Java runs after super() and before this
            // line, so it is already set here.
            setOnClickListener(clickListener);
            // 左侧标识icon
            icon = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(30),
                    ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(32), ScreenUtils.dpToPxInt(8)), null, null);
            addView(icon);

            label = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1), "",
                    0xFF000000, 16, null);
            addView(label);
        }

        /**
         * Selects this row's format and redraws every row, so only this row shows the selected
         * icon.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedFormat = format;
                adapter.notifyDataSetChanged();
            }
        };

        /**
         * The label is mimeType followed by "title x size" when both are present, otherwise by
         * referer, and then the cookie field. Selection is matched by reference, so a MediaItem
         * that is equal but a different object shows as unselected.
         */
        public void bind(MediaItem format) {
            this.format = format;
            if (format.title != null && format.size != null) {
                label.setText(format.mimeType + " (" + format.title + "x" + format.size + ")" + "   " + format.cookie);
            } else {
                label.setText(format.mimeType + " (" + format.referer + ")" + "   " + format.cookie);
            }
            if (selectedFormat != null && selectedFormat == format) {
                icon.setBackgroundResource(R.mipmap.comm_select_2);
            } else {
                icon.setBackgroundResource(R.mipmap.comm_select_1);
            }
        }
    }

    private class FormatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Shows no rows until setTask has supplied a task.
            if (currentTask == null) {
                return 0;
            }
            return currentTask.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. Every row is rebound, so stale format and
            // icon state is overwritten.
            if (convertView == null) {
                convertView = new FormatItemView(activity);
            }
            ((FormatItemView) convertView).bind(currentTask.items.get(position));
            return convertView;
        }
    }
}
