package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.cmic.gen.sdk.view.a;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.ads.AdStubs;
import stubs.carrier.CarrierStubs;

/**
 * Stand-in for the China Mobile sign-in SDK (a sign-in service, not rebuilt here). getPhoneInfo is
 * the pre-login: it answers from the app id and key it is given and the SIM's number
 * (stubs.carrier.CarrierStubs). loginAuth opens the auth page (view.GenLoginAuthActivity) built from
 * the theme; a login there answers with a token naming the number. resultCode 103000 is success,
 * 200020 the user leaving the page.
 */
public class GenAuthnHelper {
    public static final int OK = 103000;
    public static final int CANCELLED = 200020;
    public static final int NOT_INIT = 102203;
    public static final int NO_NUMBER = 200010;
    private static GenAuthnHelper instance;
    private final Context context;
    public a theme = new a();
    private GenTokenListener authListener;
    private String appId;
    private String appKey;
    public Activity authPage;

    private GenAuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context);
        }
        return instance;
    }

    public void setAuthThemeConfig(a theme) {
        this.theme = theme;
    }

    /**
     * The reply is built locally from the SIM's number here; the carrier's SDK asks its server
     * over mobile data.
     */
    public void getPhoneInfo(String appId, String appKey, final GenTokenListener listener) {
        final JSONObject json = reply(appId, appKey, false);
        CarrierStubs.preLogins++;
        AdStubs.later(() -> listener.onGetTokenComplete(json));
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        JSONObject json = reply(appId, appKey, true);
        if (json.optInt("resultCode") != OK) {
            AdStubs.later(() -> listener.onGetTokenComplete(json));
            return;
        }
        authListener = listener;
        this.appId = appId;
        this.appKey = appKey;
        Intent intent = new Intent(context, GenLoginAuthActivity.class);
        intent.putExtra("securityphone", json.optString("securityphone"));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthActivity() {
        if (authPage != null) {
            authPage.finish();
            authPage = null;
        }
    }

    /**
     * Called by the auth page: a login or the user leaving it.
     */
    public void answer(boolean login) {
        if (authListener == null) {
            return;
        }
        try {
            authListener.onGetTokenComplete(login ? reply(appId, appKey, true)
                    : new JSONObject().put("resultCode", CANCELLED).put("desc", "user cancelled"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject reply(String appId, String appKey, boolean token) {
        try {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                return new JSONObject().put("resultCode", NOT_INIT).put("desc", "appId or appKey empty");
            }
            String phone = CarrierStubs.phoneNumber(context);
            if (phone.isEmpty()) {
                return new JSONObject().put("resultCode", NO_NUMBER).put("desc", "no phone number");
            }
            JSONObject json = new JSONObject().put("resultCode", OK).put("desc", "success")
                    .put("operatorType", "CM").put("securityphone", CarrierStubs.mask(phone));
            return token ? json.put("token", CarrierStubs.token("cm", phone)) : json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
