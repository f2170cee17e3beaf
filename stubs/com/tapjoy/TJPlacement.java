// Stand-in for a Tapjoy placement (ads are not rebuilt): every content request fails.
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
    }

    public void requestContent() {
        listener.onRequestFailure(this, new TJError(-1, "not connected"));
    }
}
