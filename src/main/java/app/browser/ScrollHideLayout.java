/*
 * Slides the content up over the header bar and back as the user swipes vertically, but only when
 * the fullscreen setting is on. Touch intercept records where a gesture starts and, on release,
 * turns vertical travel into a hide or show direction. applySwipe then starts a Scroller animation
 * and toggles the toolbar. computeScroll applies each animation step as the top margin of the
 * first child. Children are expected in order: content at index 0 and a FrameLayout header at
 * index 1.
 */
package app.browser;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.prefs.AppSettings;
import app.apk.list.BrowserLayout;
import app.ui2.NavigationBar;

public class ScrollHideLayout extends LinearLayout {

    private NavigationBar toolbar;
    private int topBarHeight;

    private Scroller scroller;

    /**
     * 0 means no swipe yet in this gesture, 1 hides the bar, 2 shows it; reset on each
     * ACTION_DOWN.
     */
    private int swipeDirection = 0;
    /**
     * Survives across gestures, so repeated swipes in the same direction do nothing until the
     * direction flips.
     */
    private int lastSwipeDirection = 0;

    private int negativeTouchSlop = 0;
    private int touchSlop = 0;

    private PointF downPoint = new PointF();

    private FrameLayout headerView;
    private View contentView;

    private boolean toolbarHidden = false;

    public ScrollHideLayout(Context context, BrowserLayout browserLayout) {
        super(context);

        this.toolbar = browserLayout.getToolbar();
        initSwipeSettings();
    }

    private void initSwipeSettings() {
        ViewConfiguration conf = ViewConfiguration.get(getContext());
        this.touchSlop = conf.getScaledTouchSlop();
        this.negativeTouchSlop = -this.touchSlop;
        topBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height);

        scroller = new Scroller(getContext());
    }

    private void applySwipe() {

        // With fullscreen off, swipes never move the content or hide the toolbar.
        if (!AppSettings.getInstance().isFullscreen()) return;

        if (this.getChildCount() > 1) {
            contentView = this.getChildAt(0);
            headerView = (FrameLayout) this.getChildAt(1);
            ProgressBar progressbar = (ProgressBar) headerView.getChildAt(headerView.getChildCount() - 1);
            if (this.swipeDirection == 1 && lastSwipeDirection != 1) {
                lastSwipeDirection = 1;
                // The direction is recorded even when this check skips the animation.
                if (contentView.getY() > -topBarHeight) {
                    // Animates from 0 to -topBarHeight over 800 ms; the reverse branch runs the
                    // same span back to 0.
                    scroller.startScroll(0, 0, 0, -topBarHeight, 800);
                    toolbarHidden = true;
                    onToolbarVisibilityChanged(true);
                    toolbar.setVisibility(GONE);
                }
            } else if (this.swipeDirection == 2 && lastSwipeDirection != 2) {
                lastSwipeDirection = 2;
                if (contentView.getY() < 0) {
                    scroller.startScroll(0, -topBarHeight, 0, topBarHeight, 800);
                    toolbarHidden = false;
                    onToolbarVisibilityChanged(false);
                    toolbar.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        // Only true while an animation started in applySwipe runs, so contentView has already been
        // assigned.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();

            LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
            layoutParams.setMargins(0, y, 0, 0);
            contentView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = x;
                downPoint.y = y;
                swipeDirection = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Positive when the finger moved up: down at y 500 and up at y 400 gives 100,
                // which exceeds a slop of 24 and hides the bar; travel within the slop changes
                // nothing.
                float yDelta = this.downPoint.y - y;
                if (yDelta > touchSlop) {
                    // Hide
                    swipeDirection = 1;
                    applySwipe();
                } else if (yDelta < negativeTouchSlop) {
                    // Show
                    swipeDirection = 2;
                    applySwipe();
                }
                // The redraw makes computeScroll run and step the animation.
                postInvalidate();

                break;
        }

        // Returns the superclass decision, so this layout only observes the gesture.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Receives true on hide and false on show, just before the toolbar's visibility changes.
     */
    public void onToolbarVisibilityChanged(boolean hidden) {
        // Hook
    }

}
