/*
 * Makes the OAuth requests and picks a working web login URL for the login flows. Each request
 * goes through HttpClient and reports back through a Callback; the OAuth endpoint is called with
 * or without a session state, and URL checks run one after another, main before backup. Failures
 * other than network errors are reported as analytics events before the caller hears of them.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

class OauthRequester {
    private static final String OAUTH_URL = "https://sdk-api.example/openapiv2/oauth.html";

    /**
     * Sends the given user's state rather than the current user's, together with the stored login
     * type as source (a fixed default when unset).
     */
    void requestOauthWithState(UserModel user, final Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", user.state);
        params.put("source", PrefsStore.get("key_login_type", "4399"));

        HttpClient.create().url(OAUTH_URL).params(params).request(OauthModel.class, callback);
    }

    /**
     * The backup is requested only after main fails. For example, if main fails and backup passes,
     * the caller gets OK with the backup URL; if both fail, it gets code 23 with the URL error
     * message.
     */
    void validateLoginUrls(final String main, final String backup, final Callback<String>
            callback) {
        validateUrl("login.web.validate_main", main, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    callback.onResult(new AlResult<>(AlResult.OK, main));
                } else {
                    validateUrl("login.web.validate_backup", backup, new Callback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                callback.onResult(new AlResult<>(AlResult.OK, backup));
                            } else {
                                // Both main and backup url failed.
                                callback.onResult(new AlResult<String>(23,
                                        false, R.string.m4399_ope_account_url_error));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 请求Oauth参数信息
     *
     * @param withState true：带状态（state）的获取流程；
     *                  false：不带状态（state）的获取流程。
     * @param callback  结果回调
     */
    void requestOauthInfo(boolean withState, final Callback<OauthModel> callback) {
        // Sends the device info, the account history as usernames and top_bar "1"; the state is
        // added only when withState is true.
        final HashMap<String, String> params = new HashMap<>();
        SdkProvider provider = SdkProvider.getInstance();
        params.put("device", provider.getDeviceInfoJson());
        params.put("usernames", AccountHistory.getHistoryAccounts());
        if (withState) {
            params.put("state", provider.getUser().state);
        }
        params.put("top_bar", "1");
        HttpClient.create().url(OAUTH_URL).params(params).request(OauthModel.class, new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                // Non-network failures are reported together with the request params; network
                // errors are not reported. The caller gets the result unchanged in every case.
                if (!result.success() && !result.isNetworkError()) {
                    new EventBuilder()
                            .key("login.web.request_url")
                            .code(result.code())
                            .message(result.message())
                            .params(params)
                            .report();
                }
                callback.onResult(result);
            }
        });
    }

    // Only validated on API levels above 19.
    void validateUrl(final String event, final String url, final Callback<Void> callback) {
        if (Build.VERSION.SDK_INT > 19) {
            // Any reply that parses as ConfigResponse counts as valid; a failure is reported under
            // the given event key with the URL, then returned as BAD.
            HttpClient.create().url(url)
                    .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                        @Override
                        public void onResult(AlResult<ConfigResponse> result) {
                            if (result.success()) {
                                callback.onResult(AlResult.OK);
                            } else {
                                new EventBuilder()
                                        .key(event)
                                        .url(url)
                                        .code(result.code())
                                        .message(result.message())
                                        .report();
                                callback.onResult(AlResult.BAD);
                            }
                        }
                    });
        } else {
            // On these API levels every URL passes without a request, so validateLoginUrls always
            // returns the main URL.
            callback.onResult(AlResult.OK);
        }
    }
}
