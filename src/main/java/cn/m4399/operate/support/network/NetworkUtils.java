/*
 * Helpers for outgoing requests: the user agent taken from the SDK options, and a URL rewrite
 * driven by a JVM system property.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.Sdk;

public class NetworkUtils {
    /**
     * The setting that sends every request to another server (the server stand-in), e.g.
     * "http://127.0.0.1:8080". Unset, URLs are used as they are.
     */
    public static final String SERVER_PROPERTY = "m4399.server";

    /**
     * The SDK user agent kept in the options; null when none was set.
     */
    public static String getUserAgent() {
        return Sdk.getOptions().userAgent;
    }

    /**
     * With the "m4399.server" setting, "scheme://host/path?q" becomes "SERVER/host/path?q", so the
     * server can still tell the hosts apart; without it the URL is returned unchanged.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // A null url gives -1, so null and URLs without "://" come back unchanged. The startsWith
        // test stops an already rewritten URL from being rewritten twice.
        int at = url == null ? -1 : url.indexOf("://");
        if (server == null || server.isEmpty() || at < 0 || url.startsWith(server)) {
            return url;
        }
        return (server.endsWith("/") ? server : server + "/") + url.substring(at + 3);
    }
}
