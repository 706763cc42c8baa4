/*
 * Picks and shows one verification dialog per VerifyModel type. The SMS, block-captcha, click and
 * SM dialogs report to the caller's callback themselves. The alert type reports failure code 104
 * with model.message at once, then shows a confirm notice that never touches the callback. Any
 * unrecognised type falls back to the SMS dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Show verification view dialog
 * <p>
 * Show dialogs by {@link VerifyModel}
 */
public class VerifyDialogLauncher {

    /**
     * Show different view according by model
     *
     * @param model    - Verify model
     * @param phone    - When type is {@link VerifyModel#TYPE_SMS} phone number is required
     * @param activity - Dialog parent activity
     */
    public void showVerifyDialog(Activity activity, VerifyModel model, String phone,
                                 Callback<RetValue> callback) {
        Dialog dialog = null;
        switch (model.type) {
            case VerifyModel.TYPE_SMS:
                dialog = new SmsVerifyDialog(activity, phone, callback);
                break;
            case VerifyModel.TYPE_CAPTCHA:
                dialog = new BlockCaptchaDialog(activity, model.url, callback);
                break;
            case VerifyModel.TYPE_CLICK:
                dialog = new ClickCaptchaDialog(activity, model.url, callback);
                break;
            case VerifyModel.TYPE_SM:
                dialog = new SmVerifyDialog(activity, model.url, model.abId, callback);
                break;
            case VerifyModel.TYPE_ALERT:
                callback.onResult(new AlResult<RetValue>(104, false, model.message));
                // Built on the activity held by SdkProvider, not on the activity passed in.
                dialog = createConfirmDialog(model);
                break;
            default:
                dialog = new SmsVerifyDialog(activity, phone, callback);
                break;
        }

        // An exception from show() is printed and swallowed. Except for the alert type, the
        // callback is then never invoked, so the caller gets no result.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Dialog createConfirmDialog(final VerifyModel model) {
        Activity activity = SdkProvider.getInstance().getActivity();
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .setTitle(model.content)
                .setNegativeButton(model.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "kill_process" also destroys the anti-addiction guard and exits the app.
                        // "exit_popup" only closes the notice. Any other value does nothing here.
                        if (model.buttonFunc.equals("kill_process")) {
                            dialog.dismiss();
                            SdkProvider.getInstance().getAntiAddictionGuard().destroy();
                            AppUtils.exitApp(SdkProvider.getInstance().getActivity());
                        } else if (model.buttonFunc.equals("exit_popup")) {
                            dialog.dismiss();
                        }
                    }
                });

        return new ConfirmDialog(activity, params);
    }
}
