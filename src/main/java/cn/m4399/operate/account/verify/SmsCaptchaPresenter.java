/*
 * Server side of the SMS flow. loadCaptcha fetches an image captcha and keeps its id, and sendSms
 * sends that id with the typed code, the encoded phone and the encrypted device id to request an
 * SMS. Both requests treat code 200 as success, while the other presenters here use 100. The view
 * learns each outcome through the SmsCaptchaView callbacks.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.DeviceInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

class SmsCaptchaPresenter {
    private static final String EMPTY_VALUE = "";
    private static final String captchaUrl = "https://m.sdkapi.example/openapiv2/oauth-captcha.html";
    private static final String smsUrl = "https://m.sdkapi.example/openapiv2/oauth-smPhoneSms.html";
    private final SmsCaptchaView view;
    /**
     * Replaced by every successful load. sendSms sends the id loaded last, so the typed code must
     * match the image shown now.
     */
    private String captchaId;

    SmsCaptchaPresenter(SmsCaptchaView view) {
        this.view = view;
    }

    void loadCaptcha(String deviceId) {
        HttpClient.create().url(captchaUrl)
                .param("device", DeviceInfo.instance().obtainNonIdEncrypted(deviceId))
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.code() == 200) {
                            JSONObject data = result.data().getJson();
                            captchaId = data.optString("captcha_id");
                            byte[] imgBytes = Base64.decode(data.optString("image"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                            view.onCaptchaLoaded(bitmap);
                        } else {
                            view.onCaptchaLoadFailed(result.message());
                        }
                    }
                });
    }

    void sendSms(String code, String phone, String deviceId) {
        // A null code is replaced with the empty string before sending.
        if (null == code || code.isEmpty()) {
            code = EMPTY_VALUE;
        }

        HttpClient.create().url(smsUrl)
                .param("device", DeviceInfo.instance().obtainNonIdEncrypted(deviceId))
                .param("captcha_id", captchaId)
                .param("captcha_code", code)
                .param("phone", ApiHelper.encodeBase64Param("TiXOU", phone))
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        // This local shadows the code parameter and holds the server's result
                        // code.
                        int code = result.code();
                        if (code == 200) {
                            view.onSmsSent();
                        } else if (code == 10211) {
                            view.onPhoneInvalid(ResourceUtils.getStringById(R.string.m4399_ope_verify_sms_phone_number_err_text));
                        } else {
                            view.onSmsFailed(result.message());
                        }
                    }
                });
    }

    public interface SmsCaptchaView {
        void onCaptchaLoaded(Bitmap bitmap);

        void onPhoneInvalid(String msg);

        void onCaptchaLoadFailed(String msg);

        void onSmsSent();

        void onSmsFailed(String msg);
    }
}
