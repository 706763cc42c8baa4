/*
 * Implements carrier one-key login through the CtAuth SDK. init checks three config values, starts
 * the SDK and prepares a LoginSession. prepare and login each run a pre-login through that
 * session; login then opens the SDK's auth page. A successful auth result is kept in authResult,
 * and its codes are exchanged for a token through TokenExchanger. setUid repeats that exchange
 * with a user id, reusing the apiUrl and authResult from the last successful auth page. An
 * activity lifecycle hook fills in buttons, labels and the privacy checkbox each time the SDK's
 * auth activity resumes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.CarrierLoginImpl;
import cn.m4399.operate.account.onekey.main.ClientConfig;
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
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * China telecom carrier.
 */
public class CtLogin implements CarrierLoginImpl {
    /**
     * Carrier name returned by getCarrierName and also handed to the TokenExchanger.
     */
    private final String name;
    private final LoginSession loginHelper;
    private final TokenExchanger ctClient;
    /**
     * Taken from config.ctKey() in init, or lazily in login; used for SDK init, the exchanger's
     * extra info and failure reports.
     */
    private String appKey;
    /**
     * Assigned only after a successful pre-login in login; both token exchanges post to this url.
     */
    private String apiUrl;
    /**
     * Set by initSdk and never cleared here, so isAvailable stays true once the SDK has been
     * started.
     */
    private boolean initialized;
    /**
     * Last successful auth page result; buildParams reads its accessCode and authCode, so it must
     * be set before the auth callback's exchange or setUid runs.
     */
    private AuthResult authResult;
    /**
     * At most one registered lifecycle hook at a time; customizeAuthPage swaps it on every auth
     * page opening.
     */
    private ActivityLifecycleAdapter authPageCallbacks;

    public CtLogin(String name) {
        this.name = name;
        loginHelper = new LoginSession();
        ctClient = new TokenExchanger("tianyi", "3.8.12", name);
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
        // Any one empty value stops with code 180 before appKey is stored or the SDK started, so
        // isAvailable remains false.
        if (TextUtils.isEmpty(config.ctKey()) || TextUtils.isEmpty(config.ctSecret())
                || TextUtils.isEmpty(config.ctApi())) {
            callback.onResult(180, ResourceUtils.getStringById(R.string.m4399_login_error_config_miss));
            return;
        }

        // appKey must be assigned before initSdk, which passes it to CtAuth.
        appKey = config.ctKey();
        initSdk(config);
        loginHelper.init(appKey, callback);

        ctClient.setExtraInfo(appKey);
    }

    /**
     * Starts CtAuth with the app context, key, secret and the debuggable option, then marks the
     * carrier available as soon as the call returns.
     */
    private void initSdk(ClientConfig config) {
        CtAuth.getInstance().init(Sdk.getAppContext(), appKey, config.ctSecret(),
                Sdk.getOptions().debuggable);
        initialized = true;
        Logger.logErrorIfVisible("====== 1.2 Init 3rd service: %s ======", getCarrierName() + ", " + isAvailable());
    }

    @Override
    public CarrierResult getResult() {
        // Returns whatever pre-login info the session currently holds, so it reflects the latest
        // prepare or login.
        return loginHelper.getPreLoginInfo();
    }

    @Override
    public void prepare(final ResultCallback callback) {
        // Only the code and message of the pre-login reach the caller; an uninitialized carrier
        // answers with CODE_NOT_INIT without touching the session.
        if (isAvailable()) {
            loginHelper.preLogin(new Callback<UserInfo>() {
                @Override
                public void onResult(AlResult<UserInfo> response) {
                    callback.onResult(response.code(), response.message());
                }
            });
        } else {
            callback.onResult(ResultCodes.CODE_NOT_INIT, ResourceUtils.getStringById(
                    R.string.m4399_login_error_not_init));
        }
    }

    @Override
    public void login(final Activity activity, final ClientConfig config,
                      final ExtraLoginBuilder builder, final LoginCallback loginCallback,
                      final AuthDialogCallback dialogCallback) {
        if (!initialized) {
            // Sets up the carrier SDK on first use when init() was never called. In that case
            // appKey is taken from the given config.
            appKey = config.ctKey();
            initSdk(config);
            Logger.logErrorIfVisible("====== 3.1 CtUnion: 3rd service OK: %s",
                    initialized);
        }

        // Pre-login runs on every login call; success continues to the auth page, while failure
        // ends the login with the pre-login's own code and message.
        loginHelper.preLogin(new Callback<UserInfo>() {
            @Override
            public void onResult(AlResult<UserInfo> response) {
                if (response.success()) {
                    // Storing the url here makes the auth callback and any later setUid use the
                    // config of the most recent login.
                    apiUrl = config.ctApi();
                    openAuthPage(activity, builder, dialogCallback);
                } else {
                    OneKeyLogin.notifyLoginFinished(loginCallback, response.code(), response.message());
                }
            }
        });
    }

