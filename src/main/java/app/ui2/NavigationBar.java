/*
 * Builds a bottom bar of six equal-width image buttons (back, forward, home, favorite, history
 * wrapped in a FrameLayout, and menu) and routes their clicks to a NavigationListener. Back and
 * forward clicks are forwarded only after set_can_back and set_can_forward have enabled them, and
 * those setters also swap the icons. Button widths start from the screen width and are recomputed
 * from the bar's own width on every layout. The first attach schedules a one-time guide dialog and
 * stores a preference so it does not show again, and detaching cancels a dialog that has not shown
 * yet.
 */
package app.ui2;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.browser.GuideDialogFragment;
import app.prefs.AppSettings;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;

import freevideo.video.downloader.videodownloaderforinstagram.R;

public class NavigationBar extends LinearLayout {

    public interface NavigationListener {
        void onBackClicked();
        void onForwardClicked();
        void onHomeClicked();
        void onFavClicked();
        void onHomeLongClicked();
        void onFavLongClicked();
        void onMenuClicked();
    }

    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView favButton;
    private ImageView homeButton;
    private ImageView historyButton;
    private ImageView menuButton;
    private AppCompatActivity activity;
    private NavigationListener listener;
    /**
     * Starts false, so back clicks are ignored until set_can_back(true) is called. canForward
     * behaves the same way.
     */
    private boolean canBack;
    private boolean canForward;
    /**
     * The pending guide task and its handler are kept so onDetachedFromWindow can cancel the task.
     */
    private Handler guideHandler;
    private Runnable guideTask;

    /**
     * Every button gets width / columnCount. Six matches the six buttons added in the
     * constructor.
     */
    private int columnCount = 6;

