/*
 * PaddedFrameLayout posts this after a layout change to show the frame again once the 100 ms delay
 * has passed.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.view.View;

/**
 * Makes the PaddedFrameLayout visible again.
 */
class ShowRunnable implements Runnable {
    final PaddedFrameLayout frame;

    ShowRunnable(PaddedFrameLayout frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        frame.setVisibility(View.VISIBLE);
    }
}
