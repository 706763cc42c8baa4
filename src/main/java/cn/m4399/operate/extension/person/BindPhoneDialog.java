package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

/**
 * Phone binding page. The page reports through bindPhoneCallback.onResult(code, data), and the
 * callback fires on dismiss only when the last code was 2.
 */
class BindPhoneDialog extends BaseHtmlCloseDialog {
    private static final int BIND_RESULT_OK = 2;

    /**
     * Starts at -2, so dismissing before the page reports anything never triggers the callback.
     */
    private int resultCode = -2;
    private final Callback<Void> callback;

    BindPhoneDialog(@NonNull Activity activity, String url, Callback<Void> callback) {
        super(activity, false, url, 2);
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (resultCode == BIND_RESULT_OK) {
            callback.onResult(AlResult.OK);
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface
    @Keep
    public void onResult(final int code, String data) {
        // The data argument is not used. Bridge methods are called off the main thread, and the
        // dismiss callback works the UI, so both run on the UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultCode = code;
                dismiss();
            }
        });
    }
}
