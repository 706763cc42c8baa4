/*
 * Parses the carrier SDK's pre-login JSON reply and decides whether it can still be used. isValid
 * needs resultCode 0 and a current time before expiredAt, which parse sets from the expires
 * seconds in resultData.
 */
package cn.m4399.operate.account.onekey.wo;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class PreLoginStatus {
    private static final int DEFAULT_EXPIRES_SECONDS = 180;

    /**
     * Kept when the reply is not valid JSON; being non-zero, it makes a fresh status invalid.
     */
    int resultCode = 80104;
    String resultMsg;

    String accessCode;
    String mobile;

    private String traceId;
    String operatorType;
    /**
     * Absolute deadline in epoch milliseconds. It stays 0 when resultData is missing, so such a
     * status never validates, even with resultCode 0.
     */
    private long expiredAt;

    private String msgId;

    static PreLoginStatus parse(String result) {
        PreLoginStatus status = new PreLoginStatus();

        try {
            final JSONObject resultObj = new JSONObject(result);
            // A reply without resultCode reads as 0 here.
            status.resultCode = resultObj.optInt("resultCode");
            status.resultMsg = resultObj.optString("resultMsg");
            //resultCode=0表示调用成功
            status.traceId = resultObj.optString("traceId");
            status.operatorType = resultObj.optString("operatorType");

            final JSONObject obj = resultObj.optJSONObject("resultData");
            if (obj != null) {
                status.accessCode = obj.optString("accessCode");
                status.mobile = obj.optString("mobile");
                //expires (long)：过期时间(s),默认
                status.expiredAt = System.currentTimeMillis() +
                        obj.optLong("expires", DEFAULT_EXPIRES_SECONDS) * 1000;
                status.msgId = obj.optString("msgId");
            }
        } catch (JSONException e) {
            // The exception message becomes resultMsg, so callers report the parse error text.
            e.printStackTrace();
            status.resultMsg = e.getMessage();
        }

        return status;
    }

    @NonNull
    @Override
    public String toString() {
        return "WoPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", mobile='" + mobile + '\'' +
                ", traceId='" + traceId + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", expiredAt=" + expiredAt +
                ", msgId='" + msgId + '\'' +
                '}';
    }

    boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }
}
