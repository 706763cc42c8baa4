package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import stubs.ads.AdStubs;
import stubs.carrier.CarrierStubs;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here). The
 * pre-login answers from the app id it was given and the SIM's number (stubs.carrier.CarrierStubs);
 * the auth page (ui.AuthActivity) shows the host layout and answers a login with an access code
 * naming the number. Replies are {result, msg, data}; result 0 is success, 80200 back, 80201 other
 * way.
 */
public class CtAuth {
    public static final int NOT_INIT = -8001;
    public static final int NO_NUMBER = -8100;
    private static final CtAuth instance = new CtAuth();

    private Context context;
    private String appId;
    public AuthPageConfig pageConfig;
    public AuthViewConfig viewConfig;
    private ResultListener authListener;
    public Activity authPage;

    public static CtAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String secret, boolean debug) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    /**
     * The reply is built at once from local state and posted through AdStubs.later, with no
     * request to any carrier service. The real SDK, by contrast, queries the carrier's network.
     */
    public void requestPreLogin(final ResultListener listener) {
        final String json = preLoginReply();
        CarrierStubs.preLogins++;
        AdStubs.later(() -> listener.onResult(json));
    }

    private String preLoginReply() {
        try {
            if (context == null || TextUtils.isEmpty(appId)) {
                return reply(NOT_INIT, "sdk not initialized", null);
            }
            String phone = CarrierStubs.phoneNumber(context);
            if (phone.isEmpty()) {
                return reply(NO_NUMBER, "no phone number", null);
            }
            return reply(0, "success", new JSONObject().put("number", CarrierStubs.mask(phone))
                    .put("operatorType", "CT").put("expiredTime", CarrierStubs.expiresSeconds));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void openAuthActivity(Activity activity, AuthPageConfig page, AuthViewConfig view,
                                 ResultListener listener) {
        this.pageConfig = page;
        this.viewConfig = view;
        this.authListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
        activity.overridePendingTransition(page.startEnterAnim, page.startExitAnim);
    }

    public void finishAuthActivity() {
        if (authPage != null) {
            authPage.finish();
            authPage.overridePendingTransition(pageConfig.finishEnterAnim, pageConfig.finishExitAnim);
            authPage = null;
        }
    }

    public String maskedNumber() {
        return CarrierStubs.mask(CarrierStubs.phoneNumber(context));
    }

    /**
     * Called by the auth page: a login (code 0) or the user leaving it.
     */
    public void answer(int code, String msg) {
        try {
            JSONObject data = null;
            if (code == 0) {
                String phone = CarrierStubs.phoneNumber(context);
                data = new JSONObject().put("accessCode", CarrierStubs.token("ct", phone))
                        .put("authCode", Base64.encodeToString(appId.getBytes(), Base64.NO_WRAP));
            }
            if (authListener != null) {
                authListener.onResult(reply(code, msg, data));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reply(int code, String msg, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject().put("result", code).put("msg", msg);
        if (data != null) {
            json.put("data", data);
        }
        return json.toString();
    }
}
