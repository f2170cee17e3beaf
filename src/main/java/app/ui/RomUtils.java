package app.ui;

import android.os.Build;

/**
 * Tells which ROM family the phone runs, for StatusBarUtils' status-bar styling.
 */
class RomUtils {

    /** 1 MIUI, 2 Flyme, 3 any other ROM from API 23 on, 0 unknown. */
    static int getRomType() {
        if (!systemProperty("ro.miui.ui.version.name").isEmpty()) {
            return 1;
        }
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
            return 2;
        }
        return Build.VERSION.SDK_INT >= 23 ? 3 : 0;
    }

    /** MIUI 9 and later also need the standard light-status-bar flag. */
    static boolean isDarkModeSupported() {
        String version = systemProperty("ro.miui.ui.version.name").replaceAll("\\D", "");
        return !version.isEmpty() && Integer.parseInt(version) >= 9;
    }

    private static String systemProperty(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
