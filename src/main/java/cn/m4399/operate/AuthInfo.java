/*
 * parse overwrites every field from the popup object; only dimAmount keeps its old value when its
 * key is missing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The "please wait" popup (pop type 5): a progress dialog held for some seconds, after which
 * the popup under nextPopup shows.
 */
public class AuthInfo {
    public String messageRes = "";
    public float dimAmount = 0.6f;
    public long durationSeconds;
    public String nextPopup = "";

    public void parse(JSONObject o) {
        messageRes = o.optString("message");
        // A fresh instance therefore dims at 0.6 unless the server sends dim_amount.
        dimAmount = (float) o.optDouble("dim_amount", dimAmount);
        // A missing duration reads as 0 seconds.
        durationSeconds = o.optLong("duration");
        nextPopup = o.optString("next_popup");
    }

    @Override
    public String toString() {
        return "AuthInfo{duration=" + durationSeconds + ", nextPopup='" + nextPopup + "'}";
    }
}
