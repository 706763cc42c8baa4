/*
 * Starts the user sync when the sync dialog's button is pressed. It passes on the model's user and
 * the dialog, so the dialog closes once the request returns.
 */
package cn.m4399.operate.account;

import android.content.DialogInterface;

import cn.m4399.operate.support.Callback;

class SyncConfirmListener implements DialogInterface.OnClickListener {

    final OauthModel model;
    final Callback callback;

    SyncConfirmListener(OauthModel model, Callback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        UserSyncHelper.syncUser(model.userModel, new SyncUserCallback(this, dialog));
    }
}
