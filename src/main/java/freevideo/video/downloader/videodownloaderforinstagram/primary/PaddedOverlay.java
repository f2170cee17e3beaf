/*
 * FrameLayout whose side padding follows its own shape, so its centred child gets narrower margins
 * in portrait and wider ones in landscape. On each bounds change it sets that padding, zeroes the
 * bottom padding, hides itself, and posts a ShowOverlayRunnable that shows it again 100 ms later.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.content.Context;
import android.widget.FrameLayout;

class PaddedOverlay extends FrameLayout {

    PaddedOverlay(UpdateActivity updateActivity, Context context) {
        super(context);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only reacts when the bounds changed; setPadding requests another layout, but that pass
        // has the same bounds, so the padding and hide/show cycle are not repeated endlessly.
        if (changed) {
            int width = getWidth();
            int height = getHeight();
            int padding;
            // Portrait 1080x1920 gives 108 px per side; landscape 1920x1080 gives 378 px per side.
            if (width < height) {
                padding = (int) (((float) width) * 0.1f);
                setPadding(padding, getPaddingTop(), padding, 0);
            } else {
                padding = (int) (((float) height) * 0.35f);
                setPadding(padding, getPaddingTop(), padding, 0);
            }
            // hide now, show again after 100 ms
            setVisibility(8);
            postDelayed(new ShowOverlayRunnable(this), 100L);
        }
    }
}