    private void openAuthPage(final Activity activity, final ExtraLoginBuilder builder, final AuthDialogCallback dialogCallback) {
        // Results from the auth page go to the listener registered on OneKeyLogin, not to the
        // loginCallback passed to login.
        final LoginCallback listener = OneKeyLogin.getInstance().getLoginListener();

        final AuthConfigFactory factory = new AuthConfigFactory(activity.getLayoutInflater());

        Logger.printLong("====== 3.2 CtUnion use 3rd service...");

        //调取授权页面
        MNC.showP3rdAndMNC(activity, R.string.m4399_login_3rd_ct);
        // The lifecycle hook is registered before the SDK activity starts so that its first resume
        // is already caught.
        customizeAuthPage(activity, builder);
        AuthViewConfig viewConfig = factory.buildViewConfig(builder);
        CtAuth.getInstance().openAuthActivity(activity, factory.buildPageConfig(builder),
                viewConfig, new ResultListener() {
                    @Override
                    public void onResult(String params) {
                        AuthResult result = AuthResult.parse(params);
                        Logger.logErrorIfVisible("====== 3.3 CtUnion callback: %s", result.isSuccess());
                        Logger.logDebug("****** 3.3 CtUnion callback: %s", params);
                        if (result.isSuccess()) {
                            // The success path closes the page and stores the result for
                            // buildParams. It passes a copy of the builder's extra params, so the
                            // added login fields do not end up in the builder's own map.
                            CtAuth.getInstance().finishAuthActivity();
                            authResult = result;
                            ctClient.exchangeToken(apiUrl, buildParams("", new HashMap<>(builder.getExtraParams())),
                                    listener, dialogCallback);
                        } else {
                            int code = result.code();
                            // Codes 80200 and 80201 always close the page and are not reported.
                            // Other failures close the page only when isFinishOnFailure is set and no
                            // alternative login is offered.
                            boolean finishPage = code == 80200 || code == 80201;
                            if (finishPage || (builder.isFinishOnFailure() && !factory.hasOtherLoginWay)) {
                                CtAuth.getInstance().finishAuthActivity();
                            }

                            if (!finishPage) {
                                reportFailure(code, result);
                            }

                            // Every failure, reported or not, is passed to the listener with the
                            // SDK's code and message.
                            OneKeyLogin.notifyLoginFinished(listener, code, result.message());
                        }

                        // The session is released after both success and failure.
                        loginHelper.release();
                    }
                });
    }

    private void customizeAuthPage(final Activity activity, final ExtraLoginBuilder builder) {
        // Dropping the previous hook keeps repeated logins from stacking several callbacks on the
        // application.
        if (authPageCallbacks != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(authPageCallbacks);
        }
        authPageCallbacks = new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityResumed(@NonNull Activity live) {
                        // Only the SDK's auth activity is matched, by class name. Because this
                        // runs on each resume, buttons, labels and checkbox state are reapplied
                        // whenever the page returns to the foreground.
                        if (live.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                            ExtendViewBinder.bindButtons((ViewGroup) live.findViewById(R.id.ct_account_extend_view_container),
                                    builder.getExtraButtons());
                            OneKeyLogin.getInstance().getLoginStatus().bindLabels(live);

                            // apply the configured state of the privacy checkbox.
                            CheckBox privacyCheckbox = live.findViewById(R.id.ct_auth_privacy_checkbox);
                            // The checkbox lookup may find nothing, in which case only the buttons
                            // and labels are applied.
                            if (privacyCheckbox != null) {
                                privacyCheckbox.setChecked(builder.isPrivacyChecked());
                            }
                        }
                    }
                };
        activity.getApplication().registerActivityLifecycleCallbacks(authPageCallbacks);
    }

    private void reportFailure(int code, AuthResult result) {
        // The report carries the failure code, the parsed AuthResult, the carrier identifiers, the
        // current MNC value and appKey.
        EventReporter.report(new EventBuilder2()
                .putSubject("3rd_login")
                .putResult(new AlResult<>(code, false, "3rd login failure", result))
                .putThirdPartyInfo("tianyi", "3.8.12", MNC.value(), appKey)
                .build());
    }

    @Override
    public void setUid(String uid) {
        // Second exchange for a chosen uid with no extra params; it relies on apiUrl and
        // authResult left by the last successful auth page.
        ctClient.exchangeMultiToken(apiUrl, buildParams(uid, new HashMap<String, String>()),
                OneKeyLogin.getInstance().getLoginListener());
    }

    /**
     * Fills the given map in place and returns it. The first exchange passes "" as uid, so
     * username is empty there. The sign is computed over accessCode, authCode, clientId,
     * packageName, service and uid in that order, so changing any value or the order changes the
     * sign.
     */
    private Map<String, String> buildParams(String uid, Map<String, String> params) {
        params.put("accessCode", authResult.accessCode);
        params.put("authCode", authResult.authCode);

        String clientId = OneKeyLogin.getInstance().getAppKey();
        params.put("clientId", clientId);

        String packageName = ServerEnv.currentPackage();
        params.put("packageName", packageName);

        String service = MNC.mnType();
        params.put("service", service);

        params.put("username", uid);

        params.put("sign", ServerEnv.encodeParams(new String[]{authResult.accessCode, authResult.authCode,
                clientId, packageName, service, uid}));

        return params;
    }
}
