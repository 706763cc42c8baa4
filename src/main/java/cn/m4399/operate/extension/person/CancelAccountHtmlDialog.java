/*
 * HTML dialog for account cancellation that exposes an "AppBridge" interface to its page. Through
 * it the page can end the flow, read the stored login type, or trigger logout.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.provider.SdkProvider;

public class CancelAccountHtmlDialog extends BaseHtmlCloseDialog {
    public static final String LOGIN_TYPE_KEY = "key_login_type";

    public CancelAccountHtmlDialog(@NonNull Activity activity, String url) {
        super(activity, false, url, 2);
    }

    @JavascriptInterface
    @Keep
    public void finish(boolean success) {
        // On success every user-center dialog is closed; on failure only this one is.
        if (success) {
            closeAll();
        } else {
            this.dismiss();
        }
    }

    @JavascriptInterface
    @Keep
    public String getLoginType() {
        // Returns the saved login type, or a fixed default when none was stored.
        return PrefsStore.get(LOGIN_TYPE_KEY, "4399");
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        webView.addJsInterface(this, "AppBridge");
    }

    @JavascriptInterface
    @Keep
    public void logout() {
        // JavaScript bridge calls arrive off the main thread, so the close broadcast and the
        // protocol flag are handled on the UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper
                        .sendCloseBroadcast(SdkProvider.getInstance().getActivity());
                AccountActions.setProtocolAgreed(true);
            }
        });
    }
}
