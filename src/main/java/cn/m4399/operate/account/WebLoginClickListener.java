/*
 * Opens web login at a label URL when the label is tapped, then finishes the one-key page if the
 * view belongs to an activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class WebLoginClickListener implements View.OnClickListener {
    final OnekeyVerifyCallback verifyCallback;
    final String url;

    WebLoginClickListener(OnekeyVerifyCallback verifyCallback, String url) {
        this.verifyCallback = verifyCallback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // Uses the activity from the original request rather than the clicked view's context,
        // which is finished right after.
        verifyCallback.manager.openLoginWeb(verifyCallback.activity, url);

        // Finish the one-key-login page if present the web-login.
        if (v.getContext() instanceof Activity) {
            ((Activity) v.getContext()).finish();
        }
    }
}
