/*
 * Server side of the click captcha. loadCaptcha decodes the image, keeps its captchaId and builds
 * the prompt text. submitClicks sends that id together with the tapped points encoded as JSON. A
 * load must succeed before a submit, and both calls treat only code 100 as success.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.HttpClient;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaPresenter {
    private static final String baseUrl = "https://m.sdkapi.example/";
    private static final String clickCheckUrl = baseUrl + "captcha/click-check.html";


    private final ClickCaptchaView view;
    /**
     * Overwritten by each successful load and sent with the next submit.
     */
    private String captchaId;

    ClickCaptchaPresenter(ClickCaptchaView view) {
        this.view = view;
    }

    void submitClicks(List<Pair<Integer, Integer>> clicks) {
        HttpClient.getRequest().url(clickCheckUrl)
                .param("refer", "sdk")
                .param("captchaId", captchaId)
                .param("v", encodeClicks(clicks))
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.code() == 100) {
                            JSONObject data = result.data().getJson();
                            // The type value reuses the block presenter's constant.
                            RetValue retValue = new RetValue()
                                    .chain("v_token", data.optString("token"))
                                    .chain("captcha_id", captchaId)
                                    .chain("type", BlockCaptchaPresenter.TYPE_BLOCK);
                            view.onVerified(retValue);
                        } else {
                            view.onSubmitFailed(result.message());
                        }
                    }
                });
    }

    void loadCaptcha(String url) {
        HttpClient.getRequest().url(url)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.code() == 100) {
                            JSONObject data = result.data().getJson();
                            byte[] imgBytes = Base64.decode(data.optString("img"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                            captchaId = data.optString("captchaId");
                            // The server's text field is put into a localized format string to
                            // make the prompt shown with the image.
                            String topText = ResourceUtils.formatStringById(R.string.m4399_ope_verify_click_captcha_text, data.optString("text"));
                            view.onCaptchaLoaded(bitmap, topText);
                        } else {
                            view.onCaptchaFailed(result.message());
                        }
                    }
                });
    }

    // Builds the JSON payload of the clicked points and drops the trailing comma
    private String encodeClicks(List<Pair<Integer, Integer>> pairs) {
        StringBuilder sb = new StringBuilder();
        // The payload starts with fixed w and h values, followed by the array of points.
        sb.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> p : pairs) {
            sb.append("{\"x\":").append(p.first).append(",\"y\":").append(p.second).append("}").append(",");
        }
        // Each point adds a trailing comma, so the last comma is removed. For points (10,20) and
        // (30,40) the result is {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
        int i = sb.lastIndexOf(",");
        sb.replace(i, i + 1, "");
        sb.append("]}");
        return sb.toString();
    }

    public interface ClickCaptchaView {
        void onCaptchaLoaded(Bitmap bitmap, String topText);

        void onVerified(RetValue retValue);

        void onCaptchaFailed(String msg);

        void onSubmitFailed(String msg);
    }
}
