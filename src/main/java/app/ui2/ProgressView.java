/*
 * Draws a translucent bar whose filled width follows a progress value clamped to 0–100, and draws
 * nothing at 0. At 100, each frame moves the bar's left edge right by 10 dp until it leaves the
 * view, and then progress resets to 0.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.ui.ScreenUtils;

public class ProgressView extends View {
    private Paint paint;
    private int color = 0x55FFBB33;
    private volatile int progress = 0;
    private int stripeSpacing;
    private int scrollOffset = 0;

    public ProgressView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        setWillNotDraw(false);
        stripeSpacing = (int)ScreenUtils.dpToPx(10);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (progress < 100) {
            // At 40 on a 300 px wide view, the bar spans 0 to 120 px; the bottom pixel row stays
            // clear.
            canvas.drawRect(0, 0, ((float)progress / 100) * width, height - 1, paint);
            scrollOffset = 0;
        } else {
            // At 100% the bar slides out to the right, then hides
            scrollOffset += stripeSpacing;
            if (scrollOffset >= width) {
                // Checked under the lock so that a new value from setProgress is not wiped out by
                // the reset.
                synchronized (this) {
                    if (progress == 100) {
                        progress = 0;
                    }
                }
                return;
            }
            canvas.drawRect(scrollOffset, 0, width, height - 1, paint);
            // Requests the next frame; with 30 px spacing, a 300 px wide bar clears in 10 frames.
            invalidate();
        }
    }

    public synchronized void setProgress(int progress) {
        this.progress = progress;
        if (this.progress < 0) {
            this.progress = 0;
        } else if (this.progress > 100) {
            this.progress = 100;
        }
        // postInvalidate lets this be called from any thread.
        postInvalidate();
    }
}
