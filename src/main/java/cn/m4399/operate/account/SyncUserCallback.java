/*
 * Handles the sync request result: it dismisses the sync dialog first, then forwards the result
 * unchanged to the callback held by the listener that started the sync.
 */
package cn.m4399.operate.account;

import android.content.DialogInterface;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class SyncUserCallback implements Callback<UserModel> {

    final SyncConfirmListener confirmListener;
    final DialogInterface dialog;

    SyncUserCallback(SyncConfirmListener confirmListener, DialogInterface dialog) {
        this.confirmListener = confirmListener;
        this.dialog = dialog;
    }

    @Override
    public void onResult(AlResult<UserModel> result) {
        dialog.dismiss();
        confirmListener.callback.onResult(result);
    }
}
