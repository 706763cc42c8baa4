/*
 * Handles the label index loaded for a first login: with agreement info it shows an
 * AgreementDialog answered by DialogResultCallback, otherwise it logs in at once.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class ShowDialogCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int type;
    /**
     * Untyped Callback kept so DialogResultCallback can start the login or report its failure.
     */
    final Callback callback;

    ShowDialogCallback(Activity activity, int type, Callback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(), new DialogResultCallback(this))
                    .show();
        } else {
            AccountLoginManager.getInstance().login(activity, type, callback);
        }
    }
}
