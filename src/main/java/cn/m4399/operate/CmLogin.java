/*
 * Wraps the mobile carrier SDK, GenAuthnHelper, for one-key login. init checks the config, records
 * the app id and key, and runs a pre-login whose code and masked number are kept in result. login
 * repeats the pre-login and opens the carrier auth page. On a token, TokenExchanger trades it at
 * the config's API url, and setUid later sends a second exchange built from the same saved token
 * and url.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;

import cn.m4399.operate.account.onekey.cm.attr.CmUiBuilder;
import cn.m4399.operate.account.onekey.main.CarrierLoginImpl;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.ResultCodes;
import cn.m4399.operate.account.onekey.main.ServerEnv;
import cn.m4399.operate.account.onekey.main.TokenExchanger;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * China mobile carrier (it also serves telecom and unicom SIMs, by name).
 */
public class CmLogin implements CarrierLoginImpl {
    /**
     * The carrier SDK's success code. preLogin maps it to ResultCodes.CODE_OK, while the auth
     * page's callback compares against it directly.
     */
    private static final int CODE_SDK_OK = 103000;
    private final String name;
    private final TokenExchanger cmClient;
    private String appId;
    private String appKey;
    private String apiUrl;
    private String token;
    private boolean initialized;
    private CarrierResult result = new CarrierResult(ResultCodes.CODE_NOT_INIT, "", "");

    public CmLogin(String name) {
        this.name = name;
        cmClient = new TokenExchanger("cmcc", "1.0", name);
    }

    @Override
    public String getCarrierName() {
        return name;
    }

    @Override
    public boolean isAvailable() {
        return initialized;
    }

    @Override
    public void init(ClientConfig config, ResultCallback callback) {
        // All three of id, key and API url must be non-empty. Otherwise the callback gets code 180
        // with the config-missing text and nothing is initialised.
        if (TextUtils.isEmpty(config.cmId()) || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            callback.onResult(180, ResourceUtils.getStringById(R.string.m4399_login_error_config_miss));
            return;
        }
        initSdk(config);
        preLogin(callback);
        // Runs after initSdk, so appId is already set when it reaches the exchanger.
        cmClient.setExtraInfo(appId);
    }

    private void initSdk(ClientConfig config) {
        appId = config.cmId();
        appKey = config.cmKey();
        initialized = true;
        Logger.logErrorIfVisible("====== 1.2 Init 3rd service: %s ======", getCarrierName() + ", " + isAvailable());
    }

    private static GenAuthnHelper sdk() {
        return GenAuthnHelper.getInstance(Sdk.getAppContext());
    }

    /**
     * Reports the pre-login as code 0 on success, else the SDK's code.
     */
    private void preLogin(final ResultCallback callback) {
        sdk().getPhoneInfo(appId, appKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject json) {
                Logger.logDebug("****** 2.1.1 CM SDK preLogin: %s", json);
                int code = json.optInt("resultCode");
                // The success code 103000 becomes CODE_OK and any other SDK code passes through,
                // so callbacks compare against CODE_OK. result is replaced on every answer.
                code = code == CODE_SDK_OK ? ResultCodes.CODE_OK : code;
                result = new CarrierResult(code, json.optString("operatorType"), json.optString("securityphone"));
                callback.onResult(code, json.optString("desc"));
            }
        });
    }

    @Override
    public CarrierResult getResult() {
        return result;
    }

    @Override
    public void prepare(ResultCallback callback) {
        if (isAvailable()) {
            preLogin(callback);
        } else {
            callback.onResult(ResultCodes.CODE_NOT_INIT, ResourceUtils.getStringById(R.string.m4399_login_error_not_init));
        }
    }

    @Override
    public void login(final Activity activity, final ClientConfig config,
                      final ExtraLoginBuilder builder, final LoginCallback loginCallback,
                      final AuthDialogCallback dialogCallback) {
        // login also works without an earlier init, by initialising from the config it gets now.
        if (!initialized) {
            initSdk(config);
        }
        preLogin(new ResultCallback() {
            @Override
            public void onResult(long code, String message) {
                // apiUrl is stored only once a pre-login succeeds, just before the auth page
                // opens. A failed pre-login ends the login through the loginCallback given here.
                if (code == ResultCodes.CODE_OK) {
                    apiUrl = config.cmApi();
                    openAuthPage(activity, builder, dialogCallback);
                } else {
                    OneKeyLogin.notifyLoginFinished(loginCallback, code, message);
                }
            }
        });
    }

    private void openAuthPage(Activity activity, final ExtraLoginBuilder builder,
                              final AuthDialogCallback dialogCallback) {
        // The listener for the rest of the flow is fetched from OneKeyLogin here; the
        // loginCallback passed to login is not used after this point.
        final LoginCallback listener = OneKeyLogin.getInstance().getLoginListener();
        MNC.showP3rdAndMNC(activity, R.string.m4399_login_3rd_cm);
        CmUiBuilder ui = new CmUiBuilder();
        ui.configure(builder);
        sdk().setAuthThemeConfig(ui.attachExtendView(activity, builder).a());
        sdk().loginAuth(appId, appKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject json) {
                Logger.logDebug("****** 3.3 CM callback: %s", json);
                int code = json.optInt("resultCode");
                // The auth page is closed before the code is checked, so it closes on failure too.
                sdk().quitAuthActivity();
                if (code == CODE_SDK_OK) {
                    token = json.optString("token");
                    // The builder's extra params are copied into a new map, so the fixed keys
                    // added by buildParams never change the builder's own map. uid is "" for this
                    // first exchange.
                    cmClient.exchangeToken(apiUrl, buildParams("", new HashMap<>(builder.getExtraParams())),
                            listener, dialogCallback);
                } else {
                    OneKeyLogin.notifyLoginFinished(listener, code, json.optString("desc"));
                }
            }
        });
    }

    @Override
    public void setUid(String uid) {
        // Uses the apiUrl and token saved by the last successful auth page, so it expects a login
        // to have got that far.
        cmClient.exchangeMultiToken(apiUrl, buildParams(uid, new HashMap<String, String>()),
                OneKeyLogin.getInstance().getLoginListener());
    }

    private Map<String, String> buildParams(String uid, Map<String, String> params) {
        String clientId = OneKeyLogin.getInstance().getAppKey();
        String packageName = ServerEnv.currentPackage();
        String service = MNC.mnType();
        params.put("token", token);
        params.put("clientId", clientId);
        params.put("packageName", packageName);
        params.put("service", service);
        params.put("username", uid);
        // The fixed keys are written over any extra params, so an extra param with the same name
        // is overwritten. The sign covers token, clientId, packageName, service and uid, in that
        // order.
        params.put("sign", ServerEnv.encodeParams(token, clientId, packageName, service, uid));
        return params;
    }
}
