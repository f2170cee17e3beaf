/*
 * Draws a fixed drawable centered in the view and, over it, a number that changes with a scaling
 * animation. setCount records the target in count and starts or cancels the animation, and draw
 * steps progress once per frame and reposts itself every 60 ms until shownCount catches up with
 * count. Zero is never drawn as text.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.ui.ScreenUtils;
import freevideo.video.downloader.videodownloaderforinstagram.R;

public class CountdownView extends View {
    private Drawable leida;

    private boolean animating = false;
    /**
     * Set to 1 when a change starts and lowered by 0.2 per frame, so it passes 0 after about five
     * frames and reaches -1 after about ten.
     */
    private float progress = 0.1f;
    private int count = 0;
    /**
     * The number now on screen; it lags count until an animation finishes, and the shrinking half
     * of the animation draws it.
     */
    private int shownCount = 0;
    private Paint paint;

    public CountdownView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Paint.setTextSize takes pixels, so this size does not follow screen density.
        paint.setTextSize(22);
        paint.setTextAlign(Paint.Align.CENTER);

        leida = context.getResources().getDrawable(R.mipmap.leida);
        ScreenUtils.logInfo("width:" + leida.getIntrinsicWidth());
        ScreenUtils.logInfo("height:" + leida.getIntrinsicHeight());
    }

    public void setCount(int newCount) {
        if (newCount < 0) {
            newCount = 0;
        }
        // Returning to the number already on screen cancels any running animation and shows that
        // number statically.
        if (shownCount == newCount) {
            count = newCount;
            animating = false;
            postInvalidate();
            return;
        }

        // Repeating the target that is already animating is ignored, so the animation is not
        // restarted from the beginning.
        if (this.count == newCount) return;

        count = newCount;
        animating = true;
        progress = 1f;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int left = ((getWidth() - leida.getIntrinsicWidth()) / 2);
        int top = ((getHeight() - leida.getIntrinsicHeight()) / 2);
        leida.setBounds(left, top, left + leida.getIntrinsicWidth(), top + leida.getIntrinsicHeight());
        leida.draw(canvas);

        if (animating) {
            // progress runs down from 1: the old count shrinks away, then the new one grows in
            progress = progress - 0.2f;
            // Going to zero ends the animation once the old number has shrunk away, with nothing
            // grown in.
            if (progress <= 0 && count == 0) {
                animating = false;
                shownCount = count;
            }
            else {
                // From an empty display only the grow-in half runs: scale is 1 - progress, e.g.
                // 0.2 after the first frame and 0.6 after the third.
                if (shownCount == 0) {
                    float scale = Math.abs(progress - 1);
                    canvas.save();
                    canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
                    canvas.drawText(String.valueOf(count), getWidth() / 2, getHeight() / 2 + ScreenUtils.getFontHalfHeight(paint), paint);
                    canvas.restore();
                    if (scale >= 1) {
                        animating = false;
                        shownCount = count;
                    }
                }
                else {
                    // Swap between two numbers: progress 0.6 draws the old number at 60% size,
                    // progress -0.6 draws the new one at 60%, and -1 ends it.
                    float scale = Math.abs(progress);
                    canvas.save();
                    canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
                    if (progress > 0) {
                        canvas.drawText(String.valueOf(shownCount), getWidth() / 2, getHeight() / 2 + ScreenUtils.getFontHalfHeight(paint), paint);
                    }
                    else {
                        canvas.drawText(String.valueOf(count), getWidth() / 2, getHeight() / 2 + ScreenUtils.getFontHalfHeight(paint), paint);
                    }
                    canvas.restore();
                    if (progress <= -1) {
                        animating = false;
                        shownCount = count;
                    }
                }
            }
            // This self-repost drives the animation; after animating is cleared, the one extra
            // frame draws the static number.
            postInvalidateDelayed(60);
        }
        else {
            if (count > 0) {
                canvas.drawText(String.valueOf(count), getWidth() / 2, getHeight() / 2 + ScreenUtils.getFontHalfHeight(paint), paint);
            }
        }
    }
}
