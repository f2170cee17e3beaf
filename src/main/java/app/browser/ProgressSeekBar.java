/*
 * Draws a horizontal seek bar with a dark track, a buffered segment and a played segment ending in
 * a round thumb, each a fraction from 0 to 1 of the track between the side paddings. Callers push
 * playback state through setRatio, set_data and set_buff_data. Touches set the played fraction
 * directly and report it to the ProgressListener: as a change while the finger is down or moving,
 * and as a release when it lifts or the gesture is cancelled.
 */
package app.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.ui.ScreenUtils;

public class ProgressSeekBar extends View {
    private int padding = ScreenUtils.dpToPxInt(6);
    private int trackHalfHeight = ScreenUtils.dpToPxInt(2);
    private int thumbRadius = ScreenUtils.dpToPxInt(5);

    private Paint paint;
    private float data;
    private float buffer;

    private ProgressListener listener;

    private boolean dragging = false;


    public ProgressSeekBar(Context c, ProgressListener pl) {
        super(c);
        setClickable(true);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        listener = pl;
    }


    public void setRatio(int progress, int duration) {
        // A zero duration is ignored, which avoids dividing by zero and keeps the old fraction.
        // For example, 30 of 120 gives 0.25.
        if (duration == 0) {
            return;
        }
        set_data((float) progress / duration);
    }

    public float get_data() {
        return data;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        paint.setColor(0xff393939);
        c.drawRect(padding, getHeight() / 2 - trackHalfHeight, getWidth() - padding, getHeight() / 2 + trackHalfHeight, paint);
        paint.setColor(0x88888888);
        // Segment ends scale the fraction over the width minus both paddings. On a 212 px view,
        // 0.5 ends at 200 * 0.5 + 6 = 106.
        c.drawRect(padding, getHeight() / 2 - trackHalfHeight, (getWidth() - padding * 2) * buffer + padding, getHeight() / 2 + trackHalfHeight, paint);
        paint.setColor(0xff39bbff);
        c.drawRect(padding, getHeight() / 2 - trackHalfHeight, (getWidth() - padding * 2) * data + padding, getHeight() / 2 + trackHalfHeight, paint);
        c.drawCircle((getWidth() - padding * 2) * data + padding, getHeight() / 2, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isClickable()) {
            return false;
        }
        if (!dragging) {
            dragging = true;
        }
        int x = (int) e.getX();
        // x is clamped to the track, so a touch past either end still gives exactly 0 or 1. The
        // listener is called without a null check, so the constructor must be given one.
        if (x < padding) {
            x = padding;
        }
        if (x > getWidth() - padding) {
            x = getWidth() - padding;
        }
        int truex = x - padding;
        int width = getWidth() - padding * 2;
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            data = (float) truex / width;
            listener.onProgressChanged(data);
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            data = (float) truex / width;
            listener.onProgressReleased(data);
            dragging = false;
        }
        invalidate();
        return true;
    }


    public void set_buff_data(int d) {
        // Takes a percentage, so 50 becomes 0.5; unlike set_data, the value is not clamped.
        buffer = d / 100.0f;
        postInvalidate();
    }


    public void set_data(float d) {
        if (d < 0.0f) {
            data = 0.0f;
        } else if (d > 1.0f) {
            data = 1.0f;
        } else {
            data = d;
        }
        postInvalidate();
    }


    public interface ProgressListener {
        void onProgressChanged(float progress);
        void onProgressReleased(float progress);
    }
}
