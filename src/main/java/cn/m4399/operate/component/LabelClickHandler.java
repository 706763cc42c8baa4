/*
 * Both entry points share the prefix test and the page opening. The dialog variant only logs
 * custom hrefs, while the banner variant dismisses the banner and reports AlResult.OK to the
 * callback. Pages open in an HtmlFullScreenDialog on the given activity.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Acts on the href of a link clicked in an AlignTextView label. A "customonclick:" href belongs to
 * the caller: the banner that shows it closes and the caller's callback runs. Any other href is a
 * page, opened full screen over the dialog or banner, which stays.
 */
public class LabelClickHandler {
    private static final String CUSTOM_PREFIX = "customonclick";

    /**
     * Custom hrefs from a dialog are logged and dropped; the dialog appears only in the log
     * message.
     */
    public static void handle(Activity activity, Dialog dialog, String href) {
        if (isCustom(href)) {
            Logger.logDebug("Custom label ignored by dialog %s: %s", dialog, href);
        } else {
            openPage(activity, href);
        }
    }

    public static void handle(Activity activity, BannerManager banner, String href,
                              Callback<Void> callback) {
        if (isCustom(href)) {
            banner.dismiss();
            // The callback is called directly, so it must not be null when the href is custom.
            callback.onResult(AlResult.OK);
        } else {
            openPage(activity, href);
        }
    }

    private static boolean isCustom(String href) {
        // Matches the prefix alone, so customonclickFoo counts too. A null href is never custom
        // and then opens nothing.
        return href != null && href.startsWith(CUSTOM_PREFIX);
    }

    private static void openPage(Activity activity, String url) {
        // A dead activity or a null url opens nothing and raises no error.
        if (AppChecker.isActivityAlive(activity) && url != null) {
            new HtmlFullScreenDialog(activity, url, new AbsDialog.DialogParams()).show();
        }
    }
}
