/*
 * Requests the coupon-obtain state for the current user and game, and hands the reply to the
 * callback as a CouponObtainResult. The request carries the user's state, the device info JSON and
 * the configured game key. The result type is passed to the HTTP client as a ResponseParser, which
 * judges the reply and reads its fields.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Asks whether the player has coupons to obtain for this game, for the cashier's obtain button.
 */
public class CouponApi {
    static final String OBTAIN_URL = "https://m.gameapi.example/openapiv2/gbcoupon-obtain.html";

    public static void obtain(Activity activity, Callback<CouponObtainResult> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(OBTAIN_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .request(CouponObtainResult.class, callback);
    }

    public static class CouponObtainResult implements ResponseParser {
        public CharSequence label;
        public boolean visible;
        public String couponId;

        public CouponObtainResult() {
        }

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // A reply counts only when its code is exactly 200 and it holds a result object; a
            // missing code reads as 0 and fails.
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json) {
            label = json.optString("label");
            // Only the integer 1 makes the button visible; a missing key or any other value hides
            // it.
            visible = json.optInt("visible") == 1;
            couponId = json.optString("coupon_id");
        }
    }
}
