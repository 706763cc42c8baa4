/*
 * Drives SDK initialization as a chain of callbacks. init guards against re-entry; startInit then
 * configures the UI options, debug mode, hidden-API handling and the native library before calling
 * the provider's init. On success, that init leads to an optional forced-upgrade check, an
 * optional maintenance agreement dialog, a paid check, login verification and startup tasks. One
 * static state field moves from idle to initializing to initialized. notifyInitFinished sets the
 * final state and calls the global init listener at most once. Failures along the way report false
 * with an empty User.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.flavor.pad.GameCenterRouter;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AndroidEnv;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.upgrade.UpgradeActions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserEventReporter {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;
    /**
     * API 27 is Android 8.1; unlockHiddenApi returns at or below this level.
     */
    private static final int ANDROID_O_MR1_API = 27;

    static {
        // Runs once when the class is first loaded, so the logger exists before init or any other
        // static method logs.
        Sdk.initLogger(SdkProvider.SDK_NAME, "release");
    }

    /**
     * Nothing here sets the state back to idle. Failed inits also go through notifyInitFinished,
     * which marks the state initialized, so every later init call is refused.
     */
    protected static int state = STATE_IDLE;

    /**
     * Call this when init finished.
     *
     * @param state    result {@code true} or {@code false}.
     * @param user     The user in {@link cn.m4399.operate.User}.
     */
    public static void notifyInitFinished(boolean state, User user) {
        // Avoiding call all the listeners twice or more.
        if (isInitialized()) return;

        // The field is qualified with the class name because the boolean parameter shadows it. It
        // is set before the listener runs, so a re-entrant call from the listener returns early.
        UserEventReporter.state = STATE_INITIALIZED;
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(state, user);
    }

    /**
     * Tell whether the initialization of SDK has finished.
     *
     * @return {@code true} if finished.
     */
    public static boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    /**
     * Init with specified params.
     * 使用参数进行初始化。
     *
     * @param activity 当前正在展示的 {@link Activity}。
     * @param config   初始化时需要的参数，详见 {@link OperateConfig}。
     */
    public static void init(Activity activity, OperateConfig config) {
        // A call made while the async chain is running, or after it has finished, is only logged.
        // The state must become initializing before startInit so such calls are caught.
        if (state == STATE_INITIALIZING) {
            Logger.logDebugValue(SdkProvider.SDK_NAME + " is initializing, refuse this time!!!");
            return;
        }
        if (state == STATE_INITIALIZED) {
            Logger.logDebugValue(SdkProvider.SDK_NAME + " had initialized successfully already!!!");
            return;
        }
        state = STATE_INITIALIZING;
        startInit(activity, config);
    }

    private static void startInit(final Activity activity, OperateConfig config) {
        // setupUi runs first so the Sdk options and the account provider are in place before the
        // provider's init starts.
        setupUi(activity, config);

        // Config debug mode.
        new SdkDebugConfigurator().configure(activity, config.isDebugEnabled());

        // Require to unlock the hidden api limited problem.
        unlockHiddenApi();

        // Load the native library.
        if (loadNativeLibrary()) {
            // The provider's init is asynchronous; on success the flow continues in checkUpgrade.
            // If the native library fails to load, init is reported as failed at once and the
            // provider is never started.
            final SdkProvider sdk = SdkProvider.getInstance();
            sdk.init(activity, new Callback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    // On a failed provider init, a toast is shown, init is reported as failed, and
                    // the app exits through the provider's activity. The upgrade check is skipped.
                    if (!result.success()) {
                        ActivityUtils.showToastResource(R.string.m4399_ope_init_config_error);
                        // Report init failed.
                        notifyInitFinished(false, new User());
                        AppUtils.exitApp(sdk.getActivity());
                        return;
                    }
                    // The runtime config loaded by the provider's init decides whether the upgrade
                    // fetch runs.
                    checkUpgrade(activity, SdkProvider.getInstance().getRuntimeConfig());
                }
            });
        } else {
            // Report init failed.
            notifyInitFinished(false, new User());
        }
    }

    private static void checkUpgrade(Activity activity, ConfigModel c) {
        // Only the forced flag triggers a remote upgrade fetch. Both branches normally reach
        // showAgreement, the fetch branch through UpgradeCheckCallback or its dismiss listener.
        if (c.update.forced) {
            UpgradeActions.fetchUpgradeInfo(new UpgradeCheckCallback(activity, c));
        } else {
            showAgreement(activity, c);
        }
    }

    private static void setupUi(Activity activity, OperateConfig config) {
        // The options are built on the application context rather than the activity.
        Sdk.Options options = new Sdk.Options(activity.getApplicationContext());
        options.setAppId(config.getGameKey())
                .setSdkName(SdkProvider.SDK_NAME)
                .setSdkTag(ResourceUtils.getStringById(R.string.m4399_ope_init_prompt_sdk_name))
                .setSdkVersion(SdkProvider.getVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .setUserAgent(buildSdkTag(activity))
                .setThemeResId(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setStartEnterAnim(R.anim.m4399_ope_support_slide_in_right)
                .setStartExitAnim(R.anim.m4399_ope_support_slide_out_left)
                .setFinishEnterAnim(R.anim.m4399_ope_support_slide_in_left)
                .setFinishExitAnim(R.anim.m4399_ope_support_slide_out_right)
                .setWindowAnimations(R.style.m4399_Anim_Slide)
                .setCompatNotch(config.compatNotch())
                .setUploadCrash(true);
        Sdk.init(options);
        // Provide the current user's name, state and uid.
        Sdk.setAccountProvider(new Sdk.AccountProvider() {
            @Override
            public String getNickname() {
                return SdkProvider.getInstance().getUser().name;
            }

            @Override
            public String getToken() {
                // The token reported to Sdk is the user's state field.
                return SdkProvider.getInstance().getUser().state;
            }

            @Override
            public String getUserId() {
                return SdkProvider.getInstance().getUser().uid;
            }
        });
    }

    static void showAgreement(final Activity a, ConfigModel c) {
        ConfigModel.MaintainConfig maintain = c.maintain;
        // The dialog appears only when both flags are set. Either way startGame runs, immediately
        // or when the dialog is dismissed.
        if (maintain.enabled && maintain.state) {
            ConfigModel.MaintainConfig d = c.maintain;
            AgreementDialog dialog = new AgreementDialog(a, d.url, d.title, d.cancelable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startGame(a);
                }
            });
            dialog.show();
        } else {
            startGame(a);
        }
    }

    private static void startGame(final Activity a) {
        // The paid check's result is ignored, so login verification and startup tasks run whatever
        // it returns.
        GameCenterRouter.checkPaid(a, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                verifyLogin(a);
                final SdkProvider sdk = SdkProvider.getInstance();
                new StartupTasks().run();
                new PostInitTasks().run(a);
                // The recharge manager is reset only when basic pay is enabled in the runtime
                // config.
                if (sdk.getRuntimeConfig().pay.basic) RechargeManager.getInstance().reset();
            }
        });
    }

    /**
     * Check the login state after checking upgrade.
     */
    private static void verifyLogin(final Activity activity) {
        final SdkProvider sdk = SdkProvider.getInstance();
        // Login starts only after the update check calls back, regardless of that check's result.
        OperateManager.getInstance().checkUpdate(activity, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                sdk.login(activity, new Callback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        // An invalid login reports init failure. If init was already reported,
                        // notifyInitFinished returns early and only the interception popup may show.
                        if (!result.data().isValid()) {
                            notifyInitFinished(false, new User());
                            AccountManager.showInterceptIfNeeded(activity);
                        }
                    }
                });
            }
        });
    }

    private static String buildSdkTag(Activity activity) {
        StringBuilder userAgent = new StringBuilder();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of 0, like any unmatched value, adds no environment suffix, leaving the
        // fixed prefix alone.
        int serverEnv = sharedPreferences.getInt("server_environment_key", 0);
        userAgent.append("4399android ").append("4399OperateSDK");
        // The two checks are separate, but each value matches at most one branch; for example, 3
        // appends only " Environment:fcm_test".
        if (serverEnv == 1) {
            userAgent.append(" Environment:Test");
        } else if (serverEnv == 2) {
            userAgent.append(" Environment:Lct");
        }
        if (serverEnv == 3) {
            userAgent.append(" Environment:fcm_test");
        } else if (serverEnv == 4) {
            userAgent.append(" Environment:fcm_beiyong");
        }
        return userAgent.toString();
    }

    @SuppressLint({"PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi"})
    private static void unlockHiddenApi() {
        // Any exception or error from the lookups or the field write is swallowed, so init
        // continues even if these members are missing.
        try {
            if (AndroidEnv.apiLevel <= ANDROID_O_MR1_API) {
                return;
            }
            // Android P 以上调用，限制非官方灰色api调用
            Class cPackageParserPackage = Class.forName("android.content.pm.PackageParser$Package");
            Constructor constructor = cPackageParserPackage.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            Class cActivityThread = Class.forName("android.app.ActivityThread");
            // 获取当前 ActivityThread 实例
            Method m = cActivityThread.getDeclaredMethod("currentActivityThread");
            m.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver.
            Object activityThread = m.invoke(null);
            // 标记警告已显示，避免弹出隐藏 API 警告对话框
            Field f = cActivityThread.getDeclaredField("mHiddenApiWarningShown");
            f.setAccessible(true);
            f.setBoolean(activityThread, true);
        } catch (Throwable e) {
            // 失败部分无关，无需处理
        }
    }

    private static boolean loadNativeLibrary() {
        try {
            // Any throwable from loading, such as UnsatisfiedLinkError, returns false, which makes
            // startInit report init failure instead of crashing.
            System.loadLibrary("m4399OperateSDKNative");
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
