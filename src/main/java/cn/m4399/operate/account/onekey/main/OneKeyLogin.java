/*
 * Singleton entry point that runs one-key login on top of a carrier implementation chosen by
 * LoginImplSelector. init stores the init request, loads the cached client config and initializes
 * an implementation. requestAuthorization loads the current config and walks through the
 * configured third-party providers until one prepares successfully. startLogin checks its
 * arguments, loads the current config and, once an implementation is ready, records the login
 * listener and calls the implementation's login. notifyLoginFinished delivers a result, clears
 * that listener and resets the config loader, and onNegotiated forwards a chosen account to the
 * current implementation held in implSelector.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.CarrierResult;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.FileMd5;
import cn.m4399.operate.InitParams;
import cn.m4399.operate.InitRequest;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.QuickAuthItem;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

public class OneKeyLogin {
    /**
     * Fixed for the life of the singleton: FileMd5.md5 of the construction time in milliseconds,
     * upper-cased.
     */
    private final String sessionId;
    private final ClientConfigLoader configLoader;
    /**
     * Package-visible so the static nested callbacks can reach the selector, and its currentImpl,
     * through their owner reference.
     */
    final LoginImplSelector implSelector;
    private final QuickLoginLabels loginStatus;

    public static OneKeyLogin getInstance() {
        return SingletonHolder.instance;
    }

    // -------------------- LoginResultListener --------------------

    private InitRequest initParams;
    /**
     * Assigned only when a login reaches impl.login, and cleared by notifyLoginFinished. When the
     * implementation is gone, onNegotiated reports to this listener.
     */
    LoginCallback loginListener;

    public synchronized void clearLoginListener() {
        loginListener = null;
    }

    public QuickLoginLabels getLoginStatus() {
        return loginStatus;
    }

    /**
     * Without a current implementation, returns a new CarrierResult carrying CODE_NOT_INIT.
     */
    public CarrierResult getResult() {
        return implSelector.getCurrentImpl() != null
                ? implSelector.getCurrentImpl().getResult()
                : new CarrierResult(ResultCodes.CODE_NOT_INIT, "UN", "");
    }

    /**
     * Turns true once init has stored a request, even if the later config load or implementation
     * init fails; the app context must also be set.
     */
    public boolean isInitialized() {
        return initParams != null && Sdk.getAppContext() != null;
    }

    public CarrierLoginImpl getCurrentImpl() {
        return implSelector.getCurrentImpl();
    }

    public LoginCallback getLoginListener() {
        return loginListener;
    }

    public String getSessionId() {
        return sessionId;
    }

    private OneKeyLogin() {
        sessionId = FileMd5.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();
        configLoader = new ClientConfigLoader();
        implSelector = new LoginImplSelector();
        loginStatus = new QuickLoginLabels();
    }

    /**
     * Carries the startLogin arguments across the asynchronous config load, and then across
     * implementation init through LoginStartCallback.
     */
    static class ConfigLoadCallback implements Callback<ClientConfig> {
        final OneKeyLogin owner;

        final LoginCallback loginCallback;
        final Activity activity;
        final ExtraLoginBuilder extraLoginBuilder;
        final AuthDialogCallback authDialogCallback;

        ConfigLoadCallback(OneKeyLogin owner, LoginCallback loginCallback, Activity activity,
                           ExtraLoginBuilder extraLoginBuilder, AuthDialogCallback authDialogCallback) {
            this.owner = owner;
            this.loginCallback = loginCallback;
            this.activity = activity;
            this.extraLoginBuilder = extraLoginBuilder;
            this.authDialogCallback = authDialogCallback;
        }

        @Override
        public void onResult(AlResult<ClientConfig> result) {
            // A failed config load goes through notifyLoginFinished. The listener is cleared, and
            // unless the code is a start or cancel code, the config loader is reset.
            if (!result.success()) {
                notifyLoginFinished(loginCallback, result.code(), result.message());
                return;
            }

            owner.implSelector.initImpl(result.data(), new LoginStartCallback(this, result));
        }

        static class LoginStartCallback implements LoginImplSelector.LoginImplCallback {
            final ConfigLoadCallback parent;
            final AlResult<ClientConfig> result;

            LoginStartCallback(ConfigLoadCallback parent, AlResult<ClientConfig> result) {
                this.parent = parent;
                this.result = result;
            }

            @Override
            public void onLoginImplReady(long code, String message, CarrierLoginImpl impl) {
                // Only this path records the listener on the owner, so later negotiation and
                // finish callbacks can find it. The failure branch calls onLoginFinished directly,
                // which leaves both the listener and the config loader as they were.
                if (code == ResultCodes.CODE_OK && impl != null) {
                    parent.owner.loginListener = parent.loginCallback;
                    impl.login(parent.activity, result.data(), parent.extraLoginBuilder,
                            parent.loginCallback, parent.authDialogCallback);
                } else {
                    parent.loginCallback.onLoginFinished(code, message, null);
                }
            }
        }
    }

    /**
     * initParams is assigned first, so isInitialized is already true while the config loads
     * asynchronously. The callback gets either the config load failure or the code and message
     * from initImpl, never the implementation itself.
     */
    public void init(InitParams params, InitRequest initRequest, final ResultCallback callback) {
        initParams = initRequest;
        Logger.logErrorAlways("====== 1.0 Init SDK: %s, %s", OneKeyLogin.getVersion(),
                initRequest.getValue());

        configLoader.loadCached(new Callback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (!result.success()) {
                    callback.onResult(result.code(), result.message());
                    return;
                }
                implSelector.initImpl(result.data(), new LoginImplSelector.LoginImplCallback() {
                    @Override
                    public void onLoginImplReady(long code, String message,
                                                 CarrierLoginImpl impl) {
                        callback.onResult(code, message);
                    }
                });
            }
        });
    }

    /**
     * The initialization check runs before the null check on callback, so callback must be
     * non-null whenever the SDK is not initialized.
     */
    public void requestAuthorization(final ResultCallback callback) {
        if (!isInitialized()) {
            callback.onResult(ResultCodes.CODE_NOT_INIT,
                    ResourceUtils.getStringById(R.string.m4399_login_error_not_init));
            return;
        }

        if (callback == null) {
            Logger.logErrorFormatted("OnResultListener invalid, error code: %s",
                    ResultCodes.ERR_LISTENER_INVALID);
            return;
        }

        configLoader.loadCurrent(new Callback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (!result.success()) {
                    callback.onResult(result.code(), result.message());
                    return;
                }
                ClientConfig config = result.data();
                // Called on each freshly loaded config before login starts the provider chain. The
                // chain then advances this same config object with nextP3rd.
                config.recycle();
                login(config, callback);
            }
        });
    }

    /**
     * retryOrFinish re-enters this method with the same config after nextP3rd, so each pass runs
     * initImpl again on the advanced config.
     */
    final void login(final ClientConfig config, final ResultCallback resultCallback) {
        implSelector.initImpl(config, new P3rdCheckCallback(this, config, resultCallback));
    }

    // ------------------------------------- login -------------------------------------

    public void loginWithoutNegotiation(Activity activity, LoginCallback loginCallback,
                                        ExtraLoginBuilder extraLoginBuilder) {
        // NoOpNegotiation makes TokenExchanger report a partial account result as a failure
        // instead of offering the accounts for selection.
        startLogin(activity, loginCallback, new NoOpNegotiation(), extraLoginBuilder);
    }

    /**
     * Start login.
     *
     * @param activity           The activity.
     * @param loginCallback      The listener of your customer to receive login result.
     * @param authDialogCallback Listen account selection to start login with specified uid.
     */
    public void startLogin(Activity activity, LoginCallback loginCallback,
                           AuthDialogCallback authDialogCallback, ExtraLoginBuilder extraLoginBuilder) {
        // When a check fails, loginCallback has already been notified, except when loginCallback
        // itself is null.
        if (!checkLoginArgs(activity, loginCallback, authDialogCallback, extraLoginBuilder)) {
            return;
        }

        // Load client config to login.
        configLoader.loadCurrent(new ConfigLoadCallback(this, loginCallback,
                activity, extraLoginBuilder, authDialogCallback));
    }

    /**
     * Notifies the listener with the result and clears the current login listener.
     */
    public static void notifyLoginFinished(LoginCallback login, long code, String accounts) {
        // The accounts argument is passed on as the message. With a null listener nothing is
        // delivered or reset; the code is only logged.
        if (login != null) {
            login.onLoginFinished(code, accounts, null);
            OneKeyLogin loginManager = OneKeyLogin.getInstance();
            loginManager.clearLoginListener();

            // Reset the config loader except for the login start and cancel codes.
            if (code != ResultCodes.CODE_LOGIN_CANCEL && code != ResultCodes.CODE_LOGIN_START) {
                // Example: CODE_LOGIN_CANCEL (80201) clears the listener but keeps the loaded
                // config. A failure code such as CODE_FAILED (3) also resets the loader.
                loginManager.configLoader.reset();
            }
        } else {
            Logger.logDebug("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    /**
     * Drives requestAuthorization through the provider chain. Each ready implementation is asked
     * to prepare, and any failure, from either init or prepare, moves on to the next provider.
     */
    static class P3rdCheckCallback implements LoginImplSelector.LoginImplCallback {
        final OneKeyLogin owner;
        final ClientConfig config;
        final ResultCallback resultCallback;

        P3rdCheckCallback(OneKeyLogin owner, ClientConfig config, ResultCallback resultCallback) {
            this.owner = owner;
            this.config = config;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onLoginImplReady(long code, String message,
                                     CarrierLoginImpl impl) {
            Logger.logErrorIfVisible("====== 2.0 Login-%s canSupport? %s, %s",
                    impl == null ? "None" : impl.getCarrierName(), code, message);
            // A success code that arrives with a null implementation is treated as a failure and
            // retried like one.
            if (code == ResultCodes.CODE_OK && impl != null) { // check if the carrier supported.
                Logger.logDebug("////// %s cannot supply, has next p3rd? %s",
                        impl.getCarrierName(), config.hasNextP3rd());
                impl.prepare(new ForwardResultListener(this));
            } else {
                Logger.logDebug("////// cannot support service, has next p3rd? %s", config.hasNextP3rd());
                retryOrFinish(code, message);
            }
        }

        /**
         * Recursion ends when a prepare succeeds or hasNextP3rd returns false, and only the last
         * failure's code and message reach resultCallback. Example: with two providers that both
         * fail, the first failure triggers nextP3rd and another login, and the second failure is
         * the one reported.
         */
        final void retryOrFinish(long code, String message) {
            if (config.hasNextP3rd()) {
                Logger.logDebugValue("/=/=/=/======== WARING: retry more p3rd....");
                config.nextP3rd();
                owner.login(config, resultCallback);
            } else {
                resultCallback.onResult(code, message);
            }
        }

        /**
         * Success is forwarded unchanged; any other code goes back into the retry chain.
         */
        static class ForwardResultListener implements ResultCallback {
            final P3rdCheckCallback parent;

            ForwardResultListener(P3rdCheckCallback parent) {
                this.parent = parent;
            }

            @Override
            public void onResult(long code, String message) {
                if (code == ResultCodes.CODE_OK) {
                    parent.resultCallback.onResult(code, message);
                } else {
                    parent.retryOrFinish(code, message);
                }
            }
        }
    }

    /**
     * Continues the login with the account chosen in the negotiation.
     *
     * @param account The chosen account.
     */
    public void onNegotiated(QuickAuthItem account) {
        Logger.logErrorIfVisible("======= Account Negotiation: %s", account);
        // A failed or over-limit initImpl can clear the implementation in between. The stored
        // login listener then gets CODE_RETRY and is cleared.
        if (implSelector.getCurrentImpl() == null) { // recycled.
            notifyLoginFinished(loginListener, ResultCodes.CODE_RETRY,
                    ResourceUtils.getStringById(R.string.m4399_login_error_object_dead));
        } else {
            implSelector.getCurrentImpl().setUid(account.getSessionId());
        }
    }

    /**
     * Null before init() has been called (events built before then, such as crashes, carry none).
     */
    public String getAppKey() {
        return initParams == null ? null : initParams.getValue();
    }

    private boolean checkLoginArgs(Activity activity, LoginCallback loginCallback,
                                   AuthDialogCallback authDialogCallback,
                                   ExtraLoginBuilder extraLoginBuilder) {
        // Without a listener there is nowhere to report the error, so this case only logs.
        if (loginCallback == null) {
            Logger.logErrorFormatted("OnLoginFinishedListener invalid, error code: %s",
                    ResultCodes.ERR_LISTENER_INVALID);
            return false;
        }
        if (authDialogCallback == null) {
            notifyLoginFinished(loginCallback, ResultCodes.ERR_NEGOTIATION_INVALID,
                    ResourceUtils.getStringById(R.string.m4399_login_error_invalid_negotiation));
            return false;
        }
        // Checked before isInitialized because the not-init message below is read through
        // activity.getString.
        if (!AppChecker.isActivityAlive(activity)) {
            notifyLoginFinished(loginCallback, ResultCodes.ERR_ACTIVITY_INVALID,
                    "'activity invalid: null or is finishing");
            return false;
        }
        if (!isInitialized()) {
            notifyLoginFinished(loginCallback, ResultCodes.CODE_NOT_INIT,
                    activity.getString(R.string.m4399_login_error_not_init));
            return false;
        }
        // extraLoginBuilder must be non-null. A non-zero resource id from its privacy links is
        // treated as an error, and its string becomes the message.
        final int errorRes = extraLoginBuilder.getPrivacyLinks().getErrorRes();
        if (errorRes != 0) {
            notifyLoginFinished(loginCallback, ResultCodes.ERR_DEVICE_ARGS, activity.getString(errorRes));
            return false;
        }
        Logger.logDebugValue("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public static String getVersion() {
        return "2.5.0+70";
    }

    private static final class SingletonHolder {
        /**
         * The instance is created when the holder class is first initialized, which happens on the
         * first getInstance call.
         */
        @SuppressLint("StaticFieldLeak")
        private static final OneKeyLogin instance = new OneKeyLogin();
    }
}
