/*
 * Dialog where the user types a phone number and an SMS code. The send button calls
 * request4Captcha. Its success reaches onCaptchaSuccess, which opens SMSCaptchaDialog. That
 * dialog's onVerified hides the send button and runs a 60-second countdown. The submit button
 * calls validateCode, and its success reports an OK result with the returned dictionary to the
 * caller, then dismisses this dialog. Views and the requester are created in initEvents. The
 * dismiss listener cancels the timer, closes the child dialogs and removes the text watchers.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

class SmsVerifyDialog extends BaseVerifyDialog implements View.OnClickListener,
        SMSCaptchaDialog.SmsCaptchaListener, SmsVerifyRequester.SmsVerifyCallback {
    private static final int COUNTDOWN_SECONDS = 60;
    private static final int PHONE_LENGTH = 11;
    private static final int CODE_LENGTH = 6;

    private SmsVerifyRequester requester;
    private final SMSCaptchaDialog captchaDialog;
    private final ProgressDialog loadingDialog;

    /**
     * Runs 60 000 ms with a tick every 1000 ms. onTick shows whole seconds left by integer
     * division, so 59 500 ms displays 59. onFinish hides the timer and shows the send button
     * again.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000, 1000) {
        @Override
        public void onFinish() {
            timerText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String timeLeft = ResourceUtils.formatStringById(
                    R.string.m4399_ope_verify_sms_down_timer_text,
                    millisUntilFinished / 1000
            );
            timerText.setText(timeLeft);
        }
    };
    /**
     * Both watchers apply the same rule from either side, so editing either field re-evaluates it:
     * submit is enabled only when the phone has exactly 11 characters and the code is non-empty.
     */
    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            submitButton.setEnabled(
                    s.toString().length() == PHONE_LENGTH && !codeInput.getText().toString().isEmpty()
            );
        }
    };
    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            submitButton.setEnabled(
                    !s.toString().isEmpty() && phoneInput.getText().toString().length() == PHONE_LENGTH
            );
        }
    };

    /**
     * Number given to the constructor. It is passed as the device-info id in request4Captcha,
     * while the number actually verified is the one typed into phoneInput.
     */
    private final String phone;

    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button submitButton;
    private TextView timerText;

    public SmsVerifyDialog(@NonNull Activity activity, String phone, Callback<RetValue> callback) {
        super(activity, new DialogParams().setLayout(R.layout.m4399_ope_verify_sms_fragment), callback);
        setOwnerActivity(activity);

        loadingDialog = new ProgressDialog(activity, R.string.m4399_ope_loading);
        captchaDialog = new SMSCaptchaDialog(activity, phone);

        this.phone = phone;
    }

    /**
     * The length check catches only numbers shorter than 11, because the input filter caps them at
     * 11. The captcha dialog's phone is then set to the typed number, replacing the one it was
     * constructed with.
     */
    private void showCaptchaDialog() {
        String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            ActivityUtils.showToastResource(R.string.m4399_ope_verify_sms_phone_number_err_text);
            return;
        }

        captchaDialog.show();
        captchaDialog.setPhone(phone);
    }

    /**
     * Only a non-empty code is required. The input filter already keeps it at 6 digits or fewer.
     */
    private void submitSmsCode() {
        String code = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            ActivityUtils.showToastResource(R.string.m4399_ope_verify_sms_phone_number_err_text);
            return;
        }

        if (code.isEmpty()) {
            ActivityUtils.showToastResource(R.string.m4399_ope_verify_sms_code_err_text);
            return;
        }

        // 下发校验短信验证码
        requester.validateCode(code, phone);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The captcha request is sent without a length check here; the typed number is checked
        // only after the server answers, in showCaptchaDialog.
        if (id == R.id.m4399_sms_verify_code_btn) {
            // 请求验证码
            requester.request4Captcha(phoneInput.getText().toString(), phone);
        } else if (id == R.id.m4399_ope_sms_verify_confirm_btn) {
            // 校验短信验证码
            submitSmsCode();
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        phoneInput = (EditText) findViewById(R.id.m4399_sms_verify_phone_number);
        phoneInput.setImeActionLabel(ResourceUtils.getStringById(R.string.m4399_action_confirm), EditorInfo.IME_ACTION_DONE);
        codeInput = (EditText) findViewById(R.id.m4399_sms_verify_sms_code);
        sendCodeButton = (Button) findViewById(R.id.m4399_sms_verify_code_btn);
        submitButton = (Button) findViewById(R.id.m4399_ope_sms_verify_confirm_btn);
        timerText = (TextView) findViewById(R.id.m4399_sms_verify_down_timer_text);

        // Created only after the views are bound, because its callbacks touch those views.
        requester = new SmsVerifyRequester(this);

        // 请求文案
        VerifyTipsLoader.requestTips("sdk_captcha_sms",
                new Callback<String>() {
                    @Override
                    public void onResult(AlResult<String> result) {
                        setText(R.id.m4399_ope_verify_sms_tips, result.data());
                    }
                });

        // 限制手机号长度以及仅能输入数字
        final InputFilter[] phoneFilters = {new InputFilter.LengthFilter(PHONE_LENGTH)};
        phoneInput.setFilters(phoneFilters);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);
        // 限制验证码长度以及仅能输入数字
        final InputFilter[] codeFilters = {new InputFilter.LengthFilter(CODE_LENGTH)};
        codeInput.setFilters(codeFilters);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(ResourceUtils.getStringById(R.string.m4399_action_done), EditorInfo.IME_ACTION_DONE);

        sendCodeButton.setOnClickListener(this);
        captchaDialog.setListener(this);
        submitButton.setOnClickListener(this);
        // Cleanup runs on every dismiss path, including the success path in onVerifySuccess. It
        // stops the timer so onFinish does not touch the views of a closed dialog.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                captchaDialog.dismiss();
                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);
                hideLoading();
            }
        });
    }

    /**
     * Closing the captcha dialog leaves this dialog unchanged.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onVerifySuccess(RetValue dictionary) {
        // The requester also calls hideLoading after this returns. The isShowing guards make that
        // second dismissal a no-op.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ActivityUtils.showToast(dictionary.get("message"));
        callback.onResult(new AlResult<>(AlResult.OK, dictionary));
        dismiss();
    }

    @Override
    public void onVerified() {
        timerText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
        // Cancelling first makes a repeated verification restart the count at 60 instead of
        // running two timers.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onCaptchaSuccess() {
        showCaptchaDialog();
    }

    @Override
    public void showError(String message) {
        ActivityUtils.showToast(message);
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void showConfigDialog(JSONObject config) {
        if (config == null) {
            return;
        }

        String buttonName = "";
        JSONArray buttons = config.optJSONArray("buttons");
        if (buttons != null && buttons.optJSONObject(0) != null) {
            buttonName = buttons.optJSONObject(0).optString("name", "");
        }

        new ConfirmDialog(
                getOwnerActivity(),
                new DialogParams()
                        .setNegativeButton(buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getOwnerActivity().finish();
                            }
                        }),
                config.optString("content")
        ).show();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
