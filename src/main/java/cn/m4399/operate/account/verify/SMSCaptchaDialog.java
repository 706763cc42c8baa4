/*
 * initEvents binds the views and creates the presenter, and every show clears the input and
 * requests a new captcha image. Taps on the image or its loading text request another one. The
 * confirm button sends the typed code with the phone and device, and the presenter's callbacks
 * restore the loading views and decide whether the dialog closes. The listener gets onVerified
 * after an SMS is sent and onCancel after the cancel button.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * SMS captcha dialog with two high-level logic:
 *
 * <li>Load captcha picture and display to user; Refresh an new one when user tap
 * on it.</li>
 * <li>Verify input captcha from user and send SMS code on a specified phone
 * number.</li>
 *
 */
public class SMSCaptchaDialog extends AbsDialog implements View.OnClickListener, SmsCaptchaPresenter.SmsCaptchaView {
    private static final String EMPTY_TEXT = "";
    private final String device;
    private EditText codeEditor;
    private ImageView captchaImage;
    private TextView captchaLoadingView;
    private Button confirmButton;
    private View confirmLoadingView;
    /**
     * Set through setPhone before confirm is pressed, and passed unchanged to the presenter.
     */
    private String phone;
    /**
     * Optional; every use checks it for null.
     */
    private SmsCaptchaListener listener;
    private SmsCaptchaPresenter presenter;

    public SMSCaptchaDialog(Activity activity, String deviceId) {
        super(activity, new AbsDialog.DialogParams()
                .setStyle(R.style.m4399_Theme_Dialog_Base)
                .setLayout(R.layout.m4399_ope_verify_sms_dialog));
        this.device = deviceId;
    }

    private void showConfirmButton() {
        confirmLoadingView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on show, after a failed send, and on taps of the image or loading text. Each call asks
     * for a new image and switches to the loading text.
     */
    private void loadCaptcha() {
        presenter.loadCaptcha(device);

        showCaptchaLoading();
    }

    private void showConfirmLoading() {
        confirmLoadingView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showCaptchaFailed() {
        captchaImage.setVisibility(View.GONE);
        captchaLoadingView.setVisibility(View.VISIBLE);
        // Enabling the text lets a tap on it retry the load, because it shares the click listener
        // with the image.
        captchaLoadingView.setEnabled(true);
        captchaLoadingView.setText(R.string.m4399_ope_verify_loading_fail_text);
    }

    private void showCaptchaLoading() {
        captchaImage.setVisibility(View.GONE);
        captchaLoadingView.setVisibility(View.VISIBLE);
        // Disabled while loading, so a tap on the text cannot start a second request.
        captchaLoadingView.setEnabled(false);
        captchaLoadingView.setText(ResourceUtils.getStringById(R.string.m4399_ope_loading));
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        captchaLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap) {
        showCaptchaImage();

        captchaImage.setImageBitmap(bitmap);
    }

    @Override
    public void onPhoneInvalid(String message) {
        ActivityUtils.showToast(message);

        showConfirmButton();
        // An invalid phone closes the dialog without calling the listener, so neither onVerified
        // nor onCancel is reported.
        dismiss();
    }

    @Override
    public void onCaptchaLoadFailed(String message) {
        showCaptchaFailed();
    }

    @Override
    public void onSmsFailed(String message) {
        showConfirmButton();
        // After a failed send a new image is requested and the typed code is cleared, so the next
        // try uses a fresh captcha id.
        loadCaptcha();

        codeEditor.setText(EMPTY_TEXT);

        // An empty message shows no toast.
        if (!message.isEmpty()) {
            ActivityUtils.showToast(message);
        }
    }

    @Override
    public void onSmsSent() {
        // The confirm button is restored before closing, so the dialog is back in its normal state
        // if it is shown again.
        showConfirmButton();

        if (null != listener) {
            listener.onVerified();
        }
        dismiss();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    protected void initEvents() {
        codeEditor = (EditText) findViewById(R.id.m4399_ope_sms_verify_dialog_editor);
        codeEditor.setImeActionLabel(ResourceUtils.getStringById(R.string.m4399_action_confirm),
                EditorInfo.IME_ACTION_DONE);

        captchaImage = (ImageView) findViewById(R.id.m4399_ope_sms_verify_pic_view);
        captchaLoadingView = (TextView) findViewById(R.id.m4399_ope_sms_verify_loading_view);
        confirmButton = (Button) findViewById(R.id.m4399_ope_sms_verify_dialog_confirm_btn);
        confirmLoadingView = findViewById(R.id.m4399_ope_sms_verify_dialog_confirm_loading);

        presenter = new SmsCaptchaPresenter(this);

        //
        // Set click listener
        //
        setClickListener(R.id.m4399_ope_sms_verify_dialog_cancel_btn, this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        // The image and its loading text share this listener, so either one reloads the captcha.
        captchaLoadingView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.m4399_ope_sms_verify_dialog_confirm_btn) {
            showConfirmLoading();

            // The code may be empty; the presenter sends an empty string in that case.
            presenter.sendSms(codeEditor.getText().toString(), phone,
                    device);

        } else if (id == R.id.m4399_ope_sms_verify_dialog_cancel_btn) {
            // The dialog closes before the listener hears onCancel.
            dismiss();
            // Verification canceled.
            if (null != listener) {
                listener.onCancel();
            }

        } else if (id == R.id.m4399_ope_sms_verify_pic_view
                || id == R.id.m4399_ope_sms_verify_loading_view) {
            loadCaptcha();
        }
    }

    @Override
    public void show() {
        super.show();

        // Each show starts with an empty code and a new image, so a reused dialog never shows an
        // old captcha.
        codeEditor.setText(EMPTY_TEXT);
        loadCaptcha();
    }

    public void setListener(SmsCaptchaListener listener) {
        this.listener = listener;
    }

    public interface SmsCaptchaListener {
        void onCancel();

        void onVerified();
    }
}
