/*
 * Runnable posted by PaddedOverlay.onLayout; after the delay it sets the overlay back to visible
 * (0 is View.VISIBLE).
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

class ShowOverlayRunnable implements Runnable {
    final PaddedOverlay overlay;

    ShowOverlayRunnable(PaddedOverlay paddedOverlay) {
        this.overlay = paddedOverlay;
    }

    public void run() {
        this.overlay.setVisibility(0);
    }
}
