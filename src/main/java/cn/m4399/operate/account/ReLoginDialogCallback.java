/*
 * Handles the label index loaded for a re-login: with agreement info it shows an AgreementDialog
 * whose outcome goes to ReLoginResultCallback; without it, the account is switched directly.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class ReLoginDialogCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int type;
    /**
     * Untyped Callback, passed on unchanged to switchAccount and, through ReLoginResultCallback,
     * given a UserModel result.
     */
    final Callback callback;

    ReLoginDialogCallback(Activity activity, int type, Callback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(),
                    new ReLoginResultCallback(this))
                    .show();
        } else {
            AccountLoginManager.getInstance().switchAccount(activity, type, callback);
        }
    }
}
