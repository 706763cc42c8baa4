/*
 * Fetches a display tip for a label key and passes the response's "tips" string to the callback.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

public class VerifyTipsLoader {
    private static final String URL_LABEL_INDEX = "https://api.example/openapiv2/label-index.html";

    /**
     * The callback fires only when the request succeeds with code 200. Failures are silent, so
     * callers must not wait on a result. A missing "tips" key yields "".
     */
    static void requestTips(String key, final Callback<String> callback) {
        HttpClient.create().url(URL_LABEL_INDEX)
                .param("device", SdkProvider.getInstance().getDeviceInfoJson())
                .param("key", key)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.success() && result.code() == 200) {
                            callback.onResult(new AlResult<>(
                                    AlResult.OK,
                                    result.data().getJson().optString("tips")
                            ));
                        }
                    }
                });
    }
}
