/*
 * Draws a two-half tab switch, with favorites on the left and history on the right and an
 * underline that slides toward the selected half. onTouchEvent records which half was pressed and
 * cancels the press if the finger moves more than 15 dp. On release it selects that half and
 * notifies the SwitchListener only when the selection changes. onDraw reads touchState,
 * touchDownTime, selectedIndex and scrollOffset, moves scrollOffset one step per frame and
 * invalidates itself until the line reaches its target.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.ui.ScreenUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

public class FavHistorySwitch extends View {

    public interface SwitchListener {
        void onFavoriteSelected();
        void onHistorySelected();
    }

    private Context context;
    private Paint paint;
    private Drawable favIcon;
    private Drawable historyIcon;
    private SwitchListener listener;
    private final float dragThreshold = ScreenUtils.dpToPx(15);
    private final float stepSize = ScreenUtils.dpToPx(8);
    /**
     * 0 means no active press, 1 means the left half is pressed and 2 means the right half is
     * pressed.
     */
    private int touchState = 0;
    private PointF touchDownPoint = new PointF();
    private long touchDownTime = 0;
    /**
     * 1 selects favorites and 2 selects history. The switch starts on favorites.
     */
    private int selectedIndex = 1;
    /**
     * Horizontal shift of the underline in pixels: 0 rests on the left half, and half the width
     * rests on the right half.
     */
    private float scrollOffset = 0;

    public FavHistorySwitch(Context context, SwitchListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        favIcon = context.getResources().getDrawable(R.mipmap.fh_icon_fav);
        historyIcon = context.getResources().getDrawable(R.mipmap.fh_icon_history);
    }

    public int get_selected_index() {
        return selectedIndex;
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(context.getResources().getColor(R.color.bg_main));
        int w = getWidth();
        int h = getHeight();
        // w / 2 is integer division done before the float conversion, so an odd width of 301 gives
        // 150.
        float half = w / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF303539);

        float gap = ScreenUtils.dpToPx(10);
        // the pressed highlight only shows once the touch has been held for a moment
        boolean active = false;
        if(touchState == 1 || touchState == 2) {
            if(System.currentTimeMillis() - touchDownTime > 200) {
                active = true;
            }
        }

        if(touchState == 1 && active) {
            c.drawRect(gap, gap, half - gap, h - gap, paint);
        } else if(touchState == 2 && active) {
            c.drawRect(half + gap, gap, w - gap, h - gap, paint);
        }

        int x, y;

        // Each icon is centred in its half at its intrinsic size. With a width of 400 and a 48 px
        // icon, the fav icon sits at x = (200 - 48) / 2 = 76 and the history icon at 400 - 100 -
        // 24 = 276.
        x = (int) ((half - favIcon.getIntrinsicWidth()) / 2);
        y = (h - favIcon.getIntrinsicHeight()) / 2;
        favIcon.setBounds(x, y, x + favIcon.getIntrinsicWidth(), y + favIcon.getIntrinsicHeight());

        x = (int) (w - half / 2 - historyIcon.getIntrinsicWidth() / 2);
        y = (h - historyIcon.getIntrinsicHeight()) / 2;
        historyIcon.setBounds(x, y, x + historyIcon.getIntrinsicWidth(), y + historyIcon.getIntrinsicHeight());

        favIcon.draw(c);
        historyIcon.draw(c);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary2));
        paint.setStrokeWidth(6.0f);

        int s = ScreenUtils.dpToPxInt(30);

        // slide the indicator towards the selected half, one step per frame
        if(selectedIndex == 1) {
            if(scrollOffset > 0) {
                // Each frame moves the line by stepSize and clamps it at the end. At 3x density, 8
                // dp is 24 px, so crossing a 200 px half takes 9 frames, the last one clamped.
                scrollOffset -= stepSize;
                if(scrollOffset < 0) {
                    scrollOffset = 0;
                }
                invalidate();
            } else if(scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if(selectedIndex == 2) {
            if(scrollOffset < half) {
                scrollOffset += stepSize;
                if(scrollOffset > half) {
                    scrollOffset = half;
                }
                invalidate();
            } else if(scrollOffset > half) {
                scrollOffset = half;
            }
        }

        // The underline spans the target half inset by 30 dp at both ends, with its 6 px stroke
        // centred 6 px above the bottom edge.
        c.drawLine(s + scrollOffset, h - 6, scrollOffset + half - s, h - 6, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();
        float x = e.getX();
        float y = e.getY();

        if(action == MotionEvent.ACTION_DOWN) {
            touchDownPoint.x = x;
            touchDownPoint.y = y;
            // A touch exactly on the integer midline counts as the left half.
            if(x > getWidth() / 2) {
                touchState = 2;
            } else {
                touchState = 1;
            }
            touchDownTime = System.currentTimeMillis();
        } else if(action == MotionEvent.ACTION_MOVE) {
            // Once cancelled, a press stays cancelled for the rest of the gesture.
            if(touchState == 0) {
                return true;
            }
            // Moving beyond dragThreshold on either axis cancels the press, so a drag never
            // changes the tab.
            if(Math.abs(x - touchDownPoint.x) > dragThreshold || Math.abs(y - touchDownPoint.y) > dragThreshold) {
                touchState = 0;
            }
        } else if(action == MotionEvent.ACTION_UP) {
            if(touchState == 1) {
                // The listener runs before selectedIndex is updated, so get_selected_index still
                // returns the old value during the callback.
                if(selectedIndex != 1) {
                    if(listener != null) {
                        listener.onFavoriteSelected();
                    }
                    selectedIndex = 1;
                }
            } else if(touchState == 2) {
                if(selectedIndex != 2) {
                    if(listener != null) {
                        listener.onHistorySelected();
                    }
                    selectedIndex = 2;
                }
            }
            touchState = 0;
        } else if(action == MotionEvent.ACTION_CANCEL) {
            touchState = 0;
        }

        invalidate();

        // Consuming every event keeps the move, up and cancel events of the gesture coming to this
        // view.
        return true;
    }

    /**
     * Changes the selection without notifying the listener. Values other than 1 or 2 are ignored,
     * and the underline animates from wherever it currently is.
     */
    public void set_selected_index(int index) {
        if(selectedIndex == index) {
            return;
        }
        if(index < 1 || index > 2) {
            return;
        }
        selectedIndex = index;
        invalidate();
    }
}
