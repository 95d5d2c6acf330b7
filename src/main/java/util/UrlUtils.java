package util;

import android.net.Uri;

public abstract class UrlUtils {
    /** The value of query parameter key in url, or null. */
    public static String getQueryParam(String url, String key) {
        return Uri.parse(url).getQueryParameter(key);
    }

    /** The last path segment of url, e.g. "a.png" for "https://h/img/a.png?x=1". */
    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
