/*
 * Requests the OAuth model over HTTP, sending the device info JSON and the current user's state,
 * and hands the parsed OauthModel to the callback.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class OauthLoader {
    private static final String OAUTH_URL = "https://m.gameapi.example/openapiv2/oauth.html";

    public static void fetchOauthModel(Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        // Reads the state from the current user, so a user must be set before this is called.
        params.put("state", SdkProvider.getInstance().getUser().state);

        HttpClient.create()
                .url(OAUTH_URL)
                .params(params)
                .request(OauthModel.class, callback);
    }
}
