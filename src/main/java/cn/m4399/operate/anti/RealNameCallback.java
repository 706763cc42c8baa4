/*
 * Handles the OK-window config that is fetched after an ID number is found to belong to a minor.
 * On success it builds a two-button confirm dialog from the config, hides the identify dialog and
 * shows the confirm dialog. Cancelling brings the identify dialog back, and the positive button
 * retries verification through RetryClickListener, which reads the fields kept here. On failure it
 * calls verifyIdentity again directly.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.WindowConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;

class RealNameCallback implements Callback<WindowConfig> {
    final Activity activity;
    final String name;
    final String idCard;
    final IdentifyAuthDialog dialog;
    final Callback callback;

    RealNameCallback(Activity activity, String name, String idCard, IdentifyAuthDialog dialog, Callback callback) {
        this.activity = activity;
        this.name = name;
        this.idCard = idCard;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<WindowConfig> result) {
        if (result.success()) {
            WindowConfig config = result.data();
            // Construct dialog params for the final real-name confirm-dialog.
            AbsDialog.DialogParams finalDialogParams = new AbsDialog.DialogParams()
                    // Positive button
                    .setPositiveButton(
                            config.getPositive().getText(),
                            new RetryClickListener(this)
                    )
                    // Negative button
                    .setNegativeButton(
                            config.getNegative().getText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses cancel() rather than dismiss() so the confirm dialog's
                                    // cancel listener shows the identify dialog again.
                                    dialog.cancel();
                                }
                            }
                    );
            final ConfirmDialog2 confirmDialog = new ConfirmDialog2(
                    activity, finalDialogParams, config.getTitle(), config.getContent());
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Show the IdentifyAuthDialog again if cancelled.
                    RealNameCallback.this.dialog.show();
                }
            });
            confirmDialog.show();
            // hide() rather than dismiss() keeps the identify dialog alive, so the cancel listener
            // can show it again.
            dialog.hide();
        } else {
            // verifyIdentity turned the switch off before this detour, so isMinor returns false on
            // this call and the request goes to the server. No confirm dialog exists here, so
            // cancelDialog is null.
            RealNameVerifier.verifyIdentity(activity, name, idCard, dialog, null, callback);
        }
    }
}
