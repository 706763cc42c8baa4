/*
 * Positive button of the confirm dialog. It runs verifyIdentity again with the inputs kept in
 * RealNameCallback and passes in the confirm dialog, which is dismissed after the server replies.
 */
package cn.m4399.operate.anti;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final RealNameCallback owner;

    RetryClickListener(RealNameCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameVerifier.verifyIdentity(
                owner.activity, owner.name, owner.idCard, owner.dialog, dialog,
                owner.callback);
    }
}
