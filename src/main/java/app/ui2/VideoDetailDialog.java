/*
 * Shows a dimmed, translucent dialog for one download item, with its thumbnail, title, type,
 * duration, size, speed and progress, and with pause/resume, delete and cancel controls. Views and
 * the handler are built in onCreate, so the dialog must be shown before bindItem, which writes to
 * those views. bindItem resets per-item state and calls refreshViews. While the item has a
 * download group, refreshViews re-queues itself every second through the main-thread handler,
 * until dismissal removes the queued message. Worker threads extract the duration and fetch or
 * generate a thumbnail, sharing the flags and the thumbnail field with the UI thread, and post
 * results back only while the same item is bound.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.download.MediaType.DownloadItem;
import app.prefs.AppSettings;
import app.ui.BitmapTracker;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ViewFactory;
import app.ui.ViewFactory.PressableTextView;
import lion.MediaUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class VideoDetailDialog extends Dialog {
    /**
     * Source of resources, system services and the parent for popups.
     */
    private Activity activity;
    /**
     * Item currently shown; replaced by bindItem. Worker threads compare their captured item with
     * this field to drop results for an item that is no longer bound.
     */
    private DownloadItem item;
    /**
     * Set by the dismiss listener and cleared by bindItem; while true, no extraction or thumbnail
     * work starts and finished work posts nothing.
     */
    private boolean dismissed = false;
    /**
     * True while a duration-extraction thread runs, so at most one starts per refresh cycle;
     * cleared when the thread ends.
     */
    private boolean extracting = false;
    /**
     * True while a thumbnail thread runs; while it or a non-null thumbnail is present,
     * refreshViews starts no new load.
     */
    private boolean loadingThumb = false;
    /**
     * Decoded or generated thumbnail; bindItem recycles it before binding another item.
     */
    private Bitmap thumbnail;
    /**
     * While true, tapping the dimmed backdrop does not dismiss the dialog.
     */
    private boolean busy = false;

    private FrameLayout root;
    private LinearLayout contentLayout;
    private LinearLayout buttonBar;
    private ImageView thumbView;
    private TextView titleView;
    private TextView typeView;
    private TextView durationView;
    private TextView sizeView;
    private TextView speedView;
    private TextView progressView;
    private PressableTextView deleteButton;
    private PressableTextView cancelButton;
    private ImageView actionView;

    /**
     * Pressed-state icons for the action button: activeIcon is shown while the status is 5001 and
     * idleIcon at 5002.
     */
    private StateListDrawable idleIcon;
    private StateListDrawable activeIcon;

    /**
     * Main-looper handler created in onCreate; message 1000 drives the periodic refresh, and
     * worker threads post UI updates through it.
     */
    private Handler handler;
    /**
     * Registered in onCreate; removing message 1000 ends the one-second refresh loop once the
     * dialog closes.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dismissed = true;
            handler.removeMessages(1000);
        }
    };

    /**
     * Delete asks for confirmation first; the local copy only serves the null-group check.
     */
    private View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final DownloadItem it = item;
            if (it.group == null) {
                return;
            }
            // On confirmation, the group is cancelled before DownloadManager removes the task.
            // Progress callbacks from the popup are ignored.
            PopupDialog dialog = PopupDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.tip_del_video)
                    , new StatusCallback() {
                        @Override
                        public void onComplete() {
                            item.group.cancel();
                            DownloadManager.deleteTask(item);
                        }

                        @Override
                        public void onStatus(int loaded, String msg) {
                        }
                    });
            dialog.show();
        }
    };
    /**
     * Toggles the bound item's download: pauses it while downloading and resumes it when stopped.
     * Other statuses do nothing.
     */
    private View.OnClickListener actionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (item == null || item.group == null) {
                return;
            }
            // 5001: downloading, 5002: stopped
            if (item.group.getStatus() == 5001) {
                item.group.pause();
            } else if (item.group.getStatus() == 5002) {
                // With the wifi-only setting on, resuming needs an active network; on a non-Wi-Fi
                // network the user must confirm first.
                if (AppSettings.getInstance().isOnlyWifi()) {
                    ConnectivityManager con = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = con.getActiveNetworkInfo();
                    if (activeNetInfo == null) {
                        // no active network
                        PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_network_error)).show();
                        return;
                    }
                    if (activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        PopupDialog.createConfirmDialog(activity,
                                activity.getResources().getString(R.string.tip_only_wifi), new StatusCallback() {
                                    @Override
                                    public void onComplete() {
                                        // The confirmed resume is posted to the main-thread
                                        // handler instead of being called directly inside the
                                        // popup callback.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                item.group.start4();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onStatus(int loaded, String msg) {

                                    }
                                }).show();
                        return;
                    }
                }//if only wifi
                // Reached when wifi-only is off or the active network is Wi-Fi.
                item.group.start4();
            }//status matched
        }
    };

    /**
     * Builds only the backdrop and the icons here; all other views are made in onCreate.
     */
    public VideoDetailDialog(Activity act) {
        super(act, android.R.style.Theme_Translucent_NoTitleBar);
        activity = act;
        // On each layout whose bounds changed, the thumbnail is sized from the smaller side. For
        // example, 1080x1920 gives a width of 388 px (1080 * 0.36) and a height of 240 px (388 *
        // 0.62), with 8dp margins. It is hidden and shown again 100 ms later.
        root = new FrameLayout(getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (changed) {
                    int landIconSize = (int) (Math.min(getWidth(), getHeight()) * 0.36f);
                    thumbView.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(landIconSize, (int) (landIconSize * 0.62f),
                            ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8)));
                    thumbView.setVisibility(View.GONE);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thumbView.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
            }
        };
        // The backdrop takes focus and clicks; the content card is clickable too, so only taps
        // outside the card reach this listener.
        root.setFocusable(true);
        root.setClickable(true);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                dismiss();
            }
        });

        idleIcon = ScreenUtils.createPressedStateDrawable(activity, R.mipmap.icon_dl_normal, R.mipmap.icon_dl_click);
        activeIcon = ScreenUtils.createPressedStateDrawable(activity, R.mipmap.icon_dl2_normal, R.mipmap.icon_dl2_click);
    }

    /**
     * Runs on the main thread from bindItem and from handler message 1000. Each call may start
     * duration extraction and thumbnail loading, then updates speed, progress and controls.
     */
    private void refreshViews() {
        if (item == null) {
            return;
        }

        // 8000: M3U8 stream
        if (item.typeMajor != 8000 && item.duration == null && !dismissed && !extracting && item.group != null && item.group.getDownloadedSize() > item.length / 9) {
            //优先截取
            extracting = true;
            // Extraction starts only when the item is not type 8000, the duration is still
            // unknown, the dialog is open, no extraction is running, a group exists and more than
            // a ninth is downloaded. The ninth uses integer division: a length of 9,000,000 needs
            // over 1,000,000 bytes.
            new Thread() {
                @Override
                public void run() {
                    // Captured so later checks can tell whether bindItem switched items meanwhile.
                    final DownloadItem currItem = item;
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        // Reads the partly downloaded local file. Any failure is swallowed and
                        // leaves the duration null, so a later refresh tries again once the flag
                        // is reset.
                        mmr.setDataSource(currItem.path);
                        String value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (value != null) {
                            // The metadata value is in milliseconds. The formatted text is stored
                            // on the item and written to the task record, so later binds show it
                            // at once.
                            int duration = Integer.parseInt(value);
                            currItem.duration = MediaUtils.formatShortDuration(duration);
                            //更新数据库
                            DownloadManager.updateTaskRecord(currItem);
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            mmr.release();
                        } catch (Exception e) {
                        }
                    }
                    // The post happens only while the dialog is open; the item is compared again
                    // on the main thread because a rebind may occur before the runnable runs.
                    if (currItem.duration != null && !dismissed) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (currItem == item) {
                                    durationView.setVisibility(View.VISIBLE);
                                    durationView.setText(activity.getResources().getString(R.string.duration) +
                                            " : " + item.duration);
                                }
                            }
                        });
                    }
                    // Reset last so the next refresh may retry if the duration is still null.
                    extracting = false;
                }
            }.start();
        }//extract
        // The thumbnail is loaded only for items not of type 8000, with the dialog open, no load
        // running and no bitmap yet.
        if (item.typeMajor != 8000 && !dismissed && !loadingThumb && thumbnail == null) {
            // Without the thumbnail folder the default icon stays; progress and the refresh loop
            // still run below.
            if (AppConfig.thumbDir == null || !AppConfig.thumbDir.exists()) {
                thumbView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_def_video));
            } else {
                // The cache name is the item path with slashes replaced, for example
                // "/sdcard/v/a.mp4" becomes "_sdcard_v_a.mp4" inside thumbDir.
                final File cache = new File(AppConfig.thumbDir, item.path.replace('/', '_'));
                if (cache.exists()) {
                    // A cached file is decoded synchronously on the UI thread, sampled toward a
                    // 300dp by 300dp box.
                    thumbnail = BitmapTracker.decodeSampledBitmap(cache.getAbsolutePath(), ScreenUtils.dpToPxInt(300), ScreenUtils.dpToPxInt(300));
                    thumbView.setImageBitmap(thumbnail);
                } else {
                    // Set before the thread starts, so refreshes during the load skip this block.
                    loadingThumb = true;
                    new Thread() {
                        @Override
                        public void run() {
                            final DownloadItem currItem = item;
                            // First choice is downloading the thumbnail from its URL into the
                            // cache file.
                            if (item.urlThumb != null) {
                                HttpURLConnection conn = null;
                                FileOutputStream os = null;
                                InputStream in = null;
                                try {
                                    // Picks the connection class by scheme; HTTPS URLs open an
                                    // HttpsURLConnection.
                                    if (item.urlThumb.startsWith("http://")) {
                                        conn = (HttpURLConnection) new URL(item.urlThumb).openConnection();
                                    } else if (item.urlThumb.startsWith("https://")) {
                                        conn = (HttpsURLConnection) new URL(item.urlThumb).openConnection();
                                    }
                                    // Connect and read each wait at most five seconds.
                                    conn.setConnectTimeout(5000);
                                    conn.setReadTimeout(5000);
                                    conn.connect();
                                    in = conn.getInputStream();
                                    os = new FileOutputStream(cache);
                                    // Copies the response into the cache file in 8 KB chunks.
                                    byte[] buffer = new byte[8192];
                                    int bytesRead;
                                    while ((bytesRead = in.read(buffer)) != -1) {
                                        os.write(buffer, 0, bytesRead);
                                    }
                                    os.close();
                                    // Nulled after a successful close, so the catch block will not
                                    // delete a complete cache file.
                                    os = null;
                                    in.close();
                                    conn.disconnect();
                                    ScreenUtils.logInfo("下载图片成功");
                                    // The bitmap is decoded on this worker thread and handed to
                                    // the UI only if the same item is still bound and the dialog
                                    // is open.
                                    if (!dismissed && currItem == item) {
                                        thumbnail = BitmapTracker.decodeSampledBitmap(cache.getAbsolutePath(), ScreenUtils.dpToPxInt(300), ScreenUtils.dpToPxInt(300));
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                thumbView.setImageBitmap(thumbnail);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // A non-null stream means the write did not finish, so the
                                    // partial cache file is deleted to keep a truncated image from
                                    // being read later.
                                    if (os != null) {
                                        closeQuietly(os);
                                        cache.delete();
                                    }
                                    closeQuietly(in);
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            }
                            // Fallback: take a frame from the partly downloaded video once more
                            // than a tenth has arrived. For example, a length of 5,000,000 needs
                            // over 500,000 bytes.
                            if (thumbnail == null) {
                                if (item.group != null && item.group.getDownloadedSize() > item.length / 10) {
                                    //尝试截取
                                    try {
                                        thumbnail = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
                                        if (thumbnail != null) {
                                            // The frame is saved as JPEG at quality 80 into the
                                            // same cache file, so later binds decode it directly.
                                            FileOutputStream fos = new FileOutputStream(cache);
                                            try {
                                                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                            } finally {
                                                closeQuietly(fos);
                                            }
                                            if (currItem == item) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        thumbView.setImageBitmap(thumbnail);
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }//can extract bitmap
                            }
                            // When both the download and the frame grab fail, the default icon is
                            // shown for the still-bound item.
                            if (currItem == item && thumbnail == null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        thumbView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_def_video));
                                    }
                                });
                            }
                            // Cleared last; with the thumbnail still null, the next refresh starts
                            // another attempt.
                            loadingThumb = false;
                        }
                    }.start();
                }//load thumbnail
            }
        }//need to refresh icon

        // Each call with a group re-queues message 1000 after 1000 ms, so this block repeats about
        // once a second until the dismiss listener removes the message.
        if (item.group != null) {
            speedView.setText(MediaUtils.formatFileSize(item.group.getSpeed()) + "/S");
            // For type 8000 only the downloaded byte count is shown, with no total or percentage.
            if (item.typeMajor == 8000) {
                progressView.setText(MediaUtils.formatFileSize(item.group.getDownloadedSize()));
            } else {
                // The percentage is truncated: 3,000,000 of 12,000,000 bytes shows 25%.
                progressView.setText(MediaUtils.formatFileSize(item.group.getDownloadedSize()) + "/" + MediaUtils.formatFileSize(item.length) + "        "
                        + (int) ((double) item.group.getDownloadedSize() / item.length * 100) + "%");
            }
            // 5001: downloading, 5002: stopped, 5003: complete
            if (item.group.getStatus() == 5001) {
                // While downloading, the speed is visible and the action button shows the
                // pause-style icon.
                speedView.setVisibility(View.VISIBLE);
                actionView.setImageDrawable(activeIcon);
            } else if (item.group.getStatus() == 5002) {
                speedView.setVisibility(View.GONE);
                actionView.setImageDrawable(idleIcon);
            } else if (item.group.getStatus() == 5003) {
                speedView.setVisibility(View.GONE);
                // A completed download hides the action button; bindItem shows it again for the
                // next item.
                actionView.setVisibility(View.GONE);
            }
            //每隔1s刷新
            handler.sendEmptyMessageDelayed(1000, 1000);
        } else {
            // Without a group there is nothing to control, so speed, action and delete are hidden
            // and no refresh is queued.
            speedView.setVisibility(View.GONE);
            actionView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the currently bound item, or null before any bind.
     */
    public DownloadItem getItem() {
        return item;
    }

    /**
     * Ignores null and swallows close failures, so cleanup in catch blocks cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null item is ignored and keeps the previous binding. Needs onCreate to have run, because
     * it writes to the views directly.
     */
    public void bindItem(DownloadItem it) {
        if (it == null) {
            return;
        }
        // Frees the previous item's bitmap so the refresh loads a fresh thumbnail for the new
        // item.
        if (thumbnail != null) {
            if (!thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            thumbnail = null;
        }
        thumbView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_def_video));
        speedView.setVisibility(View.VISIBLE);
        // Cleared so refreshes and worker results work again after an earlier dismissal.
        dismissed = false;
        item = it;
        titleView.setText(item.title);
        // Type 8000 shows a fixed type label and hides the size while keeping its space in the
        // layout.
        if (item.typeMajor == 8000) {
            typeView.setText("Type : M3U8");
            sizeView.setVisibility(View.INVISIBLE);
        } else {
            typeView.setText(activity.getResources().getString(R.string.type) + " : " + MediaType.suffixFromCode(item.typeMinor));
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(activity.getResources().getString(R.string.file_size) + " : " + MediaUtils.formatFileSize(item.length));
        }
        // Restores controls that a completed item or an item without a group may have hidden.
        actionView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        // A known duration is shown now; otherwise the view stays gone until extraction fills it.
        if (item.duration != null) {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText(activity.getResources().getString(R.string.duration) + " : " + item.duration);
        } else {
            durationView.setVisibility(View.GONE);
        }
        refreshViews();
    }

    /**
     * Sets up a dimmed window, then builds the whole view tree under the backdrop and creates the
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ScreenUtils.getStatusBarHeight(getWindow());

        setContentView(root);

        // The content card is full width and centered vertically in the backdrop.
        contentLayout = new LinearLayout(activity);
        contentLayout.setLayoutParams(ScreenUtils.newFrameLayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Being clickable, the card consumes taps so they do not reach the backdrop's dismiss
        // listener.
        contentLayout.setClickable(true);/*consume click*/
        // Eight radii, an x and a y for each of the four corners, give all corners the same
        // rounding.
        float[] radius = new float[]{8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f};
        RoundRectShape rr = new RoundRectShape(radius, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(activity.getResources().getColor(R.color.bg_main));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        contentLayout.setBackground(drawable);
        root.addView(contentLayout);

        LinearLayout topLayout = new LinearLayout(activity);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setLayoutParams(ScreenUtils.newLayoutParams(MATCH_PARENT, WRAP_CONTENT));
        contentLayout.addView(topLayout);

        // Its size is set later by the backdrop's onLayout override.
        thumbView = new ImageView(activity);
        thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbView.setBackgroundColor(Color.GRAY);
        thumbView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_def_video));
        topLayout.addView(thumbView);

        LinearLayout infoLayout = new LinearLayout(activity);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column take the width left beside the thumbnail.
        infoLayout.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1));
        topLayout.addView(infoLayout);

        titleView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT
                , 0, ScreenUtils.dpToPxInt(4), 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 16.0f, null);
        // Long titles are cut to four lines with an ellipsis at the end.
        titleView.setMaxLines(4);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        infoLayout.addView(titleView);

        typeView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT
                , 0, 0, 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 14.0f, null);
        infoLayout.addView(typeView);

        durationView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT
                , 0, 0, 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 14.0f, null);
        infoLayout.addView(durationView);

        sizeView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT
                , 0, 0, 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 14.0f, null);
        infoLayout.addView(sizeView);

        // Speed and progress sit below the thumbnail row, across the card's width.
        speedView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT
                , 0, ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(6)), "", 0xFF6935D3, 20.0f, null);
        contentLayout.addView(speedView);

        progressView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT
                , 0, ScreenUtils.dpToPxInt(6), 0, ScreenUtils.dpToPxInt(8)), "", 0xFF252525, 16.0f, null);
        contentLayout.addView(progressView);

        buttonBar = new LinearLayout(activity);
        // A 50dp bar with the buttons right-aligned and vertically centered.
        buttonBar.setLayoutParams(ScreenUtils.newLinearLayoutParams(MATCH_PARENT, ScreenUtils.dpToPxInt(50)));
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        contentLayout.addView(buttonBar);

        // Its icon is chosen per status by refreshViews.
        actionView = new ImageView(activity);
        actionView.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(80), ScreenUtils.dpToPxInt(44)));
        actionView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        actionView.setClickable(true);
        actionView.setOnClickListener(actionClick);
        buttonBar.addView(actionView);

        int backgroundColor = activity.getResources().getColor(R.color.colorPrimary3);
        int textColor = activity.getResources().getColor(R.color.colorPrimary2);

        deleteButton = ViewFactory.createTextButton(activity, ScreenUtils.newLinearLayoutParams(WRAP_CONTENT, ScreenUtils.dpToPxInt(44)), activity.getString(R.string.delete),
                16.0f, backgroundColor, textColor, deleteClick);
        deleteButton.setBackgroundColors(0xFFFFFF, 0xFFD2D2D2);
        deleteButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        buttonBar.addView(deleteButton);

        // Closes the dialog, which triggers the dismiss listener and stops the refresh loop.
        cancelButton = ViewFactory.createTextButton(activity, ScreenUtils.newLinearLayoutParamsWithMargins(WRAP_CONTENT, ScreenUtils.dpToPxInt(44)
                , 0, 0, ScreenUtils.dpToPxInt(6), 0), activity.getString(com.tapjoy.android.R.string.cancel)
                , 16.0f, backgroundColor, textColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        cancelButton.setBackgroundColors(0xFFFFFF, 0xFFD2D2D2);
        cancelButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        buttonBar.addView(cancelButton);
        // Created on the main looper so posted runnables and the periodic refresh always touch
        // views on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1000) {
                    refreshViews();
                }
            }
        };
        // Registered last, after the handler exists, because the listener uses it.
        setOnDismissListener(dismissListener);
    }
}
