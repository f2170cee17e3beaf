/*
 * Shows a modal card for one download item with its thumbnail, title, type, duration, size, live
 * speed and progress, plus pause/resume, delete and cancel buttons. onCreate builds the whole view
 * tree and the main-thread handler, so setTask may only be called after the dialog has been
 * created. setTask fills the fixed fields and calls refresh. While the item has a download group,
 * refresh re-posts message 1000 every second so that it runs again. The dismiss listener ends that
 * loop and raises the dismissed flag, which the background duration probe checks before posting
 * its result.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.AppSettings;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ViewFactory;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import lion.MediaUtils;

public class MediaActionDialog extends Dialog
{
    private Activity activity;
    /**
     * The item being shown; null until setTask, and read by refresh, both click listeners and the
     * probe thread.
     */
    private MediaType.DownloadItem task;
    private LinearLayout rootLayout;
    private LinearLayout buttonRow;
    private FrameLayout background;
    private ImageView thumbnail;
    private TextView titleView;
    private TextView typeView;
    private TextView durationView;
    private TextView sizeView;
    private TextView speedView;
    private TextView progressView;
    private ImageView actionButton;
    private ViewFactory.PressableTextView cancelButton;
    private ViewFactory.PressableTextView deleteButton;
    private StateListDrawable playDrawable;
    private StateListDrawable pauseDrawable;
    private Handler handler;
    /**
     * Set by the dismiss listener and cleared by setTask; the probe thread reads it to skip
     * posting to a closed dialog.
     */
    private boolean dismissed = false;
    /**
     * Keeps refresh from starting a second duration probe while one thread is still running; that
     * thread clears it when done.
     */
    private boolean probingDuration = false;
    /**
     * When true, clicks on the dimmed backdrop do not dismiss the dialog.
     */
    private boolean busy = false;

    public MediaActionDialog(Activity context)
    {
        // The translucent no-title theme lets the dimmed activity show around the centred card.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        activity = context;
        // Full-screen backdrop; its onLayout sizes the thumbnail from the backdrop's own size,
        // which is only known once it is laid out.
        background = new FrameLayout(this.getContext())
        {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom)
            {
                super.onLayout(changed, left, top, right, bottom);
                if(changed)
                {
                    // layout params.
                    int thumbTargetSize = Math.min(getWidth(), getHeight());
                    // Thumbnail width is a fifth of the shorter side and its height 0.6 of that:
                    // for a 1080 x 1920 backdrop, 1080 * 0.2 = 216 px wide and (int)(216 * 0.6) =
                    // 129 px tall.
                    thumbTargetSize *= 0.2f;
                    thumbnail.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(thumbTargetSize, (int)(thumbTargetSize * 0.6f), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8)));
                    // The thumbnail is hidden and shown again 100 ms later, after the new layout
                    // params have taken effect.
                    thumbnail.setVisibility(View.GONE);
                    postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            thumbnail.setVisibility(View.VISIBLE);
                        }
                    },100);
                }
            }
        };
        // Focusable and clickable so the backdrop itself receives taps outside the card.
        background.setFocusable(true);
        background.setClickable(true);
        background.setFocusableInTouchMode(true);
        background.requestFocus();
        background.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(busy)
                {
                    return;
                }
                MediaActionDialog.this.dismiss();
            }
        });

        // Two state-list images for the action button, each switching between a normal and a
        // clicked image; refresh chooses between them from the group's status.
        playDrawable = ScreenUtils.createPressedStateDrawable(activity, R.mipmap.icon_dl_normal, R.mipmap.icon_dl_click);
        pauseDrawable = ScreenUtils.createPressedStateDrawable(activity,R.mipmap.icon_dl2_normal,R.mipmap.icon_dl2_click);
    }

    /**
     * Redraws duration, speed, progress and button state from the current task and, while a
     * download group exists, schedules itself again one second later through message 1000.
     */
    private void refresh()
    {
        if(task == null) return;

        if (task.duration == null)
        {
            if (!dismissed && !probingDuration)
            {
                // Duration is probed only once more than a fifth of the file is on disk: with
                // length 10,000,000 the probe starts after 2,000,000 bytes. Nothing starts while a
                // probe runs or after dismissal.
                if (task.group != null && task.group.getDownloadedSize() > task.length / 5)
                {
                    probingDuration = true;
                    // The item is captured before the thread starts, so a later setTask switching
                    // items does not change which file is probed.
                    final MediaType.DownloadItem probeTask = task;

                    new Thread()
                    {
                        public void run()
                        {
                            final MediaType.DownloadItem taskAtStart = probeTask;
                            try
                            {
                                // Reads the duration in milliseconds from the partly downloaded
                                // file, formats it, and stores it on the item and in the download
                                // record; the finally block releases the retriever whether or not
                                // reading succeeds.
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try
                                {
                                    retriever.setDataSource(taskAtStart.path);
                                    String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    if (durStr != null)
                                    {
                                        taskAtStart.duration = MediaUtils.formatShortDuration(Integer.parseInt(durStr));
                                        DownloadManager.updateTaskRecord(taskAtStart);
                                    }
                                }
                                finally
                                {
                                    retriever.release();
                                }
                            }
                            catch (Exception ex)
                            {

                            }

                            // Any failure above is ignored and leaves duration null, so a later
                            // refresh tick can try again once probingDuration is cleared.
                            if (taskAtStart.duration != null)
                            {
                                if (!dismissed)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // Text is written only if the dialog still shows the
                                            // probed item, since setTask may have switched items
                                            // while the thread ran.
                                            if (taskAtStart == task)
                                            {
                                                durationView.setVisibility(View.VISIBLE);
                                                durationView.setText(activity.getResources().getString(R.string.duration) + " : " + task.duration);
                                            }
                                        }
                                    });
                                }
                            }
                            // Cleared on both success and failure, so the next refresh may start a
                            // new probe while the duration is still null.
                            probingDuration = false;
                        }
                    }.start();
                }
            }
        }

        if(task.group!=null)
        {
            speedView.setText(MediaUtils.formatFileSize(task.group.getSpeed()) + "/S");
            // Progress text is downloaded/total followed by the whole percent, truncated by the
            // int cast: 2,500,000 of 10,000,000 bytes gives 25%.
            progressView.setText(MediaUtils.formatFileSize(task.group.getDownloadedSize()) + "/"+MediaUtils.formatFileSize(task.length)+"        "+(int)(100.0D * ((double)task.group.getDownloadedSize()/task.length))+"%");
            // Status 5001 shows the speed and the pause image, 5002 hides the speed and shows the
            // play image, and 5003 hides the speed and the action button; any other status leaves
            // these views as they were.
            if(task.group.getStatus() == 5001)
            {
                speedView.setVisibility(View.VISIBLE);
                actionButton.setImageDrawable(pauseDrawable);
            }
            else if(task.group.getStatus() == 5002)
            {
                speedView.setVisibility(View.GONE);
                actionButton.setImageDrawable(playDrawable);
            }
            else if(task.group.getStatus() == 5003)
            {
                speedView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
            // Re-arms the one-second loop; the handler reacts only to what == 1000, and the
            // dismiss listener removes pending 1000 messages to end it.
            handler.sendEmptyMessageDelayed(1000,1000);
        }
        else
        {
            // Without a download group there is nothing to pause, resume or delete, so those
            // controls are hidden and no further refresh is scheduled.
            speedView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    public MediaType.DownloadItem getTask()
    {
        return task;
    }

    /**
     * Fills the fixed fields for the given item and starts the refresh loop; a null item is
     * ignored and the previous item stays. It uses views created in onCreate, so it must run after
     * the dialog has been created.
     */
    public void setTask(MediaType.DownloadItem task)
    {
        if(task == null)
        {
            return;
        }

        // Visibility of the speed, action and delete views is reset because refresh may have
        // hidden them for a previous item.
        speedView.setVisibility(View.VISIBLE);

        // Clearing the flag lets a dialog reused after dismissal start probes and post their
        // results again.
        dismissed = false;

        this.task = task;

        titleView.setText(task.title);
        typeView.setText(activity.getResources().getString(R.string.type)+" : " + MediaType.suffixFromCode(this.task.typeMinor));
        sizeView.setText(activity.getResources().getString(R.string.file_size) + " : " + MediaUtils.formatFileSize(task.length));

        actionButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);

        // A known duration is shown at once; otherwise the row stays hidden until the probe in
        // refresh fills it.
        if (task.duration != null)
        {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText(activity.getResources().getString(R.string.duration)+" : " + task.duration);
        }
        else
        {
            durationView.setVisibility(View.GONE);
        }
        refresh();
    }

    /**
     * Builds the view tree in code: a dimmed backdrop holding a centred rounded card with the
     * thumbnail and text column, the speed and progress lines, an optional ad and a right-aligned
     * button row.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind the window to 80%; the FLAG_DIM_BEHIND flag is what makes
        // dimAmount apply.
        lp.dimAmount = 0.8f;
        this.getWindow().setAttributes(lp);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(background);

        rootLayout = new LinearLayout(activity);
        rootLayout.setLayoutParams(ScreenUtils.newFrameLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable so taps on the card are consumed here and do not reach the backdrop, whose
        // click listener dismisses the dialog.
        rootLayout.setClickable(true);

        // Eight radii, one x/y pair per corner, all 8 px, give evenly rounded corners.
        RoundRectShape rr = new RoundRectShape(new float[]{8, 8, 8, 8, 8, 8, 8, 8}, null, null);
        ShapeDrawable rectShapeDrawable = new ShapeDrawable(rr);

        rectShapeDrawable.getPaint().setColor(0xFFA0A0A0);
        rectShapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        rootLayout.setBackground(rectShapeDrawable);
        background.addView(rootLayout);
        {
            LinearLayout topLayout = new LinearLayout(activity);
            topLayout.setOrientation(LinearLayout.HORIZONTAL);
            topLayout.setLayoutParams(ScreenUtils.newLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootLayout.addView(topLayout);
            {
                thumbnail = new ImageView(activity);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnail.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_def_music));
                topLayout.addView(thumbnail);
            }

            {
                LinearLayout middleLayout = new LinearLayout(activity);
                middleLayout.setOrientation(LinearLayout.VERTICAL);
                // Weight 1 lets the text column take the width left beside the thumbnail.
                middleLayout.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                topLayout.addView(middleLayout);
                {
                    titleView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(4), 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 16, null);
                    titleView.setMaxLines(4);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    middleLayout.addView(titleView);
                }
                {
                    typeView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 14, null);
                    middleLayout.addView(typeView);
                }
                {
                    durationView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 14, null);
                    middleLayout.addView(durationView);
                }
                {
                    sizeView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, ScreenUtils.dpToPxInt(4)), null, 0xFF252525, 14, null);
                    middleLayout.addView(sizeView);
                }
            }
            {
                speedView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,0, ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(6)), "", 0xFF6935D3, 20, null);
                rootLayout.addView(speedView);
            }
            {
                progressView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(6), 0, ScreenUtils.dpToPxInt(8)), "", 0xFF252525, 16, null);
                rootLayout.addView(progressView);
            }

            // The ad view may be null, in which case the card has no ad row.
            AdView adView = AppConfig.createAdView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(3), 0, ScreenUtils.dpToPxInt(3)), null);
            if(adView!=null)
            {
                rootLayout.addView(adView);
            }


            {
                buttonRow = new LinearLayout(activity);
                buttonRow.setLayoutParams(ScreenUtils.newLinearLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)));
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                // Buttons are packed against the right edge in the order action, delete, cancel.
                buttonRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                rootLayout.addView(buttonRow);
                {
                    actionButton = new ImageView(activity);
                    actionButton.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(80), ScreenUtils.dpToPxInt(44)));
                    actionButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    actionButton.setClickable(true);
                    actionButton.setOnClickListener(actionClickListener);
                    buttonRow.addView(actionButton);
                }
                {
                    deleteButton = ViewFactory.createTextButton(activity, ScreenUtils.newLinearLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(44)), activity.getString(R.string.delete), 16, 0xFFC50B21, 0xFF0097DC, deleteClickListener);
                    deleteButton.setBackgroundColors(0xFFFFFF, 0xFFD2D2D2);
                    deleteButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
                    buttonRow.addView(deleteButton);
                }
                {
                    cancelButton = ViewFactory.createTextButton(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(44), 0, 0, ScreenUtils.dpToPxInt(6), 0), activity.getString(com.tapjoy.android.R.string.cancel), 16, 0xFF005880, 0xFF0097DC, new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            MediaActionDialog.this.dismiss();
                        }
                    });
                    cancelButton.setBackgroundColors(0xFFFFFF, 0xFFD2D2D2);
                    cancelButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
                    buttonRow.addView(cancelButton);
                }
            }

            // Created on the main looper so refresh, which touches views, runs on the UI thread
            // even when messages or posts come from the probe thread.
            handler = new Handler(Looper.getMainLooper()){
                public void handleMessage(Message msg)
                {
                    if(msg.what == 1000)
                    {
                        refresh();
                    }
                }
            };

            // Registered last, after the handler field is set, because a dismissal calls
            // removeMessages on it.
            setOnDismissListener(dismissListener);
        }
    }

    /**
     * Ends the refresh loop and stops late probe results from updating the closed dialog.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        public void onDismiss(DialogInterface dialog)
        {
            dismissed = true;
            handler.removeMessages(1000);
        }
    };

    /**
     * Acts only on items with a download group; once the user confirms, the group is cancelled and
     * the item is removed through the download manager, while this dialog stays open.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(task.group == null)
            {
                return;
            }
            PopupDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.tip_del_video), new StatusCallback()
            {
                public void onStatus(int id, String value)
                {

                }
                public void onComplete()
                {
                    task.group.cancel();
                    DownloadManager.deleteTask(task);
                }
            }).show();
        }
    };

    /**
     * Toggles the download: status 5001 pauses the group, status 5002 starts it again, and any
     * other status does nothing.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(task == null || task.group == null)
            {
                return;
            }

            if(task.group.getStatus() == 5001)
            {
                task.group.pause();
            }
            else if(task.group.getStatus() == 5002)
            {
                // With the Wi-Fi-only setting on, no active network shows an error tip and
                // returns, a non-Wi-Fi network asks for confirmation before starting, and Wi-Fi
                // falls through to start at once.
                if(AppSettings.getInstance().isOnlyWifi())
                {
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info == null)
                    {
                        PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_network_error)).show();
                        return;
                    }
                    if (info.getType() != ConnectivityManager.TYPE_WIFI)
                    {
                        PopupDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.tip_only_wifi), new StatusCallback()
                        {
                            public void onStatus(int id, String value)
                            {
                            }

                            public void onComplete()
                            {
                                // The start is posted to the main-thread handler so it runs on the
                                // UI looper after the confirmation callback returns.
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        task.group.start4();
                                    }
                                });
                            }
                        }).show();
                        return;
                    }

                }
                task.group.start4();
            }
        }
    };
}
