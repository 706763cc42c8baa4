/*
 * Value object for one wallet coupon, built from a JSON item by parse and judged usable by
 * isValid. The server sends times in seconds, and they are stored in milliseconds so they compare
 * directly with System.currentTimeMillis.
 */
package cn.m4399.operate.recharge.coupon;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A coupon in the player's wallet: quota yuan off a recharge of at least minRecharge yuan, until
 * expireAt (milliseconds; 0 never expires).
 */
public class Coupon {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public long expireAt;
    public String iconTitle;
    public int iconType;
    /**
     * The lock key the pay server gave the coupon, sent back to unlock it.
     */
    public String key;

    static Coupon parse(JSONObject json) {
        Coupon coupon = new Coupon();
        coupon.id = json.optString("id");
        coupon.name = json.optString("name");
        coupon.quota = json.optInt("quota");
        coupon.minRecharge = json.optInt("min_recharge");
        // Seconds become milliseconds, so 1000 becomes 1,000,000; a missing key gives 0, which
        // isValid reads as no expiry.
        coupon.expireAt = json.optLong("expire_at") * 1000L;
        coupon.iconTitle = json.optString("icon_title");
        coupon.iconType = json.optInt("icon_type");
        coupon.key = json.optString("key");
        return coupon;
    }

    public boolean isValid() {
        // A coupon worth 0 is never valid; minRecharge is not checked here.
        return quota > 0 && (expireAt == 0 || System.currentTimeMillis() < expireAt);
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{id='" + id + "', quota=" + quota + ", minRecharge=" + minRecharge
                + ", expireAt=" + expireAt + '}';
    }
}
