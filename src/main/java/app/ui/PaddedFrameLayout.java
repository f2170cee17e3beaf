/*
 * Frame layout that, on each layout pass with a size change, sets left and right padding from its
 * shorter side, hides itself, and posts a ShowRunnable that makes it visible again 100 ms later.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

class PaddedFrameLayout extends FrameLayout {
    PaddedFrameLayout(PopupDialog dialog, Context context)
    {
        super(context);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if(changed)
        {
            int w = getWidth();
            int h = getHeight();
            if(w < h)
            {
                // In portrait, a 1080 px wide view gets (int)(0.1 × 1080) = 108 px on each side;
                // in landscape the padding is 30% of the height.
                int padding = (int)(0.1F * (float)w);
                setPadding(padding, getPaddingTop(), padding, 0);
            } else
            {
                int padding = (int)(0.3F * (float)h);
                setPadding(padding, getPaddingTop(), padding, 0);
            }
            setVisibility(View.GONE);
            postDelayed(new ShowRunnable(this), 100L);
        }
    }
}
