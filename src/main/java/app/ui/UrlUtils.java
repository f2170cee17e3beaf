package app.ui;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern urlPattern = Pattern.compile("(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    static {
        Pattern.compile("^http://(.*?)/?$");
    }

    /**
     * url must be non-null. Returns null when the input is neither a URL nor allowed to become a
     * search.
     */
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
            // Spaces are encoded only when the text still matches as a web URL. Otherwise it is
            // returned unchanged.
            if (!hasSpace || !Patterns.WEB_URL.matcher(url).matches()) {
                return url;
            }
            return url.replace(" ", "%20");
        } else if (!hasSpace && Patterns.WEB_URL.matcher(url).matches()) {
            return URLUtil.guessUrl(url);
        } else {
            if (allowSearch) {
                // searchUrl must contain the "%s" placeholder that receives the query.
                return URLUtil.composeSearchUrl(url, searchUrl, "%s");
            }
            return null;
        }
    }
}
