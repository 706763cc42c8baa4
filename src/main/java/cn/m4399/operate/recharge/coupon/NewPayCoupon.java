/*
 * Response model for the coupon a finished payment earned, filled through isSuccess and parse when
 * queryCoupon's request returns. fetchNewPay then claims that coupon using the id that parse
 * stored, so it only means something after a successful parse.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The coupon a payment earned, shown on the success page: type 1 still to be received, type 2
 * received with this payment.
 */
public class NewPayCoupon implements ResponseParser {
    static final String RECEIVE_URL = "https://m.gameapi.example/openapiv2/gbcoupon-payGiftGet.html";

    public int type;
    public String id;
    public String tips;
    /**
     * Stored as strings, unlike Coupon's int fields, and shown as the server sends them.
     */
    public String quota;
    public String minRecharge;
    public String expireTime;

    public NewPayCoupon() {
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // Needs code 200 and a result object; otherwise the request counts as failed.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        type = json.optInt("type");
        id = json.optString("id");
        tips = json.optString("tips");
        quota = json.optString("quota");
        minRecharge = json.optString("min_recharge");
        expireTime = json.optString("expire_time");
    }

    public void fetchNewPay(Callback<ConfigResponse> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(RECEIVE_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("id", id)
                .request(ConfigResponse.class, callback);
    }
}
