/*
 * Decides whether the current user is white-listed for virtual recharge. checkWhiteList answers
 * false at once when the config switch is off and true at once for a uid already confirmed;
 * otherwise it asks the server. Positive uids are cached in a static set, and the last successful
 * response is kept for isWhiteListed. Each path calls the callback exactly once, with the flag as
 * its data.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class WhiteListChecker {
    private static final String WHITE_LIST_URL = "https://api.example/openapiv2/pay-virtualRecharge.html";
    /**
     * Static, so confirmed uids are shared by every instance. Only positive answers are added, so
     * a uid that was refused is asked about again on each check.
     */
    protected static final Set<String> whiteListUids = new HashSet<>();
    /**
     * Holds the last successful response, and a failed request leaves it unchanged.
     */
    private WhiteListResponse response;

    void checkWhiteList(final Callback<Boolean> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        final UserModel user = provider.getUser();
        boolean enableWhiteList = RechargeManager.getInstance().getPayConfig().virtualRecharge;
        Logger.logDebug("%s, %s, %s", whiteListUids, enableWhiteList, user.uid);
        if (!enableWhiteList) {
            callback.onResult(new AlResult<>(AlResult.OK, false));
            return;
        }

        // A cache hit skips the request and leaves response untouched, so isWhiteListed still
        // reflects the last server answer.
        if (whiteListUids.contains(user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, true));
            return;
        }

        HttpClient
                .create()
                .url(WHITE_LIST_URL)
                .param("state", user.state)
                .param("device", provider.getDeviceInfoJson())
                .request(WhiteListResponse.class, new Callback<WhiteListResponse>() {

                    @Override
                    public void onResult(AlResult<WhiteListResponse> al) {
                        if (al.success()) {
                            response = al.data();

                            if (response.whiteFlag) {
                                whiteListUids.add(user.uid);
                            }
                            callback.onResult(new AlResult<>(al, response.whiteFlag));
                        } else {
                            callback.onResult(new AlResult<>(al, false));
                        }
                    }
                });
    }

    boolean isWhiteListed() {
        return response != null && response.whiteFlag;
    }

    private static class WhiteListResponse implements ResponseParser {
        boolean whiteFlag;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            ResponseChecker checker = new ResponseChecker();

            // The checker is told to expect 200 under "code" and a "result" key to be present.
            return checker.expect(200, "code")
                    .expectKeys(new String[]{"result"})
                    .check(json);
        }

        @Override
        public void parse(JSONObject data) {
            // Only is_white equal to 1 sets the flag. A missing key reads as 0, which means false.
            whiteFlag = data.optInt("is_white", 0) == 1;
        }
    }
}
