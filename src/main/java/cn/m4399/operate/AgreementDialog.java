/*
 * Builds an HtmlDialog for the given url from the html fragment layout at medium dialog width,
 * with the title and cancelability the caller passes.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The maintenance notice shown at start-up: the server's page under its title.
 */
class AgreementDialog extends HtmlDialog {

    AgreementDialog(Activity activity, String url, String title, boolean cancelable) {
        super(activity, url, 0, new DialogParams()
                .setLayout(R.layout.m4399_ope_support_fragment_html)
                .setWidthRes(R.dimen.m4399_dialog_width_medium)
                .setTitle(title)
                .setCancelable(cancelable));
        // Records the activity as the dialog's owner.
        setOwnerActivity(activity);
    }
}
