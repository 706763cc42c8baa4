/*
 * Adds a query string to a URL with the right separator, e.g. "a" gives "a?x=1", "a?b=2" gives
 * "a?b=2&x=1", and "a?" stays "a?x=1".
 */
package cn.m4399.operate.extension.index;

public class UrlUtils {
    // Append the query to the url.
    public static String appendQueryParam(String url, String query) {
        StringBuilder builder = new StringBuilder(url);
        if (url.indexOf('?') == -1) {
            builder.append("?").append(query);
        } else {
            if (url.endsWith("&") || url.endsWith("?")) {
                builder.append(query);
            } else {
                builder.append("&").append(query);
            }
        }

        return builder.toString();
    }
}
