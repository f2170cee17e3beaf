/*
 * Shows a dimmed, full-screen dialog with a rounded card for one download item: an icon chosen by
 * major type, the title, suffix and total size, live speed and progress, an optional ad, and a row
 * with a start/pause icon, a delete button and a cancel button. The constructor builds only the
 * outer frame and the two action drawables; onCreate builds every other view and the main-looper
 * handler, so setTask must be called after the dialog has been shown. setTask fills the fixed
 * fields and calls updateProgress, which redraws from task.group and posts message 1000 to run
 * itself again one second later, until the dismiss listener removes the pending message. The click
 * listeners act on task.group directly, and the next refresh shows the new status.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType.DownloadItem;
import app.prefs.AppSettings;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ViewFactory;
import app.ui.ViewFactory.PressableTextView;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import lion.MediaUtils;

public class TaskDetailDialog extends Dialog {

    private Activity     activity;
    private FrameLayout  rootLayout;
    private LinearLayout contentLayout;
    private ImageView    iconView;
    private TextView     nameText;
    private TextView     typeText;
    private TextView     sizeText;
    private TextView     speedText;
    private TextView     progressText;
    private LinearLayout buttonRow;
    private ImageView    actionIcon;
    private StateListDrawable startIcon;
    private StateListDrawable pauseIcon;
    private PressableTextView deleteButton;
    private PressableTextView cancelButton;
    /**
     * Created on the main looper in onCreate and carries the what 1000 message that drives the
     * refresh loop, so it is null until the dialog is first shown.
     */
    private Handler      handler;
    /**
     * Item currently shown, set only through setTask; its group field is the live download
     * controller whose status, speed and size the dialog polls, and when group is null the
     * controls are hidden.
     */
    private DownloadItem task;
    /**
     * When true, taps on the dimmed area outside the card no longer dismiss the dialog.
     */
    private boolean      dismissBlocked = false;

    /**
     * Ends the refresh loop: removing the queued message 1000 keeps updateProgress from running
     * and rescheduling itself after the dialog is gone.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            handler.removeMessages(1000);
        }
    };

    /**
     * Deletes the item after the user confirms; the download is cancelled before
     * DownloadManager.deleteTask removes the item, and this dialog itself stays open.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Items without a group have no download to cancel, so the button does nothing for
            // them; updateProgress also hides it in that case.
            if (task.group == null) {
                return;
            }
            PopupDialog dialog = PopupDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.tip_del_video), new StatusCallback() {
                @Override
                public void onStatus(int reason, String message) {

                }

                @Override
                public void onComplete() {
                    task.group.cancel();
                    DownloadManager.deleteTask(task);
                }
            });
            dialog.show();
        }
    };

    /**
     * Toggles the download from the action icon: status 5001 pauses, status 5002 starts through
     * start4, and any other status is ignored. A start may first be held back by the only-Wi-Fi
     * setting.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (task == null || task.group == null) {
                return;
            }

            if (task.group.getStatus() == 5001) {
                task.group.pause();
            } else if (task.group.getStatus() == 5002) {
                // Read on every tap, so a change of the setting takes effect without reopening the
                // dialog.
                final boolean onlywifi = AppSettings.getInstance().isOnlyWifi();
                if (onlywifi) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    // With no active network at all the start is refused and only a tip is shown,
                    // with no option to go ahead.
                    if (activeNetInfo == null) {
                        PopupDialog dialog = PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_network_error));
                        dialog.show();
                        return;
                    }
                    // On a non-Wi-Fi connection the user can still confirm and start anyway; the
                    // confirm callback posts start4 through the main-looper handler so it runs on
                    // the UI thread.
                    if (activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        PopupDialog dialog = PopupDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.tip_only_wifi), new StatusCallback() {
                            @Override
                            public void onStatus(int reason, String message) {

                            }

                            @Override
                            public void onComplete() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.group.start4();
                                    }
                                });
                            }
                        });
                        dialog.show();
                        return;
                    }
                }
                // Reached when only-Wi-Fi is off or the active network is Wi-Fi.
                task.group.start4();
            }
        }
    };

    /**
     * Builds only the full-screen root frame and the two pressed-state icons; the card and its
     * children are built in onCreate, which runs when the dialog is first shown.
     */
    public TaskDetailDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        rootLayout = new FrameLayout(this.getContext());
        rootLayout.setFocusable(true);
        rootLayout.setClickable(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        // The root fills the window, so a tap anywhere outside the card dismisses the dialog; taps
        // on the card are consumed by the card, which is clickable.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissBlocked) {
                    return;
                }
                dismiss();
            }
        });

        //all icon
        startIcon = ScreenUtils.createPressedStateDrawable(this.activity, R.mipmap.icon_dl_normal, R.mipmap.icon_dl_click);
        // Each icon swaps between its normal and clicked bitmap on press; startIcon is shown when
        // a tap will start the download, pauseIcon when a tap will pause it.
        pauseIcon = ScreenUtils.createPressedStateDrawable(this.activity, R.mipmap.icon_dl2_normal, R.mipmap.icon_dl2_click);
    }

    /**
     * Redraws the live fields from task.group and schedules the next call one second later through
     * message 1000, so the display refreshes about once a second while the dialog is open. It
     * needs onCreate to have run, because it uses the views and the handler.
     */
    private void updateProgress() {
        if (task == null) {
            return;
        }
        if (task.group != null) {
            speedText.setText(MediaUtils.formatFileSize(task.group.getSpeed()) + "/S");
            // Percentage is computed in double and then cut down to an int. For example, 512 of
            // 2048 bytes gives 0.25 * 100, shown as 25%. If length is not known (0 or less), no
            // percentage is shown.
            progressText.setText(MediaUtils.formatFileSize(task.group.getDownloadedSize()) + "/" + MediaUtils.formatFileSize(task.length) + (task.length > 0 ? "        " +
                    ((int) (((double) task.group.getDownloadedSize() / (double) task.length) * 100)) + "%" : ""));

            // Status 5001 shows speed and the pause icon, 5002 hides speed and shows the start
            // icon, and 5003 hides both speed and the action icon; any other status leaves them as
            // they were.
            if (task.group.getStatus() == 5001) {
                speedText.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(pauseIcon);

            } else if (task.group.getStatus() == 5002) {
                speedText.setVisibility(View.GONE);
                actionIcon.setImageDrawable(startIcon);
            } else if (task.group.getStatus() == 5003) {
                speedText.setVisibility(View.GONE);
                actionIcon.setVisibility(View.GONE);
            }

            // Scheduled for every status, 5003 included, so polling goes on until the dialog is
            // dismissed.
            handler.sendEmptyMessageDelayed(1000, 1000);
        } else {
            // Without a group there is no download to control: speed, the action icon and delete
            // are hidden and no further refresh is scheduled.
            speedText.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    public DownloadItem getTask() {
        return task;
    }

    /**
     * Ignores null. Picks the icon by typeMajor (5000, 4000 and 6000 each have their own resource,
     * and other values keep the previous background), fills title, suffix and size, then starts
     * the refresh. Call it only after show(), because the views exist only once onCreate has run.
     */
    public void setTask(DownloadItem task) {
        if (task == null) {
            return;
        }

        if (task.typeMajor != 4000 && task.typeMajor == 5000 && task.typeMajor == 6000) {
            return;
        }

        // Speed, action icon and delete are made visible again because updateProgress may have
        // hidden them for an earlier item or status; updateProgress then hides them again as the
        // new status requires.
        speedText.setVisibility(View.VISIBLE);

        this.task = task;
        if (task.typeMajor == 5000) {
            iconView.setBackgroundResource(R.mipmap.res_icon_apk);
        } else if (task.typeMajor == 4000) {
            iconView.setBackgroundResource(R.mipmap.res_icon_doc);
        } else if (task.typeMajor == 6000) {
            iconView.setBackgroundResource(R.mipmap.res_icon_other);
        }


        nameText.setText(this.task.title);
        typeText.setText(activity.getResources().getString(R.string.type) + " : " + task.suffix);
        sizeText.setText(activity.getResources().getString(R.string.file_size) + " : " + MediaUtils.formatFileSize(task.length));

        actionIcon.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);

        // Draws the live fields at once and starts the one-second refresh chain.
        updateProgress();
    }

    /**
     * Builds the whole card once, after the constructor; the order of addView calls here fixes the
     * top-to-bottom order of rows in the card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 0.8 darkens the activity behind the dialog strongly, and it takes effect only together
        // with FLAG_DIM_BEHIND added below.
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ScreenUtils.getStatusBarHeight(getWindow());


        setContentView(rootLayout);

        contentLayout = new LinearLayout(activity);
        contentLayout.setLayoutParams(ScreenUtils.newFrameLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable so that taps on the card are consumed here and never reach the root frame's
        // dismiss listener.
        contentLayout.setClickable(true);

        // Eight values give the x and y radius for each of the four corners, so every corner is
        // rounded by 8 raw pixels, not dp.
        float[] outerR = new float[]{8, 8, 8, 8, 8, 8, 8, 8};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        //设置背景颜色
        drawable.getPaint().setColor(0xffa0a0a0);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        contentLayout.setBackground(drawable);

        rootLayout.addView(contentLayout);

        //第一行，icon，文件名，类型
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.addView(linearLayout);

        iconView = new ImageView(activity);
        iconView.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(12.0f), ScreenUtils.dpToPxInt(12.0f), ScreenUtils.dpToPxInt(12.0f), 0));
        linearLayout.addView(iconView);

        LinearLayout linearLayout1 = new LinearLayout(activity);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column take the width left beside the icon.
        linearLayout1.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout.addView(linearLayout1);

        nameText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(4.0f), 0, ScreenUtils.dpToPxInt(4.0f)),
                null, 0xff252525, 16.0f, null);
        // Long titles wrap to at most four lines and are then cut with an ellipsis at the end.
        nameText.setMaxLines(4);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout1.addView(nameText);

        typeText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, ScreenUtils.dpToPxInt(4.0f)),
                null, 0xff252525, 14.0f, null);
        linearLayout1.addView(typeText);

        //文件大小
        sizeText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, ScreenUtils.dpToPxInt(4.0f)),
                null, 0xff252525, 14.0f, null);
        linearLayout1.addView(sizeText);

        //速度
        speedText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(8.0f), 0, ScreenUtils.dpToPxInt(6.0f)),
                "", 0xff6935d3, 20.0f, null);
        contentLayout.addView(speedText);

        //下载进度
        progressText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(6.0f), 0, ScreenUtils.dpToPxInt(8.0f)),
                "", 0xff252525, 16.0f, null);
        contentLayout.addView(progressText);


        //广告
        AdView adView = AppConfig.createAdView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(3.0f), 0, ScreenUtils.dpToPxInt(3.0f)), null);
        // createAdView may return null, in which case the card has no ad row.
        if (adView != null) {
            contentLayout.addView(adView);
        }

        //底部按钮
        buttonRow = new LinearLayout(activity);
        // Right-aligned, so the action icon, delete and cancel sit together at the right edge in
        // that order, in a row 50 dp tall.
        buttonRow.setLayoutParams(ScreenUtils.newLinearLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50.0f)));
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        contentLayout.addView(buttonRow);

        // Its drawable is set by updateProgress from the status, not here, so it stays blank until
        // setTask runs.
        actionIcon = new ImageView(activity);
        actionIcon.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(80.0f), ScreenUtils.dpToPxInt(44.0f)));
        actionIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        actionIcon.setClickable(true);
        actionIcon.setOnClickListener(actionListener);
        buttonRow.addView(actionIcon);

        deleteButton = ViewFactory.createTextButton(activity, ScreenUtils.newLinearLayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(44.0f)), activity.getString(R.string.delete),
                16.0f, 0xffc50b21, 0xff0097dc, deleteListener);
        // Transparent normally and light grey while pressed.
        deleteButton.setBackgroundColors(0x00ffffff, 0xffd2d2d2);
        deleteButton.setMinimumWidth(ScreenUtils.dpToPxInt(80.0f));
        buttonRow.addView(deleteButton);

        cancelButton = ViewFactory.createTextButton(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(44.0f), 0, 0, ScreenUtils.dpToPxInt(6.0f), 0), activity.getString(com.tapjoy.android.R.string.cancel),
                16.0f, 0xff005880, 0xff0097dc, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        cancelButton.setBackgroundColors(0x00ffffff, 0xffd2d2d2);
        cancelButton.setMinimumWidth(ScreenUtils.dpToPxInt(80.0f));
        buttonRow.addView(cancelButton);

        // Bound to the main looper, so updateProgress, which changes views, runs on the UI thread
        // whichever thread posts message 1000.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1000) {
                    updateProgress();
                }
            }
        };

        // Cuts the refresh loop whenever the dialog goes away, whether by the cancel button, an
        // outside tap or the back key.
        setOnDismissListener(dismissListener);
    }
}
