/*
 * Modal dialog that asks the user to accept the agreement described by an AgreementInfo, and
 * reports the choice through a Callback<Void>. Construction sets key_need_agree to true in
 * PrefsStore. initEvents fills the two AlignTextViews and binds each button to the action string
 * the server assigned to it. handleAction maps those strings to outcomes: ok clears key_need_agree
 * and succeeds, cancel fails with code 1, kill_process fails with code 5, and any other string
 * does nothing. Label taps in the text views come back through onResult and go to
 * LabelClickHandler.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;

class AgreementDialog extends AbsDialog implements Callback<String> {
    /**
     * Called after the dialog is dismissed, once for each recognized action.
     */
    private final Callback<Void> callback;
    private final AgreementInfo model;

    AgreementDialog(Activity activity, AgreementInfo info, final Callback<Void> callback) {
        super(activity, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_account_agreement_dialog)
                .setCancelable(false)
                .setWidthRes(R.dimen.m4399_dialog_width_medium));
        // Together with setCancelable(false), this leaves the buttons as the way out of the
        // dialog.
        setCanceledOnTouchOutside(false);
        // onResult hands this owner activity to LabelClickHandler.
        setOwnerActivity(activity);

        model = info;
        this.callback = callback;
        // Set on every construction; only the ok action resets it to false, so cancel and
        // kill_process leave it true.
        PrefsStore.put("key_need_agree", true);
    }

    /**
     * The action is the server's func string, not the identity of the pressed button, so either
     * button can carry any action. It must be non-null, because switching on a null String throws
     * NullPointerException.
     */
    private void handleAction(String action) {
        switch (action) {
            case "cancel":
                dismiss();
                // Cancel also stores the current agreementProtocol value, but leaves
                // key_need_agree true.
                PrefsStore.put("key_auth_agreement_protocol", String.valueOf(
                        SdkProvider.getInstance().getRuntimeConfig().account.agreementProtocol));
                callback.onResult(new AlResult<Void>(1, false,
                        R.string.m4399_ope_account_login_disagreement));
                break;
            case "ok":
                dismiss();
                PrefsStore.put("key_auth_agreement_protocol", String.valueOf(
                        SdkProvider.getInstance().getRuntimeConfig().account.agreementProtocol));
                PrefsStore.put("key_need_agree", false);
                callback.onResult(AlResult.OK);
                break;
            // Dismisses without touching PrefsStore and reports code 5 with the quit-game message;
            // what happens next is up to the callback.
            case "kill_process":
                dismiss();
                callback.onResult(new AlResult<Void>(5, false,
                        R.string.m4399_ope_quit_game));
                break;
            default:
                break;
        }
    }

    @Override
    protected void initEvents() {
        AlignTextView titleText = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView contentText = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_content);
        Button positiveBtn = (Button) findViewById(R.id.m4399_ope_id_btn_positive);
        Button navigateBtn = (Button) findViewById(R.id.m4399_ope_id_btn_navigate);

        titleText.updateLabel(model.content, R.color.m4399_ope_color_333333, 4.5f, 16);
        contentText.updateLabel(model.tips, R.color.m4399_ope_color_666666, 2f, 14);
        // Both text views route label taps to this dialog's onResult.
        titleText.setOnALabelClick(this);
        contentText.setOnALabelClick(this);

        // An empty or null name hides the button, so its func can never be triggered.
        bindButton(positiveBtn, model.okName);
        bindButton(navigateBtn, model.cancelName);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(model.okFunc);
            }
        });
        navigateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(model.cancelFunc);
            }
        });
    }

    @Override
    protected void initViews() {

    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so both hide the button.
     */
    private void bindButton(Button button, String label) {
        if (TextUtils.isEmpty(label)) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setVisibility(View.VISIBLE);
        button.setText(label);
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Forwards the label data from the text view to LabelClickHandler, together with this
        // dialog and its owner activity.
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }
}
