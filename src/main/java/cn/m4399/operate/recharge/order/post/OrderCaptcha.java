/*
 * Shows a dialog that fetches an image captcha from the pay server, lets the user type it and
 * checks it, then reports to the subclass through onResult: 0 after a successful check, 1 on
 * cancel. initEvents binds the views and requests the first captcha, and tapping the image
 * requests another. The Set-Cookie value from each captcha reply is stored and sent as Cookie with
 * the check, tying the check to the latest fetched image. setLoading shows a spinner while
 * requests run.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressBarHelper;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    private String cookie;
    private TextView messageView;
    private EditText captchaEdit;

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.DialogParams().setLayout(R.layout.m4399_pay_order_catpcha_dialog)
                .setWidthRes(R.dimen.m4399_dialog_width_normal));

        // The positive slot carries the cancel label and reports 1; the negative slot carries the
        // confirm label and starts verification.
        params.setPositiveButton(R.string.m4399_action_cancel, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onResult(1);
                dismiss();
            }
        }).setNegativeButton(R.string.m4399_action_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a network the dialog stays open and only a toast is shown.
                if (!AppChecker.isNetworkAvailable()) {
                    ActivityUtils.showToastResource(R.string.m4399_pay_captcha_error_network);
                    return;
                }
                verifyCaptcha();
            }
        });
    }

    private void showErrorRes(int msgId) {
        showMessage(ResourceUtils.getStringById(msgId));
    }

    /**
     * Shows the message view and clears the input, so the user must type again after every error.
     */
    private void showMessage(String msg) {
        TextView msgView = findViewById(R.id.m4399_pay_captcha_message);
        msgView.setVisibility(View.VISIBLE);
        msgView.setText(msg);

        EditText captchaEdit = findViewById(R.id.m4399_pay_captcha_edt);
        captchaEdit.setText("");
    }

    /**
     * INVISIBLE hides the old message while keeping its layout space.
     */
    private void requestCaptcha() {
        captchaEdit.setText("");
        findViewById(R.id.m4399_pay_captcha_message).setVisibility(View.INVISIBLE);

        setLoading(true);

        messageView.setText(R.string.m4399_pay_captcha_msg_requesting);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        // The current time is added to the request, so each request sends a different value.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpClient.create()
                .url("https://pay.my.4399.com/sdk_pay_notify.php")
                .params(params)
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        if (!result.success()) {
                            showErrorRes(R.string.m4399_pay_captcha_msg_request_failed);
                        } else {
                            CaptchaImage captcha = new CaptchaImage(result.data());
                            // The captcha counts only if the body decoded to a bitmap and a cookie
                            // came back; otherwise the old image and cookie stay.
                            if (captcha.isValid()) {
                                ImageView captchaImage = findViewById(R.id.m4399_pay_captcha_iv);
                                captchaImage.setImageBitmap(captcha.image);
                                cookie = captcha.cookie;
                            } else {
                                showErrorRes(R.string.m4399_pay_captcha_msg_request_failed);
                            }
                        }

                        setLoading(false);
                    }
                });
    }

    private void verifyCaptcha() {
        TextView captchaEdit = findViewById(R.id.m4399_pay_captcha_edt);
        CharSequence typed = captchaEdit.getText();
        // Input that is empty or shorter than 4 characters is rejected locally, with no request
        // sent.
        if (TextUtils.isEmpty(typed) || typed.length() < 4) {
            showErrorRes(R.string.m4399_pay_captcha_error_length);
            return;
        }

        messageView.setText(R.string.m4399_pay_captcha_msg_validating);

        setLoading(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(typed));
        // Sends the current user's uid and access token, so a logged-in user must exist.
        UserModel user = SdkProvider.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpClient.create()
                .url("https://pay.my.4399.com/sdk_pay_notify.php")
                .params(params)
                .header("Cookie", cookie)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (!result.success()) {
                            showErrorRes(R.string.m4399_pay_captcha_error_network);
                            setLoading(false);
                            return;
                        }
                        ConfigResponse response = result.data();
                        JSONObject json = response.getJson();
                        // A reply without stat is read as "error".
                        String stat = json.optString("stat", "error");
                        if ("success".equals(stat)) {
                            OrderCaptcha.this.onResult(0);
                            dismiss();
                        } else {
                            // requestCaptcha hides the message view, so showMessage has to run
                            // after it for the server's error (or the network text as fallback) to
                            // stay visible.
                            requestCaptcha();
                            String err = ResourceUtils.getStringById(R.string
                                    .m4399_pay_captcha_error_network);
                            String msg = json.optString("msg", err);
                            showMessage(msg);
                        }

                        setLoading(false);
                    }
                });
    }

    /**
     * The fields must be bound here before requestCaptcha runs, because it uses both of them.
     */
    @Override
    protected void initEvents() {
        messageView = findViewById(R.id.m4399_pay_captcha_message);
        captchaEdit = findViewById(R.id.m4399_pay_captcha_edt);
        captchaEdit.clearFocus();

        requestCaptcha();

        setClickListener(R.id.m4399_pay_captcha_iv, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });
    }

    /**
     * Hides the view with the positive-button id while loading. When loading stops, the refresh
     * view is hidden and its drawable cleared.
     */
    private void setLoading(boolean loading) {
        setViewVisibleOrInvisible(R.id.m4399_id_tv_positive, !loading);
        ImageView refresh = findViewById(R.id.m4399_pay_refresh_refresh);
        if (loading) {
            ProgressBarHelper.start(refresh);
            setViewVisibleOrInvisible(R.id.m4399_pay_refresh_refresh, true);
        } else {
            setViewVisibleOrInvisible(R.id.m4399_pay_refresh_refresh, false);
            refresh.setImageDrawable(null);
        }
    }

    /**
     * Receives 0 when verification succeeds and 1 when the user cancels; the dialog is dismissed
     * right after either call.
     */
    protected abstract void onResult(int action);

    static class CaptchaImage {
        String cookie;
        Bitmap image;

        /**
         * decodeByteArray returns null for bytes it can't decode, and a missing Set-Cookie header
         * leaves cookie null; isValid checks for both cases.
         */
        public CaptchaImage(ApiResponse response) {
            byte[] image = response.getBody();
            this.image = BitmapFactory.decodeByteArray(image, 0, image.length);
            this.cookie = (String) response.getHeaders().get("Set-Cookie");
        }

        boolean isValid() {
            return image != null && !TextUtils.isEmpty(cookie);
        }
    }
}