    /**
     * Matches the clicked view by identity. With no listener, every click is dropped.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener == null) return;
            if(view == backButton) {
                // A disabled back or forward button swallows clicks without calling the listener.
                if(canBack) {
                    listener.onBackClicked();
                }
            } else if(view == forwardButton) {
                if(canForward) {
                    listener.onForwardClicked();
                }
            } else if(view == favButton) {
                listener.onFavClicked();
            } else if(view == menuButton) {
                listener.onMenuClicked();
            } else if(view == homeButton) {
                listener.onHomeLongClicked();
            } else if(view == historyButton) {
                listener.onHomeClicked();
            }
        }
    };

    /**
     * Registered only on favButton. Returning true consumes the long press, so no click follows
     * it.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(listener != null) {
                listener.onFavLongClicked();
            }
            return true;
        }
    };

    public NavigationBar(Activity a, NavigationListener l) {
        super(a);

        // The cast requires an AppCompatActivity, because the guide dialog needs its support
        // fragment manager. Any other Activity fails here with ClassCastException.
        this.activity = (AppCompatActivity) a;
        this.listener = l;

        setOrientation(LinearLayout.VERTICAL);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(layout);

        layout.setBackgroundColor(a.getResources().getColor(R.color.bg_main));

        // Starting width per button: a 1080 px screen gives 180 px each. onLayout later corrects
        // this to the bar's actual width.
        int iw = ScreenUtils.getScreenWidth(activity) / columnCount;

        backButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParams(iw, ViewGroup.LayoutParams.MATCH_PARENT), null, clickListener);
        backButton.setImageResource(R.mipmap.toolbar_back2);
        backButton.setScaleType(ImageView.ScaleType.CENTER);

        forwardButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParams(iw, ViewGroup.LayoutParams.MATCH_PARENT), null, clickListener);
        forwardButton.setImageResource(R.mipmap.toolbar_forward2);
        forwardButton.setScaleType(ImageView.ScaleType.CENTER);

        homeButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParams(iw, ViewGroup.LayoutParams.MATCH_PARENT), null, clickListener);
        homeButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(activity, R.mipmap.icon_home_click, R.mipmap.icon_home_normal));
        homeButton.setScaleType(ImageView.ScaleType.CENTER);

        favButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParams(iw, ViewGroup.LayoutParams.MATCH_PARENT), null, clickListener);
        favButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(activity, R.mipmap.home_press, R.mipmap.home_normal));
        favButton.setScaleType(ImageView.ScaleType.CENTER);
        favButton.setOnLongClickListener(longClickListener);

        menuButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParams(iw, ViewGroup.LayoutParams.MATCH_PARENT), null, clickListener);
        menuButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(activity, R.mipmap.toolbar_menu_press, R.mipmap.toolbar_menu_normal));
        menuButton.setScaleType(ImageView.ScaleType.CENTER);

        FrameLayout fl = new FrameLayout(activity);
        fl.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));

        historyButton = ViewFactory.createImageView(activity,
                ScreenUtils.newWeightedLinearLayoutParamsWithMargins(
                        iw, ViewGroup.LayoutParams.MATCH_PARENT, 0, ScreenUtils.dpToPxInt(1), ScreenUtils.dpToPxInt(1), ScreenUtils.dpToPxInt(1), ScreenUtils.dpToPxInt(1)
                ), null, clickListener);
        historyButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(activity, R.mipmap.history_fav_press, R.mipmap.history_fav_normal));
        historyButton.setScaleType(ImageView.ScaleType.CENTER);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) backButton.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        backButton.setLayoutParams(lp);

        // The order of these calls sets the left-to-right order of the buttons.
        layout.addView(backButton);
        layout.addView(forwardButton);
        layout.addView(homeButton);
        layout.addView(favButton);
        fl.addView(historyButton);
        layout.addView(fl);
        layout.addView(menuButton);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // show the guide dialog only once
        if(!AppSettings.getInstance().getBooleanPref("type_fav")) {
            // Handler() binds to the current thread's looper, which is the UI thread during
            // attach, so the task runs there 500 ms later.
            guideHandler = new Handler();
            guideHandler.postDelayed(guideTask = new Runnable() {
                @Override
                public void run() {
                    // Showing a dialog after the fragment manager has saved its state would throw.
                    // Returning early leaves the flag unset, so a later attach tries again.
                    if(activity.getSupportFragmentManager().isStateSaved()) return;
                    // The flag is saved before the dialog is shown, so the guide appears only once
                    // even if it is dismissed straight away.
                    AppSettings.getInstance().setBooleanPref("type_fav", true);
                    new GuideDialogFragment().show(activity.getSupportFragmentManager(), "guide");
                }
            }, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending task stops a detached bar from opening the dialog later.
        if(guideHandler != null && guideTask != null) {
            guideHandler.removeCallbacks(guideTask);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sets each button to width / columnCount of the laid-out bar, so 720 px gives 120 px each.
     * Every setLayoutParams call requests another layout pass.
     */
    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b2) {
        super.onLayout(b, l, t, r, b2);

        int iw = getWidth() / columnCount;

        ViewGroup.LayoutParams lp = backButton.getLayoutParams();
        lp.width = iw;
        backButton.setLayoutParams(lp);

        lp = forwardButton.getLayoutParams();
        lp.width = iw;
        forwardButton.setLayoutParams(lp);

        lp = homeButton.getLayoutParams();
        lp.width = iw;
        homeButton.setLayoutParams(lp);

        lp = favButton.getLayoutParams();
        lp.width = iw;
        favButton.setLayoutParams(lp);

        lp = historyButton.getLayoutParams();
        lp.width = iw;
        historyButton.setLayoutParams(lp);

        lp = menuButton.getLayoutParams();
        lp.width = iw;
        menuButton.setLayoutParams(lp);
    }

    /**
     * Stores the flag the click listener checks and switches between the active and dimmed icon.
     * The dimmed toolbar_back2 is also the initial icon.
     */
    public void set_can_back(boolean b) {
        canBack = b;
        if(b) {
            backButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_back));
        } else {
            backButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_back2));
        }
    }

    /**
     * Same pattern as set_can_back: stores the flag checked on click and picks toolbar_forward or
     * the dimmed toolbar_forward2.
     */
    public void set_can_forward(boolean b) {
        canForward = b;
        if(b) {
            forwardButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_forward));
        } else {
            forwardButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_forward2));
        }
    }

    /**
     * Replaces the pressed-state drawable set in the constructor with a single static icon.
     */
    public void set_fav_state(boolean b) {
        if(b) {
            favButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_fav2));
        } else {
            favButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_fav));
        }
    }

    public void setColumnCount(int c) {

    }
}
