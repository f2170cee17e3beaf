/*
 * Static helpers that turn address-bar text into a loadable or search URL, derive and clean file
 * names, and read the app's version name. They share only the scheme pattern and the MAX_FILE_NAME
 * limit.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern urlPattern = Pattern.compile("(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    static {
        Pattern.compile("^http://(.*?)/?$");
    }

    public static String resolveUrlOrSearch(String url, boolean allowSearch, String searchUrl) {
        url = url.trim();
        boolean hasSpace = url.indexOf(' ') != -1;
        Matcher matcher = urlPattern.matcher(url);
        if (matcher.matches()) {
            String scheme = matcher.group(1);
            String low_scheme = scheme.toLowerCase();
            if (!low_scheme.equals(scheme)) {
                url = low_scheme + matcher.group(2);
            }
            if (!hasSpace || !Patterns.WEB_URL.matcher(url).matches()) {
                return url;
            }
            return url.replace(" ", "%20");
        } else if (!hasSpace && Patterns.WEB_URL.matcher(url).matches()) {
            return URLUtil.guessUrl(url);
        } else {
            if (allowSearch) {
                return URLUtil.composeSearchUrl(url, searchUrl, "%s");
            }
            return null;
        }
    }

    /**
     * The page's host, which names its favicon file in AppConfig.iconDir; null when the URL has
     * none.
     */
    public static String getFileNameFromUrl(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /** Drops the characters that file systems refuse, and the spaces around the name. */
    public static String cleanFileName(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    public static boolean isValidFileName(String name) {
        // Cleaning must leave the name unchanged, so forbidden characters or outer spaces make it
        // fail.
        return name != null && !name.isEmpty() && name.length() <= MAX_FILE_NAME && !name.startsWith(".")
                && name.equals(cleanFileName(name));
    }

    /** A usable name made from a cleaned one: no leading dots, at most MAX_FILE_NAME characters. */
    public static String toValidFileName(String name) {
        String valid = cleanFileName(name).replaceAll("^\\.+", "");
        // The trim after the cut removes a space left at the new end.
        if (valid.length() > MAX_FILE_NAME) {
            valid = valid.substring(0, MAX_FILE_NAME).trim();
        }
        // An input that cleans to nothing gets a time-stamped name.
        return valid.isEmpty() ? "download_" + System.currentTimeMillis() : valid;
    }

    private static final int MAX_FILE_NAME = 80;

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
