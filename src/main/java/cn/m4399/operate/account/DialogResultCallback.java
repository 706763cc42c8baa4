/*
 * Receives the outcome of the agreement dialog shown by ShowDialogCallback and continues the login
 * it was started for, using that object's activity, type and callback.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;

class DialogResultCallback implements Callback<Void> {
    final ShowDialogCallback outer;

    DialogResultCallback(ShowDialogCallback showDialogCallback) {
        outer = showDialogCallback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            AccountLoginManager loginManager = AccountLoginManager.getInstance();
            // login
            loginManager.login(outer.activity, outer.type, outer.callback);
        } else if (result.code() == 5) {
            // Code 5 quits the app through the provider's current activity rather than the stored
            // one.
            AppUtils.exitApp(SdkProvider.getInstance().getActivity());
        } else {
            // Any other failure ends the login as CODE_LOGOUT, keeping the dialog's message.
            outer.callback.onResult(new AlResult<UserModel>(AccountActions.CODE_LOGOUT, false,
                    result.message()));
        }
    }
}
