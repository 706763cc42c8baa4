/*
 * Sends the two SMS-verification requests and turns each response into calls on SmsVerifyCallback.
 * request4Captcha is the first step: a 200 response leads to onCaptchaSuccess, and any other
 * response hands the server's "config" object to showConfigDialog. validateCode checks the typed
 * code: a 200 response produces a RetValue dictionary for onVerifySuccess, and any other response
 * produces showError. The phone is always sent encoded through ApiHelper.encodeBase64Param.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

class SmsVerifyRequester {
    private final SmsVerifyCallback callback;

    SmsVerifyRequester(SmsVerifyCallback callback) {
        this.callback = callback;
    }

    /**
     * showLoading is called before the request, and hideLoading after either outcome. On code 200
     * the dictionary carries phone, sms_code, type "1" and the server message.
     */
    void validateCode(final String code, final String phone) {
        callback.showLoading();

        HttpClient.create().url(URL_VALIDATE_PHONE)
                .param("device", SdkProvider.getInstance().getDeviceInfoJson())
                .param("phone", ApiHelper.encodeBase64Param("TiXOU", phone))
                .param("sms_code", code)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.code() == 200) {
                            RetValue dictionary = new RetValue()
                                    .chain("phone", phone)
                                    .chain("sms_code", code)
                                    .chain("type", SMS_TYPE)
                                    .chain("message", result.message());
                            callback.onVerifySuccess(dictionary);
                        } else {
                            callback.showError(result.message());
                        }

                        callback.hideLoading();
                    }
                });
    }

    /**
     * No loading indicator is shown for this call. The device info is built for phoneId rather
     * than for the typed phone.
     */
    void request4Captcha(String phone, String phoneId) {
        HttpClient.create().url(URL_CAPTCHA)
                .param("device", SdkProvider.getInstance().getDeviceInfoJsonForUid(phoneId))
                .param("phone", ApiHelper.encodeBase64Param("TiXOU", phone))
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.code() == 200) {
                            callback.onCaptchaSuccess();
                        } else {
                            callback.showConfigDialog(result.data().getJson().optJSONObject("config"));
                        }
                    }
                });
    }

    private static final String URL_VALIDATE_PHONE = "https://api.example/openapiv2/oauth-doPhoneValidate.html";
    private static final String URL_CAPTCHA = "https://api.example/openapiv2/oauth-captcha.html";
    /**
     * Value stored under "type" in the success dictionary.
     */
    private static final String SMS_TYPE = "1";

    /**
     * Implemented by the dialog that owns the requester; every method is called from the HTTP
     * result callbacks.
     */
    public interface SmsVerifyCallback {

        void onVerifySuccess(RetValue dictionary);

        void onCaptchaSuccess();

        void showError(String message);

        void showLoading();

        void hideLoading();

        void showConfigDialog(JSONObject config);
    }
}
