/*
 * Builds the settings screen as a vertical layout with three parts: a 32dp header whose back
 * button fires the completion callback, a scrolling list of setting rows, and an ad container
 * pinned under the list. Most row builders read their current value from AppSettings. On change
 * they write the value back, post an EventBus event, open a bottom-sheet dialog, or push another
 * view through the navigator. The three choice sheets are built on first use and then reused.
 * Billing LiveData observers and a network listener (active only while the view is attached)
 * change the visibility of the ad container, the premium icon and the red dot.
 */
package app.apk.list;

import androidx.core.content.ContextCompat;
import android.Manifest.permission;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;

import ads.NetworkListener;

import app.browser.GuideDialogFragment;
import app.browser.SlideFlipper;
import app.browser.ToggleSwitch;
import app.browser.ToggleSwitch.CheckedChangeListener;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.prefs.AppSettings;
import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.EventBus;
import app.ui.FolderPickerDialog;
import app.ui.InputDialog;
import app.ui.PopupDialog;
import app.ui.ResultCallback;
import app.ui.ScreenUtils;
import app.ui.ValueChecker;
import app.ui.ViewFactory;
import app.widget.BackButton;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.premium.BillingActivity;
import app.premium.ProductItem;
import lion.CLActivity;
import lion.CLActivity.PermissionCallback;
import lion.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Needs a CLActivity for permission requests, fragment dialogs and as the LiveData lifecycle
 * owner, and a SlideFlipper so rows can push sub-pages.
 */
public class SettingsView extends LinearLayout {

    private SlideFlipper navigator;

    /**
     * Sits below the ScrollView so the banner stays under the list; it is hidden when the billing
     * error observer fires.
     */
    LinearLayout         adContainer;
    CLActivity           activity;
    /**
     * Assigned in createThreadRow, which buildContent runs before observeBilling, so it is set by
     * the time a billing error can hide it.
     */
    private ImageView    premiumIcon;

    private View.OnClickListener out_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Run by the back button; when it is null, pressing back does nothing in this view.
     */
    private CompletionCallback callback;

    /**
     * Ties the red dot to connectivity: visible with network, gone without. This applies only
     * while the stored readpoint is 1 and only if the update row was built, because redDot is
     * created there.
     */
    private NetworkListener networkListener = new NetworkListener() {

        @Override
        public void onNetworkChanged(boolean hasNetwork) {
            if (AppSettings.getInstance().getReadpoint() == 1 && redDot != null) {
                redDot.setVisibility(hasNetwork ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Fields are assigned before buildContent because every row builder reads activity, and the
     * about and privacy rows keep navigator for their click handlers.
     */
    public SettingsView(CLActivity context, SlideFlipper navigator, CompletionCallback c) {
        super(context);
        activity = context;
        this.navigator = navigator;
        this.callback = c;
        setOrientation(VERTICAL);
        // Transparent 32dp strip that only hosts the back button, aligned left and centered
        // vertically.
        FrameLayout header = ViewFactory.createFrameLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(32)), Color.TRANSPARENT, null);
        addView(header);

        BackButton back = new BackButton(activity, new Callback() {
            @Override
            public void call() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        FrameLayout.LayoutParams lp = ScreenUtils.newFrameLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        header.addView(back, lp);

        buildContent();
    }

    /**
     * Created only in createRemoveAdRow; it stays null when buildContent skips that row, which is
     * why networkListener checks it.
     */
    private View redDot;
    /**
     * Label color shared by most rows; buildContent sets it before building any row, so rows built
     * earlier would get 0.
     */
    private int       fontColor;

    /**
     * Builds the thread-count row: a label, the current count from getThreadNumber, an arrow and
     * the premium icon. A tap goes through showThreadDialog. After a pick, the callback rereads
     * the stored count, so the label shows what AppSettings holds rather than the tapped text.
     */
    private LinearLayout createThreadRow() {
        final LinearLayout l_11 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_11.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_11.setClickable(true);
        l_11.setGravity(Gravity.CENTER_VERTICAL);

        TextView tv_11 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), activity.getResources().getString(R.string.str_thread_num), fontColor, 16, null);
        l_11.addView(tv_11);
        String text_right = String.valueOf(AppSettings.getInstance().getThreadNumber());

        final TextView tv_11_2 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12), 0), text_right, activity.getResources().getColor(R.color.setting_gray_font_color), 16, null);
        tv_11_2.setGravity(Gravity.RIGHT);
        l_11.addView(tv_11_2);

