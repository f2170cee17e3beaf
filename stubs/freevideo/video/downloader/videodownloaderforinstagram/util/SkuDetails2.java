// Part of the legacy in-app billing stand-ins (billing is not rebuilt): the details of an owned
// subscription; the stand-ins make none.
package freevideo.video.downloader.videodownloaderforinstagram.util;

public class SkuDetails2 {
}
