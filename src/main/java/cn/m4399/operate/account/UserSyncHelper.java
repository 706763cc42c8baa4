/*
 * Lets the player choose whether to sync the game user. SyncUserDialog shows text from the model's
 * sync UI model, and its button runs SyncConfirmListener, which calls syncUser. SyncUserCallback
 * then closes the dialog and forwards the request result. The close icon opens a confirm dialog
 * instead; confirming closes both dialogs and reports success with the model's existing user. The
 * callback therefore receives a UserModel result on either path.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;

/**
 * Syncs the game user when the player chooses to do that.
 */
class UserSyncHelper {

    private static final String syncUrl =
            "https://m.acmeapi.example/openapiv2/oauth-syncGameUser.html";

    /**
     * Sends the user's state and the device info for the user's uid, and parses the reply into a
     * UserModel for the callback.
     */
    static void syncUser(UserModel user, Callback<UserModel> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", user.state);
        params.put("device", SdkProvider.getInstance().getDeviceInfoJsonForUid(user.uid));
        HttpClient.create().url(syncUrl).params(params).request(UserModel.class, callback);
    }

    void showSyncDialog(final Activity activity, final OauthModel model, Callback<UserModel> callback) {
        new SyncUserDialog(activity, model, callback).show();
    }

    static class SyncUserDialog extends ActionDialog {

        private final OauthModel oauthModel;
        private final Callback<UserModel> callback;

        /**
         * The button label is parsed as HTML. Touches outside the dialog do not cancel it, so it
         * closes only through its button or the close icon's confirm step. setOwnerActivity is
         * needed because showCancelConfirm uses getOwnerActivity.
         */
        SyncUserDialog(final Activity activity, OauthModel model, Callback<UserModel> callback) {
            super(activity, new AbsDialog.DialogParams()
                    .setLayout(R.layout.m4399_ope_sync_user_dialog)
                    .setNegativeButton(Html.fromHtml(model.syncUiModel.buttonName),
                            new SyncConfirmListener(model, callback)));
            setCanceledOnTouchOutside(false);
            this.oauthModel = model;
            this.callback = callback;
            setOwnerActivity(activity);
        }

        /**
         * The cancel button closes only the confirm dialog, leaving the sync dialog open. The
         * confirm button closes both and reports AlResult.OK with the unsynced user model.
         */
        private void showCancelConfirm() {
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.DialogParams()
                    .setNegativeButton(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.m4399_ope_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SyncUserDialog.this.dismiss();
                            // cancel sync user
                            callback.onResult(new AlResult<UserModel>(AlResult.OK, oauthModel.userModel));
                        }
                    })
                    .setMessage(R.string.m4399_ope_account_sync_user_tip)).show();
        }

        @Override
        protected void initEvents() {
            // Each text field is filled from the sync UI model; the account and nickname are
            // parsed as HTML.
            OauthModel.SyncUiModel ui = oauthModel.syncUiModel;
            ((AlignTextView) findViewById(R.id.m4399_ope_id_atv_title)).updateLabel(ui.title,
                    R.color.m4399_ope_color_333333, 6f, 16);
            ((AlignTextView) findViewById(R.id.m4399_ope_id_atv_content)).updateLabel(ui.content,
                    R.color.m4399_ope_color_666666, 3f, 14);
            setText(R.id.m4399_ope_id_tv_account, Html.fromHtml(ui.account));
            setText(R.id.m4399_ope_id_tv_nick, Html.fromHtml(ui.nickname));
            setClickListener(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelConfirm();
                }
            });
        }
    }
}
