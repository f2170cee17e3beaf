/*
 * Frame for the AcyEvaluate dialog; on each changed layout it recomputes its side padding, hides
 * itself and posts a ShowRunnable.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pads its content horizontally depending on orientation and shows it shortly after layout.
 */
class PaddedFrameLayout extends FrameLayout {

    PaddedFrameLayout(AcyEvaluate outer, Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int wid = getWidth();
            int hei = getHeight();
            // Portrait pads each side by a tenth of the width, so a width of 1080 gives 108 px.
            // Landscape pads by 35% of the height, so a height of 1080 gives 378 px. Bottom
            // padding is reset to 0 and top padding is kept.
            if (wid < hei) {
                int pad = (int) (wid * 0.1f);
                setPadding(pad, getPaddingTop(), pad, 0);
            } else {
                int pad = (int) (hei * 0.35f);
                setPadding(pad, getPaddingTop(), pad, 0);
            }
            setVisibility(View.GONE);
            postDelayed(new ShowRunnable(this), 100);
        }
    }
}