        ImageView arrow_3 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_3.setTouchDelegate(l_11.getTouchDelegate());
        l_11.addView(arrow_3);
        // The premium icon is kept in a field so observeBilling can hide it once the billing error
        // LiveData reports.
        premiumIcon = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.iconfont_premium, R.mipmap.iconfont_premium), null);
        arrow_3.setTouchDelegate(l_11.getTouchDelegate());
        l_11.addView(premiumIcon);
        l_11.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For non-subscribers showThreadDialog opens billing and never runs this callback,
                // so the label keeps its old count.
                showThreadDialog(new Callback() {
                    @Override
                    public void call() {
                        int ua = AppSettings.getInstance().getThreadNumber();
                        tv_11_2.setText(String.valueOf(ua));
                    }
                });
            }
        });
        return l_11;
    }

    /**
     * Builds the user agent row. The stored code maps to a label: 102 gives desktop, 103 gives
     * iphone, and any other value, including 101, gives android. The same mapping is repeated in
     * the click callback, so both copies must change together.
     */
    private LinearLayout createUaRow() {
        final LinearLayout l_ua = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_ua.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_ua.setClickable(true);
        l_ua.setGravity(Gravity.CENTER_VERTICAL);

        TextView tv_ua = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), activity.getResources().getString(R.string.setting_UA), fontColor, 16, null);
        l_ua.addView(tv_ua);
        int ua = AppSettings.getInstance().getUserAgent();
        String text_right_ua = activity.getResources().getString(R.string.setting_UA_android);
        if (ua == 102) {
            text_right_ua = activity.getResources().getString(R.string.setting_UA_desktop);
        } else if (ua == 103) {
            text_right_ua = activity.getResources().getString(R.string.setting_UA_iphone);
        }

        final TextView tv_ua_version = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12), 0), text_right_ua,
            activity.getResources().getColor(R.color.setting_gray_font_color), 16, null);
        tv_ua_version.setGravity(Gravity.RIGHT);
        l_ua.addView(tv_ua_version);

        ImageView arrow_ua = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_ua.setTouchDelegate(l_ua.getTouchDelegate());
        l_ua.addView(arrow_ua);

        l_ua.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a choice, the callback posts event 50001 on group_change_UA and then
                // rebuilds the label from the freshly stored code.
                showUaDialog(new Callback() {
                    @Override
                    public void call() {
                        EventBus.getInstance().post("group_change_UA", 50001);

                        int ua = AppSettings.getInstance().getUserAgent();
                        String text_right_ua = activity.getResources().getString(R.string.setting_UA_android);
                        if (ua == 102) {
                            text_right_ua = activity.getResources().getString(R.string.setting_UA_desktop);
                        } else if (ua == 103) {
                            text_right_ua = activity.getResources().getString(R.string.setting_UA_iphone);
                        }
                        tv_ua_version.setText(text_right_ua);
                    }
                });
            }
        });
        return l_ua;
    }

    /**
     * Each tap pushes a new AboutView onto the navigator; no instance is kept, so state is not
     * carried between visits.
     */
    private LinearLayout createAboutRow() {
        LinearLayout l_3 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_3.setClickable(true);
        l_3.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.pushView(new AboutView(activity, navigator));
            }
        });
        l_3.setGravity(Gravity.CENTER_VERTICAL);
        String text = activity.getResources().getString(R.string.about);
        TextView tv_3 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text, fontColor, 16, null);
        l_3.addView(tv_3);
        ImageView arrow_3 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_3.setTouchDelegate(l_3.getTouchDelegate());
        l_3.addView(arrow_3);
        return l_3;
    }

    /**
     * Makes the white rounded block behind each dialog group. RoundRectShape takes eight outer
     * radii, an x and a y for each corner, so all four corners get 12 pixels (not dp). The null
     * inset and inner radii give a solid fill. The 6dp top and bottom padding keeps the options
     * clear of the curves.
     */
    private Drawable createRowBackground() {
        float[] r0 = new float[8];
        float corner = 12f;
        r0[0] = corner;
        r0[1] = corner;
        r0[2] = corner;
        r0[3] = corner;
        r0[4] = corner;
        r0[5] = corner;
        r0[6] = corner;
        r0[7] = corner;
        RoundRectShape shape = new RoundRectShape(r0, null, null);
        ShapeDrawable d = new ShapeDrawable(shape);
        d.getPaint().setColor(Color.WHITE);
        d.getPaint().setStyle(Paint.Style.FILL);
        int padding = ScreenUtils.dpToPxInt(6);
        d.setPadding(0, padding, 0, padding);
        return d;
    }

    /**
     * Target of the folder picker's result; it must exist before showFolderPicker runs, which
     * holds because only this row's click can open the picker.
     */
    private           TextView folderPathText;
    /**
     * Each view/dialog pair is built once by its show method; the view field being non-null marks
     * the sheet as already built.
     */
    private           View     uaDialogView;
    private           PopupDialog uaDialog;
    private           View     searchDialogView;
    private           PopupDialog searchDialog;
    private           View     threadDialogView;
    private           PopupDialog threadDialog;

    /**
     * Builds the export folder row: a title over the current path. The path text starts from
     * getExportDir and is replaced by AppConfig.exportDir's absolute path when that is set. When
     * export is locked no click listener is attached, so tapping does nothing.
     */
    private LinearLayout createExportFolderRow() {
        LinearLayout l_folder = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), Color.TRANSPARENT, null);
        l_folder.setClickable(true);
        l_folder.setGravity(Gravity.CENTER_VERTICAL);
        l_folder.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        LinearLayout l_1 = ViewFactory.createLinearLayout(activity, ScreenUtils.newWeightedLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1), 1, null);
        l_folder.addView(l_1);

        String text = activity.getResources().getString(R.string.str_new_download_name);
        TextView tv_2 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(10), 0, 0), text, fontColor, 16, null);
        l_1.addView(tv_2);

        String exportPath = AppSettings.getInstance().getExportDir();
        folderPathText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(3), 0, ScreenUtils.dpToPxInt(10)), exportPath, activity.getResources().getColor(R.color.setting_gray_font_color), 12, null);
        l_1.addView(folderPathText);

        ImageView arrow_folder = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_folder.setTouchDelegate(l_folder.getTouchDelegate());
        // INVISIBLE rather than GONE keeps the arrow's width and margin in the layout while hiding
        // it.
        arrow_folder.setVisibility(View.INVISIBLE);
        l_folder.addView(arrow_folder);
        if (AppConfig.exportDir != null) {
            folderPathText.setText(AppConfig.exportDir.getAbsolutePath());
        }
        if (!AppConfig.isExportLocked()) {
            l_folder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If write permission is already granted, the picker opens directly. Otherwise
                    // both branches request that single permission, so result[0] is its outcome:
                    // granted opens the picker, denied shows the tip_open_storage dialog.
                    int result = ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE);

                    if (result != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE)) {
                            activity.requestPermissions(new String[] { permission.WRITE_EXTERNAL_STORAGE }, new PermissionCallback() {
                                @Override
                                public void onResult(String[] permission, int[] result) {
                                    if (result[0] == PackageManager.PERMISSION_GRANTED) {
                                        showFolderPicker();
                                    } else {
                                        PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
                                    }
                                }
                            });
                        } else {
                            activity.requestPermissions(new String[] { permission.WRITE_EXTERNAL_STORAGE }, new PermissionCallback() {
                                @Override
                                public void onResult(String[] permission, int[] result) {
                                    if (result[0] == PackageManager.PERMISSION_GRANTED) {
                                        showFolderPicker();
                                    } else {
                                        PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
                                    }
                                }
                            });
                        }
                    } else {
                        ScreenUtils.logInfo("write external storage is granted");
                        showFolderPicker();
                    }

                }
            });
        }
        return l_folder;
    }

    /**
     * Full-screen browser switch: starts from isHorizontal and writes every change straight back
     * with setHorizontal; nothing is posted to EventBus.
     */
    private LinearLayout createFullScreenRow() {
        LinearLayout ll = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        String text = activity.getResources().getString(R.string.full_screen_brower);
        TextView fontview = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text, fontColor, 16, null);
        ll.addView(fontview);

        ToggleSwitch sw = new ToggleSwitch(activity, null);
        sw.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(46), ScreenUtils.dpToPxInt(26), 0, 0, ScreenUtils.dpToPxInt(30), 0));
        sw.set_check(AppSettings.getInstance().isHorizontal());
        sw.set_check_listener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleSwitch toggle, boolean newState) {
                AppSettings.getInstance().setHorizontal(newState);
            }

        });

        ll.addView(sw);

        return ll;
    }

    /**
     * Full-screen mode switch. Unlike the browser row it does not save anything itself; it posts
     * code 70002 with the new state on group_main_ui and leaves the handling to subscribers.
     */
    private LinearLayout createFullscreenRow() {
        LinearLayout ll = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);

        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        String text = activity.getResources().getString(R.string.full_screen_mode);
        TextView fontview = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text, fontColor, 16, null);
        ll.addView(fontview);

        ToggleSwitch sw = new ToggleSwitch(activity, null);
        sw.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(46), ScreenUtils.dpToPxInt(26), 0, 0, ScreenUtils.dpToPxInt(30), 0));
        sw.set_check(AppSettings.getInstance().isOnlyWifi());
        // The switch opens showing isFullscreen, the value set last.
        sw.set_check(AppSettings.getInstance().isFullscreen());
        sw.set_check_listener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleSwitch toggle, boolean newState) {
                EventBus.getInstance().post("group_main_ui", 70002, newState);
            }

        });

        ll.addView(sw);

        return ll;
    }

    /**
     * Builds the m3u8 merge switch, which starts from isM3u8MergeMod.
     */
    private LinearLayout createM3u8MergeRow() {
        LinearLayout ll = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        ll.addView(ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), activity.getString(R.string.str_merge_m3u8), fontColor, 16, null));

        ToggleSwitch sw = new ToggleSwitch(activity, null);
        sw.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(46), ScreenUtils.dpToPxInt(26), 0, 0, ScreenUtils.dpToPxInt(30), 0));
        sw.set_check(AppSettings.getInstance().isM3u8MergeMod());

        sw.set_check_listener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleSwitch toggle, boolean newState) {
                // The first change ever made shows a countdown tip, records that the tip was seen
                // and flips the switch back, so that first change is not saved. Each later change
                // is stored directly. Example: mode off, user turns it on for the first time: the
                // tip appears, the switch returns to off and the setting stays off; turning it on
                // again stores true.
                if (!AppSettings.getInstance().isM3u8MergeModeTip()) {
                    PopupDialog.createCountdownDialog(activity, activity.getString(R.string.str_merge_m3u8_tip), 10000, 1000, null).show();
                    AppSettings.getInstance().setM3u8MergeModeTip(true);
                    toggle.set_check(!newState);
                } else {
                    AppSettings.getInstance().setM3u8MergeMod(newState);
                }
            }

        });

        ll.addView(sw);

        return ll;
    }

    private LinearLayout createMainPageRow() {
        String text_right_main = AppSettings.getInstance().getMainPage();
        // An empty stored main page is shown as the blank_page string instead of an empty label.
        String defaultStr = text_right_main.equals("") ? activity.getResources().getString(R.string.blank_page) : text_right_main;
        final LinearLayout l_15 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_15.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_15.setClickable(true);
        l_15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread on every tap so the input shows the value saved by the previous edit, not
                // the one the row was built with; a blank page pre-fills an empty field rather
                // than the blank_page text.
                final String default_value= AppSettings.getInstance().getMainPage();
                final boolean is_blank = default_value.equals("");
                String defaultStr =default_value.equals("")? activity.getResources().getString(R.string.blank_page):default_value ;

                InputDialog.showMultiLine(activity, new ValueChecker<String>() {
                    @Override
                    public boolean accept(String content, String allContent) {
                        // Newlines are removed and the result trimmed, so "abc\n " becomes "abc";
                        // null, empty or whitespace-only input counts as no page.
                        String final_content = content;
                        if (final_content != null) {
                            final_content = final_content.replace("\n", "").trim();
                        }
                        // Clearing stores null in both AppSettings and AppConfig. getChildAt(1) is
                        // tv_15_1 because it is the second view added to l_15, so reordering the
                        // row's children breaks these casts.
                        if (final_content == null || final_content.isEmpty()) {
                            AppSettings.getInstance().setMainPage(null);
                            AppConfig.applyMainPage(null);

                            ((TextView) l_15.getChildAt(1)).setText(activity.getResources().getString(R.string.blank_page));
                        } else {
                            AppSettings.getInstance().setMainPage(final_content);
                            AppConfig.applyMainPage(final_content);
                            ((TextView) l_15.getChildAt(1)).setText(final_content);
                        }
                        return false;
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {

                    }
                })
                    .setButtonTexts(activity.getResources().getString(com.tapjoy.android.R.string.yes), activity.getResources().getString(com.tapjoy.android.R.string.cancel))
                    .showWithText(activity.getString(R.string.main_page), is_blank?"":defaultStr);
            }
        });

        l_15.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv_15 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(15), 0, 0, 0), activity.getResources().getString(R.string.main_page), fontColor, 14, null);
        l_15.addView(tv_15);

        // Child index 1 of l_15; the input dialog updates this view through getChildAt(1).
        TextView tv_15_1 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12), 0), defaultStr, fontColor, 14, null);
        tv_15_1.setGravity(Gravity.RIGHT);
        l_15.addView(tv_15_1);

        ImageView arrow_15 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(15), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_15.setTouchDelegate(l_15.getTouchDelegate());
        l_15.addView(arrow_15);
        return l_15;

    }

    /**
     * Night mode switch: opens showing isNightMode and on change posts code 70001 with the new
     * state on group_main_ui instead of saving the setting here.
     */
    private LinearLayout createNightRow() {
        LinearLayout ll = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        String text = activity.getResources().getString(R.string.setting_night_mode);
        TextView fontview = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text, fontColor, 16, null);
        ll.addView(fontview);

        ToggleSwitch sw = new ToggleSwitch(activity, null);
        sw.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(46), ScreenUtils.dpToPxInt(26), 0, 0, ScreenUtils.dpToPxInt(30), 0));
        sw.set_check(AppSettings.getInstance().isOnlyWifi());
        sw.set_check(AppSettings.getInstance().isNightMode());
        sw.set_check_listener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleSwitch toggle, boolean newState) {
                EventBus.getInstance().post("group_main_ui", 70001, newState);
            }

        });

        ll.addView(sw);

        return ll;
    }

    /**
     * Wi-Fi-only switch: reads isOnlyWifi and saves every change directly with setOnlyWifi.
     */
    private LinearLayout createOnlyWifiRow() {
        LinearLayout ll = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        String text = activity.getResources().getString(R.string.only_wifi);
        TextView fontview = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text, fontColor, 16, null);
        ll.addView(fontview);

        ToggleSwitch sw = new ToggleSwitch(activity, null);
        sw.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(46), ScreenUtils.dpToPxInt(26), 0, 0, ScreenUtils.dpToPxInt(30), 0));
        sw.set_check(AppSettings.getInstance().isOnlyWifi());
        sw.set_check_listener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleSwitch toggle, boolean newState) {
                AppSettings.getInstance().setOnlyWifi(newState);
            }

        });

        ll.addView(sw);

        return ll;
    }

    /**
     * Each tap pushes a new PrivacyPolicyView onto the navigator.
     */
    private LinearLayout createPrivacyPolicyRow() {

        LinearLayout l_6 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_6.setClickable(true);
        l_6.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.pushView(new PrivacyPolicyView(activity, navigator));
            }
        });
        l_6.setGravity(Gravity.CENTER_VERTICAL);
        String text_Policy = activity.getResources().getString(R.string.Privacy_Policy);
        TextView tv_34 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text_Policy, fontColor, 16, null);
        l_6.addView(tv_34);
        ImageView arrow_34 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_34.setTouchDelegate(l_6.getTouchDelegate());
        l_6.addView(arrow_34);
        return l_6;
    }

    /**
     * Builds the update row.
     */
    private LinearLayout createRemoveAdRow() {
        LinearLayout l_6 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_6.setClickable(true);
        l_6.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the store details page for getUpdatePackageName through an ACTION_VIEW
                    // intent, then clears the home, menu and setting tips and sets the click
                    // counter to 1. If no app handles the intent, startActivity throws
                    // ActivityNotFoundException before those lines run, so tips and counter stay
                    // unchanged.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppSettings.getInstance().getUpdatePackageName())));
                    NetworkListener.setHomeTip(activity, false);
                    NetworkListener.setMenuTip(activity, false);
                    NetworkListener.setSettingTip(activity, false);
                    AppSettings.getInstance().setClickRedpoint(1);
                } catch (ActivityNotFoundException anfe) {}

            }
        });
        l_6.setGravity(Gravity.CENTER_VERTICAL);
        String text_AD = activity.getResources().getString(R.string.str_setting_update);
        TextView tv_34 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text_AD, fontColor, 16, null);
        l_6.addView(tv_34);
        ImageView arrow_34 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_34.setTouchDelegate(l_6.getTouchDelegate());
        l_6.addView(arrow_34);

        // 8dp dot drawn from red_point, gone until the checks below or networkListener show it;
        // its id lets other code find it.
        redDot = new View(activity);
        redDot.setId(R.id.view_red_point);
        int dimendsion = (int) (ScreenUtils.dpToPx(8));
        redDot.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(dimendsion, dimendsion, Gravity.CENTER, (int) ScreenUtils.dpToPx(12), -(int) ScreenUtils.dpToPx(12), 0, 0));
        redDot.setVisibility(View.GONE);
        redDot.setBackgroundResource(R.drawable.red_point);
        l_6.addView(redDot);
        // Shown when the counter is 0 or has reached getTipCount. Example with tipCount 3: counter
        // 0 shows it, 1 or 2 keeps it hidden, 3 or more shows it.
        int clickRedPoint = AppSettings.getInstance().getClickRedpoint();
        if (clickRedPoint == 0) {
            redDot.setVisibility(View.VISIBLE);
        } else if (clickRedPoint >= AppSettings.getInstance().getTipCount()) {
            redDot.setVisibility(View.VISIBLE);
        }
        return l_6;
    }

    /**
     * Searcher row: stored code 101 shows the setting_search_google string, any other code
     * setting_search_baidu.
     */
    private LinearLayout createSearcherRow() {
        final int c = AppSettings.getInstance().getSearcher();
        LinearLayout l_7 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_7.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_7.setClickable(true);
        l_7.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv_6 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), activity.getResources().getString(R.string.setting_searcher), fontColor, 16, null);
        l_7.addView(tv_6);

        final TextView tv_6_1 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12), 0), c == 101 ? activity.getResources().getString(R.string.setting_search_google) : activity.getResources().getString(R.string.setting_search_baidu), activity.getResources().getColor(R.color.setting_gray_font_color), 16, null);
        tv_6_1.setGravity(Gravity.RIGHT);
        l_7.addView(tv_6_1);

        ImageView arrow_6 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_6.setTouchDelegate(l_7.getTouchDelegate());
        l_7.addView(arrow_6);
        // SearchPickerClickListener keeps this view and tv_6_1 so that SearchLabelUpdater can
        // rewrite the label after showSearchDialog stores a choice.
        l_7.setOnClickListener(new SearchPickerClickListener(this, tv_6_1));
        return l_7;
    }

    /**
     * Non-clickable heading that shows the settings string at size 35 in the title color.
     */
    private LinearLayout createBigTitleRow() {
        LinearLayout beginSetting = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), 0, null);
        beginSetting.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        beginSetting.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        int titleColor = activity.getResources().getColor(R.color.setting_title_font_txt_color);
        TextView settings = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), activity.getResources().getString(com.tapjoy.android.R.string.settings), titleColor, 35,
            null);
        beginSetting.addView(settings);
        return beginSetting;
    }

    /**
     * Each tap shows a new GuideDialogFragment through the activity's support fragment manager
     * under the tag "guide".
     */
    private LinearLayout createUseGuideRow() {
        LinearLayout l_3 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(50)), Color.TRANSPARENT, null);
        l_3.setClickable(true);
        l_3.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        l_3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                new GuideDialogFragment().show(activity.getSupportFragmentManager(), "guide");

            }
        });
        l_3.setGravity(Gravity.CENTER_VERTICAL);
        String text = activity.getResources().getString(R.string.str_guide_use);
        TextView tv_3 = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(30), 0, 0, 0), text, fontColor, 16, null);
        l_3.addView(tv_3);
        ImageView arrow_3 = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(30), 0),
            ScreenUtils.createPressedStateDrawable(activity, R.mipmap.right_arrow1, R.mipmap.right_arrow2), null);
        arrow_3.setTouchDelegate(l_3.getTouchDelegate());
        l_3.addView(arrow_3);
        return l_3;
    }

    /**
     * fontColor is read first because every row builder uses it. The ScrollView gets weight 1 so
     * it fills the height left after the header and the ad container added at the end.
     */
    private void buildContent() {
        fontColor = activity.getResources().getColor(R.color.font_txt_color);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -1, 1));
        this.addView(scrollView);

        LinearLayout scrollTotal = new LinearLayout(activity);
        scrollTotal.setOrientation(LinearLayout.VERTICAL);
        scrollTotal.setClickable(true);
        scrollView.addView(scrollTotal);

        View line = null;

        // Rows are added in display order; only the update row below is conditional.
        scrollTotal.addView(createBigTitleRow());
        scrollTotal.addView(createSearcherRow());
        scrollTotal.addView(createUaRow());
        scrollTotal.addView(createThreadRow());
        scrollTotal.addView(createFullScreenRow());
        scrollTotal.addView(createOnlyWifiRow());
        scrollTotal.addView(createNightRow());
        scrollTotal.addView(createFullscreenRow());

        int ads_count = AppSettings.getInstance().getRunCount();
        long threshold = AppSettings.getInstance().getRunTime();
        // The update row and its divider appear only when tip-update is 1, the run count exceeds
        // getFrequencyShow, and getRunTime exceeds getServerRunTime by more than 300 (5 * 60).
        // Example: with serverRunTime 1000, runTime must be at least 1301.
        if (AppSettings.getInstance().getTipUpdate() == 1) {

            if (ads_count > AppSettings.getInstance().getFrequencyShow() && threshold > AppSettings.getInstance().getServerRunTime() + 5 * 60L) {
                scrollTotal.addView(createRemoveAdRow());
                View line_3 = ViewFactory.createColoredLinearLayout(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-1, 1, ScreenUtils.dpToPxInt(15), 0, 0, 0), 0, 0xff323232, null);
                scrollTotal.addView(line_3);
            }
        }

        //exportfolder
        scrollTotal.addView(createExportFolderRow());
        // 1px light gray divider with 30dp side margins between the export folder row and the
        // about row.
        line = ViewFactory.createColoredLinearLayout(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-1, 1, ScreenUtils.dpToPxInt(30), 0, ScreenUtils.dpToPxInt(30), 0), 0, 0xffb2b2b2, null);
        scrollTotal.addView(line);

        scrollTotal.addView(createAboutRow());
        scrollTotal.addView(createUseGuideRow());
        scrollTotal.addView(createPrivacyPolicyRow());

        // Added to this view, not to the scrolling content, so the ad does not scroll with the
        // rows.
        adContainer = new LinearLayout(activity);
        adContainer.setOrientation(LinearLayout.VERTICAL);
        adContainer.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1, -2));
        this.addView(adContainer);

        int ads_stype = AppSettings.getInstance().getAdsPos();
        int banner_type = AppSettings.getInstance().getBannerType();
        // An ad position of 1 is passed to showAd as 0, any other value as 1; the banner type
        // passes through unchanged.
        AppConfig.showAd(activity, adContainer, ads_stype == 1 ? 0 : 1, banner_type, null);
        // Runs last, after createThreadRow has set premiumIcon and adContainer exists, because the
        // error observer touches both.
        observeBilling();

    }

    /**
     * Nothing is observed when the shared view model is null. Observers are bound to the
     * activity's lifecycle, so LiveData delivers any value it already holds once the activity is
     * started and stops when the activity is destroyed. A product list update sets subscription to
     * false. An error message update sets it to true and hides the ad container and the premium
     * icon.
     */
    private void observeBilling() {
        if (BillingActivity.sharedViewModel != null) {
            BillingActivity.sharedViewModel.products.observe(activity, new Observer<List<ProductItem>>() {
                @Override
                public void onChanged(List<ProductItem> products) {
                    AppSettings.getInstance().setSubscription(false);
                }
            });
            BillingActivity.sharedViewModel.errorMessage.observe(activity, new Observer<String>() {
                @Override
                public void onChanged(String message) {
                    AppSettings.getInstance().setSubscription(true);

                    adContainer.setVisibility(View.GONE);
                    premiumIcon.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Registration follows window attachment and onDetachedFromWindow unregisters it, so the red
     * dot only reacts to network changes while the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        networkListener.register(activity);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        networkListener.unregister();
    }

    /**
     * Folders are offered only when external storage is mounted; otherwise the not_found_SD tip is
     * shown.
     */
    private void showFolderPicker() {
        if (FileUtils.isExternalStorageMounted()) {

            // Index 0 is the app folder named AppConfig.appFolderName under the storage root,
            // index 1 the root itself.
            int A_PATH = 0;
            int B_PATH = 1;

            String[] paths = new String[2];
            File folder_A = new File(Environment.getExternalStorageDirectory(), AppConfig.appFolderName);
            paths[A_PATH] = folder_A.getAbsolutePath();
            paths[B_PATH] = Environment.getExternalStorageDirectory().getAbsolutePath();
            FolderPickerDialog folderPicker = new FolderPickerDialog(activity, true, paths, new ResultCallback<String>() {
                @Override
                public void onResult(String selectedPath) {
                    File selectedFolder = new File(selectedPath);
                    // A chosen path that does not exist is ignored. Otherwise it is saved, shown
                    // in folderPathText, and storage and the download manager are reset with the
                    // application context.
                    if (selectedFolder.exists()) {
                        AppSettings.getInstance().setExportDir(selectedFolder.getAbsolutePath());
                        folderPathText.setText(selectedFolder.getAbsolutePath());

                        AppConfig.reinitStorage(AppConfig.appContext.getApplicationContext());
                        DownloadManager.reset(AppConfig.appContext.getApplicationContext());

                    }
                }
            });
            folderPicker.setAppearance(R.style.pop_from_bottom, R.mipmap.icon_folder, R.mipmap.icon_folder_add_normal, R.mipmap.icon_folder_add_click);
            folderPicker.show();
        } else {
            PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.not_found_SD)).show();
            return;
        }
    }

    /**
     * Full-width option button for the bottom sheets: colorPrimary3 text at size 16, a white
     * background that turns light gray while pressed, 10dp vertical padding, centered.
     */
    private TextView createOptionView(Context ctx, String text, View.OnClickListener clickListener) {
        TextView opt = ViewFactory.createButton(ctx, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), text, ctx.getResources().getColor(R.color.colorPrimary3), 16, ScreenUtils.createPressedStateDrawableFromDrawables(new ColorDrawable(Color.WHITE),
            new ColorDrawable(0xffe0e0e0)), clickListener);
        opt.setPadding(0, ScreenUtils.dpToPxInt(10f), 0, ScreenUtils.dpToPxInt(10f));
        opt.setGravity(Gravity.CENTER);
        return opt;
    }

    /**
     * Builds the user agent sheet on the first call and reuses it afterwards. The option listeners
     * capture the handler from that first call, so a handler passed to later calls is not used.
     */
    private void showUaDialog(final Callback heandler) {
        if (uaDialogView == null) {

            LinearLayout ll_body = ViewFactory.createLinearLayout(activity, ScreenUtils.wrapContentLayoutParams(), 1, null);
            ll_body.setPadding(ScreenUtils.dpToPxInt(15), 0, ScreenUtils.dpToPxInt(15), 0);
            ll_body.setClickable(true);
            LinearLayout ll_1 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), 1, null);
            ll_1.setBackground(createRowBackground());
            ll_1.setGravity(Gravity.CENTER);
            ll_body.addView(ll_1);

            TextView android = createOptionView(activity, activity.getResources().getString(R.string.setting_UA_android), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each option dismisses the sheet first, then stores its code (101 android,
                    // 102 desktop, 103 iphone), then calls the handler, which reads the stored
                    // value back.
                    uaDialog.dismiss();
                    AppSettings.getInstance().setUserAgent(101); // /代表安卓
                    if (heandler != null) {
                        heandler.call();
                    }
                }
            });

            ll_1.addView(android);
            ll_1.addView(ViewFactory.createColoredLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, 1), 0, 0xffdadada, null));

            TextView pc = createOptionView(activity, activity.getResources().getString(R.string.setting_UA_desktop), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uaDialog.dismiss();
                    AppSettings.getInstance().setUserAgent(102); // PC
                    if (heandler != null) {
                        heandler.call();
                    }
                }
            });

            ll_1.addView(pc);
            ll_1.addView(ViewFactory.createColoredLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, 1), 0, 0xffdadada, null));

            TextView iphone = createOptionView(activity, activity.getResources().getString(R.string.setting_UA_iphone), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uaDialog.dismiss();
                    AppSettings.getInstance().setUserAgent(103); // 代表苹果
                    if (heandler != null) {
                        heandler.call();
                    }
                }
            });

            ll_1.addView(iphone);

            // cancel
            LinearLayout ll_2 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)), 1, null);
            // The cancel button sits in its own rounded block, 12dp above and below, and only
            // dismisses the sheet without touching settings.
            ll_2.setBackground(createRowBackground());
            ll_2.setGravity(Gravity.CENTER);
            ll_2.setPadding(ScreenUtils.dpToPxInt(6), 0, ScreenUtils.dpToPxInt(6), 0);
            ll_body.addView(ll_2);

            TextView moreInfo = createOptionView(activity, activity.getResources().getString(com.tapjoy.android.R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uaDialog.dismiss();
                }
            });
            moreInfo.setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
            moreInfo.setPadding(0, 0, 0, 0);
            ll_2.addView(moreInfo);

            // Assigned only after the whole sheet is built, so the null check above rebuilds
            // nothing on later calls.
            uaDialogView = ll_body;
            uaDialog = PopupDialog.createBottomSheetDialog(activity, ll_body);
        }
        uaDialog.show();
    }

    /**
     * Same structure as the user agent sheet: built once, with the handler from the first call
     * kept. The setting_search_google option stores 101 and the setting_search_baidu option stores
     * 102. It is package-private so SearchPickerClickListener can call it.
     */
    final void showSearchDialog(final Callback heandler) {
        if (searchDialogView == null) {
            LinearLayout ll_body = ViewFactory.createLinearLayout(activity, ScreenUtils.wrapContentLayoutParams(), 1, null);
            ll_body.setPadding(ScreenUtils.dpToPxInt(15), 0, ScreenUtils.dpToPxInt(15), 0);
            ll_body.setClickable(true);
            LinearLayout ll_1 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), 1, null);
            ll_1.setBackground(createRowBackground());
            ll_1.setGravity(Gravity.CENTER);
            ll_body.addView(ll_1);

            TextView google = createOptionView(activity, activity.getResources().getString(R.string.setting_search_google), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog.dismiss();
                    AppSettings.getInstance().setSearcher(101);
                    if (heandler != null) {
                        heandler.call();
                    }
                }
            });

            ll_1.addView(google);
            ll_1.addView(ViewFactory.createColoredLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, 1), 0, 0xffdadada, null));

            TextView baidu = createOptionView(activity, activity.getResources().getString(R.string.setting_search_baidu), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog.dismiss();
                    AppSettings.getInstance().setSearcher(102);
                    if (heandler != null) {
                        heandler.call();
                    }
                }
            });

            ll_1.addView(baidu);

            // cancel
            LinearLayout ll_2 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)), 1, null);
            ll_2.setBackground(createRowBackground());
            ll_2.setGravity(Gravity.CENTER);
            ll_2.setPadding(ScreenUtils.dpToPxInt(6), 0, ScreenUtils.dpToPxInt(6), 0);
            ll_body.addView(ll_2);

            TextView moreInfo = createOptionView(activity, activity.getResources().getString(com.tapjoy.android.R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog.dismiss();
                }
            });
            moreInfo.setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
            moreInfo.setPadding(0, 0, 0, 0);
            ll_2.addView(moreInfo);

            searchDialogView = ll_body;
            searchDialog = PopupDialog.createBottomSheetDialog(activity, ll_body);
        }
        searchDialog.show();
    }

    /**
     * Without a subscription, the billing screen is started for a result with request code 10004
     * and no sheet is shown, so the handler is not called. Subscribers get a sheet with options 1
     * to 8.
     */
    private void showThreadDialog(final Callback handler) {

        if (!AppSettings.getInstance().isSubscription()) {
            activity.startActivityForResult(new Intent(activity, BillingActivity.class), 10004);
            return;
        }
        if (threadDialogView == null) {

            LinearLayout ll_body = ViewFactory.createLinearLayout(activity, ScreenUtils.wrapContentLayoutParams(), 1, null);
            ll_body.setPadding(ScreenUtils.dpToPxInt(15), 0, ScreenUtils.dpToPxInt(15), 0);
            ll_body.setClickable(true);
            LinearLayout ll_1 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), 1, null);
            ll_1.setBackground(createRowBackground());
            ll_1.setGravity(Gravity.CENTER);
            ll_body.addView(ll_1);
            // A 1px divider goes before every option except the first, giving seven dividers
            // between eight options.
            for (int i = 0; i < 8; i++) {
                if (i != 0)
                    ll_1.addView(ViewFactory.createColoredLinearLayout(activity, ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, 1), 0, 0xffdadada, null));
                TextView option = createOptionView(activity, String.valueOf(i + 1), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        threadDialog.dismiss();
                        // The loop variable i is not effectively final and cannot be captured, so
                        // each option carries its number, i + 1, as its tag. The option labelled
                        // "3" stores 3.
                        Integer position = (Integer) v.getTag();;
                        AppSettings.getInstance().setThreadNumber(position);
                        if (handler != null) {
                            handler.call();
                        }
                    }

                });
                option.setTag(new Integer(i + 1));
                ll_1.addView(option);
            }

            // cancel
            LinearLayout ll_2 = ViewFactory.createLinearLayout(activity, ScreenUtils.newLinearLayoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)), 1, null);
            ll_2.setBackground(createRowBackground());
            ll_2.setGravity(Gravity.CENTER);
            ll_2.setPadding(ScreenUtils.dpToPxInt(6), 0, ScreenUtils.dpToPxInt(6), 0);
            ll_body.addView(ll_2);

            TextView moreInfo = createOptionView(activity, activity.getResources().getString(com.tapjoy.android.R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    threadDialog.dismiss();
                }
            });
            moreInfo.setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
            moreInfo.setPadding(0, 0, 0, 0);
            ll_2.addView(moreInfo);

            // Cached like the other sheets, so the handler captured on the first subscribed call
            // is the one later picks run.
            threadDialogView = ll_body;
            threadDialog = PopupDialog.createBottomSheetDialog(activity, ll_body);
        }
        threadDialog.show();
    }
}
