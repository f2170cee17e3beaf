// Part of the legacy in-app billing stand-ins (billing is not rebuilt): an owned purchase; the
// stand-ins make none, and no signature is ever found valid.
package freevideo.video.downloader.videodownloaderforinstagram.util;

public class Purchase2 {
    public boolean verify() {
        return false;
    }
}
