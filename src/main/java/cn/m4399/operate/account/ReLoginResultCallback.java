/*
 * Continues a re-login after the agreement dialog: acceptance switches the account with the
 * activity, type and callback kept by ReLoginDialogCallback.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;

class ReLoginResultCallback implements Callback<Void> {
    final ReLoginDialogCallback outer;

    ReLoginResultCallback(ReLoginDialogCallback reLoginDialogCallback) {
        outer = reLoginDialogCallback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            AccountLoginManager loginManager = AccountLoginManager.getInstance();
            // re-login
            loginManager.switchAccount(outer.activity, outer.type, outer.callback);
        } else if (result.code() == 5) {
            // Code 5 quits the app through the provider's current activity rather than the stored
            // one.
            AppUtils.exitApp(SdkProvider.getInstance().getActivity());
        } else {
            // Any other refusal ends the re-login as CODE_LOGOUT, keeping the dialog's message.
            outer.callback.onResult(
                    new AlResult<UserModel>(AccountActions.CODE_LOGOUT, false, result.message()));
        }
    }
}
