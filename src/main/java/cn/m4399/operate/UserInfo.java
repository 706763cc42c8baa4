/*
 * Turns a JSON reply string into a code, message, number, operator type and an absolute expiry
 * time in milliseconds. isValid then judges the result by its code and the clock.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Telecom pre-login reply: {result, msg, data{number, operatorType, expiredTime}}. Valid with code 0
 * until expiredTime (seconds) has passed.
 */
public class UserInfo {
    private static final int DEFAULT_EXPIRES_SECONDS = 180;

    /**
     * Kept when the string is not JSON at all, because parse fails before it sets code.
     */
    int code = 80104;
    String message;
    String number;
    String operatorType;
    private long expiredAt;

    static UserInfo parse(String json) {
        UserInfo info = new UserInfo();
        try {
            JSONObject obj = new JSONObject(json);
            // A reply without result gets -1, which isValid rejects.
            info.code = obj.optInt("result", -1);
            info.message = obj.optString("msg");
            JSONObject data = obj.optJSONObject("data");
            if (data != null) {
                info.number = data.optString("number");
                info.operatorType = data.optString("operatorType");
                // Relative seconds become an absolute deadline in ms. For example, with no
                // expiredTime the 180 s default gives expiredAt = now + 180000. Without data,
                // expiredAt stays 0 and the info is never valid.
                info.expiredAt = System.currentTimeMillis()
                        + data.optLong("expiredTime", DEFAULT_EXPIRES_SECONDS) * 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
            info.message = e.getMessage();
        }
        return info;
    }

    boolean isValid() {
        return code == 0 && System.currentTimeMillis() < expiredAt;
    }
}
