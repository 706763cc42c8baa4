/*
 * Full-screen web dialog that loads the given verification page and receives its result through a
 * JavaScript bridge. Every dismiss through this class reports a cancelled result to the callback.
 * A passing result from the page is reported as OK, and the dialog then closes through the
 * parent's dismiss so that no cancellation is sent as well.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show verification window for user validation.
 */
public class SmVerifyDialog extends HtmlFullScreenDialog {
    protected final Callback<RetValue> callback;
    private final String abId;

    public SmVerifyDialog(@NonNull Activity activity, String verifyUrl, String abId, Callback<RetValue> callback) {
        super(activity, verifyUrl, new AbsDialog.DialogParams().setMessage(R.string.m4399_ope_verify_dialog_title));
        this.abId = abId;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Sent after the window has closed, on every call to this override.
        callback.onResult(new AlResult<>(
                3, false, R.string.m4399_ope_verify_cancelled));
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        // Page scripts reach the bridge under the name SmJsInterface.
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    @Keep
    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onError(String err, String msg) {
            // Page errors are logged and shown as a toast. The dialog stays open and the callback
            // is not called.
            Logger.logDebug("******> validate failed: %s, %s", err, msg);
            ActivityUtils.showToast(msg);
        }

        @JavascriptInterface
        public void onSuccess(String value) {
            try {
                JSONObject data = new JSONObject(value);
                // A result where pass is not true is ignored: nothing is reported and the dialog
                // stays open. When it passes, pass is sent as the string "true".
                if (data.optBoolean("pass")) {
                    RetValue ret = new RetValue()
                            .chain("rid", data.optString("rid"))
                            .chain("pass", String.valueOf(data.optBoolean("pass")))
                            .chain("ab_id", abId)
                            .chain("type", VERIFY_TYPE);
                    callback.onResult(new AlResult<>(AlResult.OK, ret));

                    // Close without reporting a cancellation
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                // Malformed JSON only shows a parse-error toast, and the dialog stays open.
                e.printStackTrace();
                ActivityUtils.showToastResource(R.string.m4399_network_error_parse);
            }
        }
    }
}
