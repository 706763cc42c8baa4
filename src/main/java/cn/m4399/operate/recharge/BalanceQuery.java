/*
 * Fetches the current user's available balance over HTTP and caches it for five minutes.
 * fetchBalance returns the cached BalanceInfo while isFresh holds. Otherwise it clears the cache,
 * sends a request carrying the user's uid, token and the pay config's gameUnion, and keeps the
 * parsed BalanceInfo only when the request succeeds. getBalance reads the cached value without a
 * request, and reset forces the next fetch to go to the network.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

class BalanceQuery {
    static class BalanceInfo implements ResponseParser {
        // 5 min cache
        private static final long CACHE_DURATION_MS = 1000 * 60 * 5;
        /**
         * Sentinel meaning no known balance; isFresh never treats it as cached.
         */
        private static final double INVALID_BALANCE = -1d;
        private static final double ZERO_BALANCE = 0.0d;

        double available;
        long expireTime;

        public BalanceInfo() {
            available = INVALID_BALANCE;
        }

        public boolean isFresh() {
            return available != INVALID_BALANCE && System.currentTimeMillis() < expireTime;
        }

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // The parsed data is only kept when both HTTP 200 and the ResponseChecker test on stat
            // pass.
            return 200 == httpCode && new ResponseChecker().expect("success",
                    new String[]{"stat"}).check(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject data = json.optJSONObject("amount");
            if (data != null) {
                available = data.optDouble("u_avallable_amount", INVALID_BALANCE);
                expireTime = System.currentTimeMillis() + CACHE_DURATION_MS;
            } else {
                // A response without amount yields 0 but leaves expireTime at 0, so this value is
                // never served from cache and the next fetch asks again.
                available = ZERO_BALANCE;
            }
        }
    }

    private BalanceInfo info = new BalanceInfo();

    double getBalance() {
        return info.available;
    }

    void reset() {
        info = new BalanceInfo();
    }

    void fetchBalance(final Callback<Double> callback) {
        if (info.isFresh()) {
            callback.onResult(new AlResult<>(AlResult.OK, info.available));
            return;
        }

        // The cache is cleared before the request, so getBalance returns -1 while the request
        // runs. After a failure, both getBalance and the callback also see -1.
        info = new BalanceInfo();

        buildBalanceRequest().request(BalanceInfo.class, new Callback<BalanceInfo>() {
            @Override
            public void onResult(AlResult<BalanceInfo> result) {
                if (result.success()) {
                    info = result.data();
                }
                // The callback keeps the request's own outcome, and its value is whatever info
                // holds at this point.
                callback.onResult(new AlResult<>(result, info.available));
            }
        });
    }

    private HttpClient buildBalanceRequest() {
        UserModel user = SdkProvider.getInstance().getUser();
        return HttpClient.create().url(
                "https://billing.example/sdk_pay_notify.php").param("ac",
                "amount").param("uid", user.uid).param("token", user.accessToken).param("game_union",
                RechargeManager.getInstance().getPayConfig().gameUnion);
    }
}
