/*
 * Opens the report page as a user center dialog, with each game parameter appended to the URL's
 * query.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Map;

/**
 * Report (violation complaint) page; the game's parameters of the report go into its query.
 */
public class ReportViolationDialog extends UserCenterHtmlDialog {

    public ReportViolationDialog(@NonNull Activity activity, Map<String, String> params, String title, String url) {
        super(activity, title, withParams(url, params));
    }

    private static String withParams(String url, Map<String, String> params) {
        if (params != null) {
            // Keys and values go through Uri.encode and are appended in the map's iteration order;
            // a null map leaves the URL unchanged. Example: {"role": "a b"} adds role=a%20b.
            for (Map.Entry<String, String> e : params.entrySet()) {
                url = UrlUtils.appendQueryParam(url, Uri.encode(e.getKey()) + "=" + Uri.encode(e.getValue()));
            }
        }
        return url;
    }
}
