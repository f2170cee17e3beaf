package app.browser;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import app.ui.Callback;

/**
 * Stack of pages in which the last child is the top page. A push slides the new page in from the
 * right, and a pop slides the top page out to the right. Children that implement FlipperPage
 * receive lifecycle calls.
 */
public class SlideFlipper extends ViewFlipper {
    private TranslateAnimation inFromRight, inFromLeft, outToLeft, outToRight;
    public Handler handler = new Handler();
    public Callback backListener;
    private boolean forward;
    private boolean animating;

    public interface FlipperPage {
        void onCovered();

        void onBackKey();

        void onRevealed();

        void onShown();
    }

    public SlideFlipper(Context context, Callback callback) {
        super(context);
        backListener = callback;
        // With splitting off, one gesture cannot reach two pages at once.
        setMotionEventSplittingEnabled(false);

        // The flipper needs focus to receive the key events that dispatchKeyEvent uses for back
        // handling.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // RELATIVE_TO_SELF 1.0 is one full view width, so the page starts just past the right edge
        // and ends in place.
        inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inFromRight.setDuration(400);
        // Only the in-animations carry the listener, so onAnimationEnd fires once per push or pop.
        inFromRight.setAnimationListener(animationListener);

        inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inFromLeft.setDuration(400);
        inFromLeft.setAnimationListener(animationListener);

        outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outToLeft.setDuration(400);

        outToRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outToRight.setDuration(400);
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            animating = false;
            // Clearing both animations makes any later show call outside push or pop switch
            // without sliding.
            setInAnimation(null);
            setOutAnimation(null);
            if (getChildCount() > 0) {
                // A forward push needs at least two children before the page below can receive
                // onCovered.
                if (forward && getChildCount() > 1) {
                    // Send covered event for the covered page
                    View v = getChildAt(getChildCount() - 2);
                    if (v instanceof FlipperPage) {
                        ((FlipperPage) v).onCovered();
                    }
                    // Send the shown for the top page
                    v = getChildAt(getChildCount() - 1);
                    if (v instanceof FlipperPage) {
                        ((FlipperPage) v).onShown();
                    }
                } else if (!forward) {
                    if (getChildCount() > 0) {
                        // Send the shown for the top page
                        View v = getChildAt(getChildCount() - 1);
                        if (v instanceof FlipperPage) {
                            ((FlipperPage) v).onShown();
                        }
                    }
                }
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            animating = true;
        }
    };

    public boolean consumesBack() {
        return false;
    }

    public boolean pushView(View v) {
        if (getCurrentView() == v) {
            return false;
        }
        // This is set before showNext so back keys and touches are blocked at once, not only from
        // onAnimationStart.
        animating = getChildCount() > 0;
        addView(v);
        setInAnimation(inFromRight);
        setOutAnimation(outToLeft);
        // showNext moves to the child after the displayed one. That child is v only when the
        // displayed child was the last.
        showNext();
        forward = true;
        return true;
    }

    public boolean popView(View v) {
        if (getCurrentView() == v) {
            animating = true;
            setInAnimation(inFromLeft);
            setOutAnimation(outToRight);
            showPrevious();
            // v is still a child when showPrevious runs, so the flipper switches to the view below
            // it first.
            removeView(v);
            forward = false;
            // The revealed page gets onRevealed when the slide begins and onShown only when it
            // ends.
            if (getChildCount() > 0) {
                v = getChildAt(getChildCount() - 1);
                if (v instanceof FlipperPage) {
                    ((FlipperPage) v).onRevealed();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = super.dispatchKeyEvent(event);
        if (!ret) {
            // Back is handled only on ACTION_UP, and only when no child took the event.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (animating) {
                    return true;
                }
                // A single root page never gets onBackKey; its back goes to backListener.
                if (getChildCount() > 1) {
                    View v = getChildAt(getChildCount() - 1);
                    if (v instanceof FlipperPage) {
                        ((FlipperPage) v).onBackKey();
                        return true;
                    }
                }
                if (!consumesBack()) {
                    if (backListener != null) {
                        backListener.call();
                        return true;
                    }
                    // Returning false lets the back event continue up to the Activity.
                    return false;
                }
                return true;
            }
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting during a slide sends the whole gesture here, so pages get no touches
        // mid-animation.
        if (animating) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
