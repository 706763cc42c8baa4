/*
 * Asks the server for a URL of a given type and hands a usable one back to the caller. fetchUrl
 * shows a progress dialog while requestUrl posts device info, user state, type and top_bar. On
 * success both the primary and backup URLs go to ApiHelper.resolveUrl, which delivers the result.
 * On failure the error is passed through as an AlResult<String>.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class UrlLoader {
    private static final String geturlUrl = "https://m.gameapi.example/openapiv2/oauth-geturl.html";

    static void fetchUrl(Activity activity, String type, Callback<String> callback) {
        // When the activity is not alive, nothing is requested and the callback is never called.
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(activity, R.string.m4399_ope_loading);
        dialog.show();

        requestUrl(type, new Callback<String>() {
            @Override
            public void onResult(AlResult<String> res) {
                // The dialog may already be closed, so it is dismissed only if still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                callback.onResult(res);
            }
        });
    }

    private static void requestUrl(String type, final Callback<String> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("type", type);
        params.put("top_bar", "1");

        HttpClient.create().url(geturlUrl).params(params).request(UrlResponse.class, new Callback<UrlResponse>() {
            @Override
            public void onResult(AlResult<UrlResponse> res) {
                if (res.success()) {
                    // Here the caller's callback is invoked by resolveUrl, not directly.
                    ApiHelper.resolveUrl(callback, res.data().url, res.data().urlBackup);
                } else {
                    // Wraps the failed result in the String-typed AlResult the caller expects.
                    callback.onResult(new AlResult<String>(res));
                }
            }
        });
    }

    private static class UrlResponse implements ResponseParser {
        String url;
        String urlBackup;

        @Override
        public boolean isSuccess(int status, JSONObject obj) {
            // Requires code 200 and a "result" entry in the body; the status argument is ignored.
            return new ResponseChecker().expect(200, "code")
                    .require("result").check(obj);
        }

        @Override
        public void parse(JSONObject obj) {
            url = obj.optString("url");
            urlBackup = obj.optString("url_backup");
        }
    }
}
