package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.ads.AdStubs;
import stubs.carrier.CarrierStubs;

/**
 * Stand-in for the China Unicom account sign-in SDK (a sign-in service, not rebuilt here). login is
 * the pre-login: it answers from the app id it was given and the SIM's number
 * (stubs.carrier.CarrierStubs) with the masked number and an access code naming the number, valid for
 * CarrierStubs.expiresSeconds. resultCode 0 is success.
 */
public class UniAccountHelper {
    public static final int NOT_INIT = 1;
    public static final int NO_NUMBER = 2;
    private static final UniAccountHelper instance = new UniAccountHelper();
    private Context context;
    private String appId;
    private int calls;

    public static UniAccountHelper getInstance() {
        return instance;
    }

    public boolean init(Context context, String appId, String appSecret) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        return !TextUtils.isEmpty(appId);
    }

    /**
     * timeoutMs is ignored in this stub, where the real SDK gives up after that many milliseconds.
     * The reply is built at once, and only its delivery is posted to the main thread.
     */
    public void login(int timeoutMs, final ResultListener listener) {
        final String json = reply();
        CarrierStubs.preLogins++;
        AdStubs.later(() -> listener.onResult(json));
    }

    private String reply() {
        try {
            JSONObject json = new JSONObject().put("traceId", "wo-" + (++calls)).put("operatorType", "CU");
            if (context == null || TextUtils.isEmpty(appId)) {
                return json.put("resultCode", NOT_INIT).put("resultMsg", "sdk not initialized").toString();
            }
            String phone = CarrierStubs.phoneNumber(context);
            if (phone.isEmpty()) {
                return json.put("resultCode", NO_NUMBER).put("resultMsg", "no phone number").toString();
            }
            return json.put("resultCode", 0).put("resultMsg", "success")
                    .put("resultData", new JSONObject()
                            .put("accessCode", CarrierStubs.token("wo", phone))
                            .put("mobile", CarrierStubs.mask(phone))
                            .put("expires", CarrierStubs.expiresSeconds)
                            .put("msgId", "msg-" + calls)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
