/*
 * Keeps the coupon list of the current payment and calls the coupon endpoints. loadNewPayCoupon
 * and loadCoupons fill the list for an amount, and find, filter, hasCoupons and getCouponList read
 * it. The list is the same object the cashier dialog shows, so a reload changes what the dialog
 * lists. queryCoupon and unlockCoupon are separate requests, each sent with the current user's
 * state and device info.
 */
package cn.m4399.operate.recharge.coupon;

import android.text.TextUtils;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's coupons for the running recharge, loaded for the order's amount, and the coupon a
 * finished payment earned.
 */
public class CouponProvider {
    static final String LIST_URL = "https://m.gameapi.example/openapiv2/gbcoupon-payList.html";
    static final String GIFT_URL = "https://m.gameapi.example/openapiv2/gbcoupon-payGift.html";
    static final String UNLOCK_URL = "https://m.gameapi.example/openapiv2/gbcoupon-unlock.html";

    /**
     * Owned here and handed out as is by getCouponList; only the load callbacks and clear change
     * its contents.
     */
    private final List<Coupon> coupons = new ArrayList<>();

    public Coupon find(String id) {
        // An empty or null id matches nothing; otherwise the first coupon with an equal id wins.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (Coupon coupon : coupons) {
            if (id.equals(coupon.id)) {
                return coupon;
            }
        }
        return null;
    }

    public List<Coupon> filter(Predicate<Coupon> predicate) {
        // Returns a new list, so callers can change it without touching the stored coupons.
        List<Coupon> result = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (predicate.test(coupon)) {
                result.add(coupon);
            }
        }
        return result;
    }

    public boolean hasCoupons() {
        return !coupons.isEmpty();
    }

    public void clear() {
        coupons.clear();
    }

    public List<Coupon> getCouponList() {
        // Returns the stored list itself, not a copy.
        return coupons;
    }

    /**
     * A new payment starts from the coupons the server has for its amount; the old list is dropped
     * first, so a failed load leaves none.
     */
    public void loadNewPayCoupon(int money, Callback<Void> callback) {
        coupons.clear();
        loadCoupons(money, callback);
    }

    public void loadCoupons(int money, final Callback<Void> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(LIST_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("money", String.valueOf(money))
                .request(CouponList.class, new Callback<CouponList>() {
                    @Override
                    public void onResult(AlResult<CouponList> result) {
                        if (result.success()) {
                            // The list is replaced only on success; a failed reload keeps the
                            // previous coupons.
                            coupons.clear();
                            coupons.addAll(result.data().coupons);
                        }
                        // The callback runs on success and on failure alike, with the status
                        // carried over and no data.
                        callback.onResult(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * The coupon earned by the payment of this mark, if any.
     */
    public void queryCoupon(String mark, Callback<NewPayCoupon> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(GIFT_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("mark", mark)
                .request(NewPayCoupon.class, callback);
    }

    /**
     * Gives the coupon of an unpaid order back to the wallet.
     */
    public void unlockCoupon(String id, int quota, String key) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(UNLOCK_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("coupon_id", id)
                .param("quota", String.valueOf(quota))
                .param("key", key)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                    }
                });
    }

    public static class CouponList implements ResponseParser {
        final List<Coupon> coupons = new ArrayList<>();

        public CouponList() {
        }

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // Only code 200 counts; unlike NewPayCoupon, no result object is required.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("coupons");
            // A missing array leaves the list empty, and entries that are not JSON objects are
            // skipped.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    coupons.add(Coupon.parse(item));
                }
            }
        }
    }
}
