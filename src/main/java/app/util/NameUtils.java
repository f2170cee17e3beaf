package app.util;

/**
 * Names of the files in an HLS download folder.
 */
public class NameUtils {

    /**
     * Downloaded segments are stored under their index alone ("0", "1", ...); the playlist, config
     * and temporary files have other names.
     */
    public static boolean isSegmentName(String name) {
        return name != null && name.matches("\\d+");
    }
}
