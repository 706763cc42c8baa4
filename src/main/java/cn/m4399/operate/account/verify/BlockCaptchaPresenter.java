/*
 * Talks to the captcha server for the slider captcha. loadCaptcha fetches and stores a
 * BlockCaptchaData, and submitPosition later sends that data's captchaId with the encrypted
 * duration, so a load must succeed before a submit. On code 100 the view gets a RetValue with the
 * returned token, the captcha id and the type; other outcomes go to the failure callbacks with the
 * result message.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockCaptchaPresenter {
    static final String baseUrl = "https://m.sdkapi.example/";
    static final String validateUrl = baseUrl + "openapiv2/oauth-validateCaptchaToken.html";
    static final String jigsawCheckUrl = baseUrl + "captcha/jigsaw-check.html";
    public static final String TYPE_BLOCK = "0";

    private final BlockCaptchaView view;
    /**
     * Set by the latest successful load and read by submitPosition. A failed load keeps the
     * previous value.
     */
    private BlockCaptchaData captchaData;

    BlockCaptchaPresenter(BlockCaptchaView view) {
        this.view = view;
    }

    void loadCaptcha(String url) {
        HttpClient.getRequest().url(url)
                .request(BlockCaptchaData.class, new Callback<BlockCaptchaData>() {
                    @Override
                    public void onResult(AlResult<BlockCaptchaData> result) {
                        if (result.success()) {
                            captchaData = result.data();
                            view.onCaptchaLoaded(captchaData);
                        } else {
                            view.onCaptchaFailed(result.message());
                        }
                    }
                });
    }

    void submitPosition(int duration) {
        // The duration becomes the x value of a small JSON object, so 1234 gives {"x":1234}.
        // Locale.US keeps the digits in ASCII.
        String text = String.format(Locale.US, "{\"x\":%d}", duration);
        // Base64.DEFAULT inserts line breaks, and these are stripped so the value is a single
        // line.
        String codeStr = encrypt(text).replace("\n", "");

        HttpClient.getRequest().url(jigsawCheckUrl)
                .param("refer", "sdk")
                .param("captchaId", captchaData.captchaId)
                .param("v", codeStr)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        // Every code other than 100 is passed to onSubmitFailed with the result
                        // message.
                        if (result.code() == 100) {
                            JSONObject data = result.data().getJson();
                            RetValue retValue = new RetValue()
                                    .chain("v_token", data.optString("token"))
                                    .chain("captcha_id", captchaData.captchaId)
                                    .chain("type", TYPE_BLOCK);
                            view.onVerified(retValue);
                        } else {
                            view.onSubmitFailed(result.message());
                        }
                    }
                });
    }

    // AES/CBC encrypts the text with an MD5-derived key and returns it Base64 encoded;
    // the plain bytes are encoded if encryption fails
    private String encrypt(String key) {
        byte[] encryptData = key.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The key is the 16-byte MD5 digest of a fixed string, which makes the cipher AES-128.
            byte[] bytes = "YOUR_CAPTCHA_AES_KEY".getBytes("utf-8");
            md.update(bytes);
            byte[] digest = md.digest();
            SecretKeySpec skeySpec = new SecretKeySpec(digest, "AES");
            // The IV for AES in CBC mode must be exactly 16 bytes long.
            IvParameterSpec iv = new IvParameterSpec("79c83220d9974edf".getBytes());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            encryptData = cipher.doFinal(key.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(encryptData, Base64.DEFAULT);
    }

    /**
     * Implemented by the dialog. Each request ends in exactly one of these calls.
     */
    public interface BlockCaptchaView {
        void onCaptchaFailed(String msg);

        void onCaptchaLoaded(BlockCaptchaData data);

        void onVerified(RetValue retValue);

        void onSubmitFailed(String msg);
    }
}
