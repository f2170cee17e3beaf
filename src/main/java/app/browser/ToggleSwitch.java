/*
 * Draws an on/off switch as a pill-shaped track with a white round thumb, which can be tapped to
 * flip or dragged sideways and released to snap to the nearer end. The checked flag sets the track
 * color and, at rest, the thumb's end position, while thumbX follows drag steps between draws.
 * Touch handling decides for each gesture whether it is a tap, a horizontal drag or a vertical
 * move handed off through DragListener.onRelease. The CheckedChangeListener hears only changes
 * made by touch, not by set_check.
 */
package app.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.ui.ScreenUtils;
import freevideo.video.downloader.videodownloaderforinstagram.R;

public class ToggleSwitch extends View {
    private Paint paint;
    /**
     * The width is unknown until the first draw, so that draw places the thumb from checked
     * instead of from thumbX.
     */
    private boolean firstDraw = true;

    private boolean checked;
    private float thumbX;

    private PointF touchStart = new PointF();
    private boolean scrolling;
    private boolean tapping;
    /**
     * Horizontal movement since the last move event. Each draw adds it to thumbX, and it is reset
     * on press and release.
     */
    private float dragDelta;

    private DragListener dragListener;

    private CheckedChangeListener checkedListener;

    private int checkedColor;


    public ToggleSwitch(Context c, DragListener dl) {
        super(c);
        checked = false;
        scrolling = false;
        tapping = true;
        dragDelta = 0;
        paint = new Paint();
        paint.setAntiAlias(true);
        checkedColor = c.getResources().getColor(R.color.colorcheckbox);
        dragListener = dl;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        final int width = getWidth();
        // Four pixels come off the height to leave a 2 px margin above and below the track; r is
        // the end-cap radius and y the vertical centre. A 60 px tall view gives height 56, r 28
        // and y 30.
        final int height = getHeight() - 4;
        final float r = height / 2.0f;
        final float y = r + 2;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (checked) {
            paint.setColor(checkedColor);
            c.drawCircle(r, y, r, paint);
            c.drawCircle(width - r, y, r, paint);
            c.drawRect(r, 2, width - r, height + 2, paint);
        } else {
            paint.setColor(0xffe6e6e6);
            c.drawCircle(r, y, r, paint);
            c.drawCircle(width - r, y, r, paint);
            c.drawRect(r, 2, width - r, height + 2, paint);
        }
        if (firstDraw) {
            firstDraw = false;
            paint.setStyle(Paint.Style.FILL);
            if (checked) {
                thumbX = width - r;
                paint.setColor(0xffffffff);
                c.drawCircle(thumbX, y, r - 2, paint);
            } else {
                thumbX = r;
                paint.setColor(0xffffffff);
                c.drawCircle(thumbX, y, r - 2, paint);
            }
        } else {
            // The drag offset moves the thumb, clamped so its centre stays between the end-cap
            // centres r and width - r.
            thumbX += dragDelta;
            if (thumbX > width - r) {
                thumbX = width - r;
            } else if (thumbX < r) {
                thumbX = r;
            }
            paint.setStyle(Paint.Style.FILL);
            if (checked) {
                paint.setColor(0xffffffff);
                c.drawCircle(thumbX, y, r - 2, paint);
            } else {
                paint.setColor(0xffffffff);
                c.drawCircle(thumbX, y, r - 2, paint);
            }
        }
    }

    public boolean get_check() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap-content or unspecified sizes get the 38×22 dp minimum. An exact size is used but
        // never goes below that minimum.
        int minWidth = ScreenUtils.dpToPxInt(38);
        int minHeight = ScreenUtils.dpToPxInt(22);
        int w;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        if (wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.UNSPECIFIED) {
            w = minWidth;
        } else {
            w = wSize;
        }
        int h;
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED) {
            h = minHeight;
        } else {
            h = hSize;
        }
        w = w < minWidth ? minWidth : w;
        h = h < minHeight ? minHeight : h;
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (dragListener != null) {
                dragListener.onPress();
            }
            touchStart.x = e.getX();
            touchStart.y = e.getY();
            dragDelta = 0;
            tapping = true;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Until the finger moves more than 5 dp on either axis, the gesture is still a tap. A
            // vertical move past that calls onRelease when a DragListener is set and starts no
            // drag; with no listener, a drag starts only if the horizontal move also passed. A
            // move past the threshold only horizontally starts a drag.
            if (!scrolling) {
                final float x = e.getX();
                final float y = e.getY();
                final float threshold = ScreenUtils.dpToPx(5);
                if (Math.abs(x - touchStart.x) > threshold || Math.abs(y - touchStart.y) > threshold) {
                    tapping = false;
                    if (Math.abs(y - touchStart.y) > threshold) {
                        if (dragListener != null) {
                            dragListener.onRelease();
                        } else {
                            if (Math.abs(x - touchStart.x) > threshold) {
                                scrolling = true;
                            }
                        }
                    } else {
                        scrolling = true;
                    }
                }
            } else {
                final float x = e.getX();
                // touchStart.x advances with the finger, so dragDelta is the step since the
                // previous move, not the total distance.
                dragDelta = x - touchStart.x;
                touchStart.x = x;
            }
            invalidate();
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            boolean old = checked;
            if (dragListener != null) {
                dragListener.onRelease();
            }
            scrolling = false;
            dragDelta = 0;
            final int width = getWidth();
            final float r = (getHeight() - 4) / 2.0f;
            // UP and CANCEL end the gesture the same way. A tap flips the state, while a drag
            // snaps by which half the thumb ended in, using integer width / 2. For width 100,
            // thumbX 51 gives checked and 50 gives unchecked.
            if (tapping) {
                checked = !checked;
                if (checked) {
                    thumbX = width - r;
                } else {
                    thumbX = r;
                }
            } else {
                if (thumbX > width / 2) {
                    checked = true;
                    thumbX = width - r;
                } else {
                    thumbX = r;
                    checked = false;
                }
            }
            invalidate();
            // The listener fires only when the state actually changed, so a drag that ends on the
            // side it started from is silent.
            if (checked != old && checkedListener != null) {
                checkedListener.onCheckedChanged(this, checked);
            }
        }
        return true;
    }

    public void set_check(boolean check) {
        checked = check;
        // Before layout the width is 0, so only the flag is stored and the first draw positions
        // the thumb. The checked listener is not notified in either case.
        if (getWidth() == 0) {
            return;
        }
        final int width = getWidth();
        final float r = (getHeight() - 4) / 2.0f;
        dragDelta = 0;
        if (checked) {
            thumbX = width - r;
        } else {
            thumbX = r;
        }
        postInvalidate();
    }


    public void set_check_listener(CheckedChangeListener listener) {
        checkedListener = listener;
    }


    public interface CheckedChangeListener {
        void onCheckedChanged(ToggleSwitch view, boolean check);
    }


    public interface DragListener {
        void onPress();
        void onRelease();
    }
}
