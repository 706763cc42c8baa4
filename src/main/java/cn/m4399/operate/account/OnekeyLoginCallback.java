/*
 * Handles the label config produced by the one-key login flow. On success it starts the one-key
 * page, with each label linking to a web login URL; on failure it ends the flow as a failed OAuth
 * result. Either way the loading dialog is dismissed.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.onekey.main.QuickLoginLabels.LabelConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class OnekeyLoginCallback implements Callback<LabelConfig> {
    final OnekeyVerifyCallback verifyCallback;

    OnekeyLoginCallback(OnekeyVerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    @Override
    public void onResult(AlResult<LabelConfig> result) {
        if (result.success()) {
            LabelConfig config = result.data();
            verifyCallback.flow.login(verifyCallback.activity,
                    verifyCallback.createClickListener(config.urlLeft),
                    verifyCallback.createClickListener(config.urlRight));
        } else {
            // Carries no data, so handleOauthResult takes its invalid-user branch and the caller
            // receives code 26 with success false.
            verifyCallback.manager.handleOauthResult(
                    new AlResult<OauthModel>(26,
                            false, result.message()));
        }

        verifyCallback.manager.dismissDialog(verifyCallback.activity, verifyCallback.dialog);
    }
}
