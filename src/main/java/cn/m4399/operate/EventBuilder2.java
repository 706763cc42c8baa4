/*
 * Collects event fields in one JSONObject through chained put methods, then build adds SDK, app
 * and device sections and wraps everything with a timestamp. Each put prints and swallows
 * JSONException, so a bad field is skipped and the event is still built. Callers set a subject
 * with putSubject, add fields, and call build last.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AndroidEnv;
import cn.m4399.operate.support.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of an event.
 */

public class EventBuilder2 {
    /**
     * 账号体系事件主题，主题如下：
     */
    public static final String PRE_LOGIN = "pre_login"; // 预登录事件
    public static final String THIRD_LOGIN = "3rd_login"; // 第三方登录事件

    /**
     * 其他事件主题，主题如下：
     */
    public static final String CRASH = "crash"; // 崩溃事件

    /**
     * Holds the event body; build writes into this same object, so a second build overwrites the
     * sdk, app and device keys.
     */
    private final JSONObject json;

    public EventBuilder2() {
        json = new JSONObject();
    }

    public EventBuilder2 putString(String key, String value) {
        // Empty keys and null values are dropped silently, unlike putValue, which stores a null
        // value as an empty string.
        if (TextUtils.isEmpty(key) || value == null) {
            return this;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public EventBuilder2 putValue(String key, Object value) {
        try {
            if (value == null) {
                json.put(key, ""); // ignore the 'null'
            } else if (value instanceof JSONObject) {
                json.put(key, value);
            } else if (value instanceof String) {
                // A String is treated as JSON text: "{\"a\":1}" is stored as a nested object,
                // while "abc" fails to parse and the catch below stores it as a plain string.
                json.put(key, new JSONObject(String.valueOf(value)));
            } else {
                json.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // Fallback after a failed parse, storing the text form of the value under the same
                // key.
                json.put(key, String.valueOf(value));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return this;
    }

    public EventBuilder2 putSubject(String subjectName) {
        putString("subject", subjectName);
        return this;
    }

    public EventBuilder2 putThirdPartyInfo(String pluginName,
                                           String pluginVersion, String mnc, String appId) {
        try {
            // The raw mnc is kept as the hex of its default-charset bytes, next to the carrier
            // type derived from it.
            json.put("p3rdInfo", new JSONObject().put("name", pluginName)
                    .put("version", pluginVersion).put("appId", appId)
                    .put("carrier", MNC.mnType(mnc))
                    .put("mnc_prev", String.valueOf(HexUtils.encodeHex(mnc.getBytes()))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public EventBuilder2 putResult(AlResult<?> result) {
        try {
            // The data value goes through String.valueOf, so a null payload appears as the text
            // "null".
            json.put("result", new JSONObject()
                    .put("code", result.code())
                    .put("success", result.success())
                    .put("message", result.message())
                    .put("data", String.valueOf(result.data())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject build() {
        try {
            json.put("sdk", new JSONObject()
                    .put("versionName", "2.5.0")
                    .put("versionCode", 70))
                    .put("app", new JSONObject()
                            .put("clientId", OneKeyLogin.getInstance().getAppKey())
                            .put("pkgName", AppUtils.getPackageName())
                            .put("versionName", AppUtils.getVersionName())
                            .put("versionCode", AppUtils.getVersionCode()))
                    .put("device", new JSONObject()
                            .put("platform", "Android")
                            .put("model", AndroidEnv.model)
                            .put("version", AndroidEnv.osVersion)
                            .put("apiLevel", AndroidEnv.apiLevel)
                            .put("carrier", MNC.mnType())
                            .put("mnc_now", String.valueOf(HexUtils.encodeHex(MNC.value().getBytes()))));
            // The final shape is {"ts": current millis, "kv": body}; if any put throws
            // JSONException, an empty object is returned instead.
            return new JSONObject().put("ts", System.currentTimeMillis())
                    .put("kv", json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
