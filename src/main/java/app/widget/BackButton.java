/*
 * Draws a left-pointing chevron with a stroked path, sized from the view's smaller side. Taps are
 * passed to the optional callback. The stroke colour switches while pressed, because every
 * press-state change forces a redraw.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import app.ui.Callback;
import app.ui.ScreenUtils;

/**
 * A back arrow that calls its callback when tapped; it darkens while pressed.
 */
public class BackButton extends View {
    /**
     * Paint and path are reused across draws instead of being allocated in onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    public BackButton(Context context, final Callback callback) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScreenUtils.dpToPx(2));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.call();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 45dp square; resolveSize still yields to an exact or smaller size from the
        // parent.
        int size = ScreenUtils.dpToPxInt(45);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // onDraw reads isPressed, so a redraw is needed for the colour to follow the press.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // half is a fifth of the smaller side. On 135x135 it is 27, giving points (81, 40.5), (54,
        // 67.5) and (81, 94.5): 54 px tall and 27 px deep.
        float w = getWidth(), h = getHeight(), half = Math.min(w, h) / 5;
        // Cleared first, or each draw would add another chevron to the path.
        arrow.reset();
        arrow.moveTo(w / 2 + half / 2, h / 2 - half);
        arrow.lineTo(w / 2 - half / 2, h / 2);
        arrow.lineTo(w / 2 + half / 2, h / 2 + half);
        paint.setColor(isPressed() ? 0xff0097dc : 0xffd0d0d0);
        canvas.drawPath(arrow, paint);
    }
}
