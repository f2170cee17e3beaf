package app.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Shows a rounded pill style progress bar.
 */
public class DualProgressView extends View {

    private int trackColor = Color.GRAY;
    private int majorColor = 0xFF0075A9;
    private int minorColor = 0xFFC0D62D;

    private float majorProgress;
    private float minorProgress;
    private boolean showMinor;

    private Paint paint;
    private RectF rect;

    public DualProgressView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
    }

    /**
     * Both values are clamped to 0..1; for example, 1.3 becomes 1 and -0.2 becomes 0. NaN fails
     * both checks and is stored as is.
     */
    public void setProgress(float major, float minor) {
        majorProgress = major;
        minorProgress = minor;
        if (major < 0) {
            majorProgress = 0;
        } else if (major > 1) {
            majorProgress = 1;
        }
        if (minor < 0) {
            minorProgress = 0;
        } else if (minor > 1) {
            minorProgress = 1;
        }
        // postInvalidate lets callers set progress from a non-UI thread.
        postInvalidate();
    }

    public float get_process_major()
    {
        return majorProgress;
    }

    public float get_process_minor()
    {
        return minorProgress;
    }

    /**
     * No redraw is requested here; the change shows at the next draw.
     */
    public void set_show_minor(boolean showMinor)
    {
        this.showMinor = showMinor;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        float height = getHeight();
        // A radius of half the height gives fully round ends.
        float r = height / 2;

        paint.setColor(trackColor);
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, r, r, paint);

        if (majorProgress > 0) {
            canvas.save();
            paint.setColor(majorColor);
            // Clipping the full rounded rect, rather than drawing a shorter one, keeps the fill's
            // left end round. At width 200 and 0.4 the fill stops at 80 px.
            canvas.clipRect(0, 0, width * majorProgress, height);
            canvas.drawRoundRect(rect, r, r, paint);
            canvas.restore();
        }

        if (showMinor && minorProgress > 0) {
            canvas.save();
            paint.setColor(minorColor);
            // Minor progress is a strip over the bottom 14% of the height, drawn on top of the
            // major fill.
            canvas.clipRect(0, height * 0.86f, width * minorProgress, height);
            canvas.drawRoundRect(rect, r, r, paint);
            canvas.restore();
        }
    }
}
