/*
 * Plugs the Unicom carrier one-key login into the shared CarrierLoginImpl flow. init checks three
 * config values, initializes the SDK and starts a pre-login; prepare and login reuse or refresh
 * that pre-login through PreLoginManager. When the pre-login is valid, login stores the API URL,
 * builds a LoginResultCallback and opens WoLoginActivity with the masked number and access code.
 * The activity reads loginOptions and callback back from this object. LoginResultTask later uses
 * accessToken, apiUrl and buildSignedParams for the token exchange. setUid also reads apiUrl and
 * accessToken, so it relies on a login having set them.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.CarrierResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.CarrierLoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.ResultCodes;
import cn.m4399.operate.account.onekey.main.ServerEnv;
import cn.m4399.operate.account.onekey.main.TokenExchanger;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class WoLogin implements CarrierLoginImpl {

    /**
     * Timeout passed to every SDK pre-login call: 10 * 1000 = 10000 ms.
     */
    static final int LOGIN_TIMEOUT_MS = (10 * 1000);
    final PreLoginManager preLogin = new PreLoginManager();
    final TokenExchanger tracker = new TokenExchanger("wo", "5.2.2", "unicom");
    /**
     * Set by startLoginActivity and read by WoLoginActivity; LoginResultTask clears it after each
     * login result.
     */
    Callback<String> callback;
    ExtraLoginBuilder loginOptions;
    String apiUrl;
    /**
     * Access code from the login screen, stored by LoginResultTask and placed into every signed
     * parameter set.
     */
    String accessToken;
    private boolean initialized;

    static UniAccountHelper getSdkHelper() {
        return UniAccountHelper.getInstance();
    }

    ExtraLoginBuilder getLoginOptions() {
        return loginOptions;
    }

    @Override
    public boolean isAvailable() {
        return initialized;
    }

    Callback<String> getCallback() {
        return callback;
    }

    @Override
    public void init(final ClientConfig config, ResultCallback callback) {
        // Key, secret and API URL must all be non-empty. Otherwise init reports code 180 and
        // leaves the SDK uninitialized, so isAvailable stays false.
        if (TextUtils.isEmpty(config.woKey())
                || TextUtils.isEmpty(config.woSecret())
                || TextUtils.isEmpty(config.woApi())) {
            callback.onResult(180L,
                    ResourceUtils.getStringById(R.string.m4399_login_error_config_miss));
            return;
        }

        initSdk(config);
        preLogin.preLogin(config.woKey(), callback);
        tracker.setExtraInfo(config.woKey());
    }

    private void initSdk(ClientConfig config) {
        getSdkHelper().init(Sdk.getAppContext(), config.woKey(), config.woSecret());
        // Set without checking any SDK response; this flag alone drives isAvailable.
        initialized = true;

        Logger.logErrorIfVisible("====== 1.2 Init 3rd service: %s, %s ", getCarrierName(),
                isAvailable());
    }

    @Override
    public void prepare(final ResultCallback callback) {
        if (!isAvailable()) {
            callback.onResult(ResultCodes.CODE_NOT_INIT,
                    ResourceUtils.getStringById(R.string.m4399_login_error_not_init));
            return;
        }

        preLogin.fetchPreLoginResult(new Callback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public CarrierResult getResult() {
        return preLogin.toPreLoginInfo();
    }

    @Override
    public void login(final Activity context, final ClientConfig config,
            final ExtraLoginBuilder loginOptions, final LoginCallback loginCallback,
            final AuthDialogCallback callback) {
        // login can run without a prior init; the SDK is then initialized here from the passed
        // config.
        if (!initialized) {
            initSdk(config);
            Logger.logErrorIfVisible("====== 3.1 Login-Wo: 3rd service OK: %s", initialized);
        }

        preLogin.fetchPreLoginResult(new Callback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                if (result.success()) {
                    // apiUrl is set only once pre-login succeeds, just before the screen opens, so
                    // a failed attempt leaves the previous value.
                    apiUrl = config.woApi();
                    startLoginActivity(context, loginOptions, callback);
                    return;
                }

                OneKeyLogin.notifyLoginFinished(loginCallback, result.code(), result.message());
            }
        });
    }

    private void startLoginActivity(final Activity context, ExtraLoginBuilder loginOptions,
            final AuthDialogCallback callback) {
        // Null options fall back to defaults, because the activity and LoginResultTask read the
        // layout, animations and extra params from them.
        this.loginOptions = loginOptions != null ? loginOptions : new ExtraLoginBuilder();

        // The result task gets the global listener from OneKeyLogin; the loginCallback passed to
        // login only receives pre-login failures.
        LoginCallback loginListener = OneKeyLogin.getInstance().getLoginListener();
        this.callback = new LoginResultCallback(this, context, loginListener, callback);

        Logger.printLong("====== 3.2 Login-Wo start activity...");
        MNC.showP3rdAndMNC(context, R.string.m4399_login_3rd_wo);

        // 开启登录界面
        Intent intent = new Intent(context, WoLoginActivity.class);
        // Either extra may be an empty string when no pre-login status exists; the activity
        // substitutes a placeholder for an empty number.
        intent.putExtra(WoLoginActivity.KEY_PHONE_NO, preLogin.getMobile());
        intent.putExtra(WoLoginActivity.KEY_ACCESS_CODE, preLogin.getAccessCode());
        context.startActivity(intent);
        context.overridePendingTransition(this.loginOptions.getStartEnterAnim(),
                this.loginOptions.getStartExitAnim());
    }

    @Override
    public void setUid(String uid) {
        // Signs with the given uid as username and no extra params.
        Map<String, String> params = new HashMap<>();
        tracker.exchangeMultiToken(apiUrl, buildSignedParams(uid, params),
                OneKeyLogin.getInstance().getLoginListener());
    }

    /**
     * Adds accessToken, clientId, packageName, service and username, plus a sign computed over
     * those five values in that order. params is modified in place and then returned.
     */
    Map<String, String> buildSignedParams(String username, Map<String, String> params) {
        params.put("accessToken", accessToken);

        String clientId = OneKeyLogin.getInstance().getAppKey();
        params.put("clientId", clientId);

        String packageName = ServerEnv.currentPackage();
        params.put("packageName", packageName);

        String service = MNC.mnType();
        params.put("service", service);

        params.put("username", username);
        params.put("sign", ServerEnv.encodeParams(accessToken, clientId, packageName,
                service, username));
        return params;
    }

    @Override
    public String getCarrierName() {
        return "WoUnicom";
    }
}
