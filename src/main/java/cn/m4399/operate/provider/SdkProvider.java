/*
 * Holds the SDK's process-wide state in one eagerly created instance and passes user calls on to
 * UserStore. init must run first: it records the game activity and loads the runtime config. Only
 * a successful load replaces the default ConfigModel and creates the anti-addiction guard; until
 * then getRuntimeConfig gives an empty default model and getAntiAddictionGuard gives null. The
 * device ids live in PrefsStore, so they outlast the process.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.anti.AntiAddictionManager;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Observer;
import java.util.UUID;

/**
 * The SDK's process-wide state: the runtime config, the current user (kept by UserStore), the
 * device info sent with requests, the game activity and the hooks shared between screens.
 */
public class SdkProvider {
    public static final String SDK_NAME = "OperateSDK";
    /**
     * The runtime config: conf.html answers per "func", as for the pay config.
     */
    private static final String CONFIG_URL = "https://service.example/openapiv2/conf.html";
    /**
     * PrefsStore keys of the generated device id and of the game box's udid.
     */
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_UDID = "key_udid";
    private static final SdkProvider INSTANCE = new SdkProvider();

    public Callback<Void> gameExitCallback;
    /**
     * Closes the SDK screen that is waiting on the game; also reached as get/setInitCallback.
     */
    public Callback<Void> gameInitCallback;
    public final Switch switches = new Switch();

    private final UserStore store = new UserStore();
    private final AccountSession accountSession = new AccountSession();
    private final SdkState sdkState = new SdkState();
    /**
     * Starts as an empty model so readers get defaults before init succeeds; each successful load
     * replaces it rather than updating it.
     */
    private ConfigModel config = new ConfigModel();
    private AntiAddictionManager guard;
    private Activity activity;

    private SdkProvider() {
        // The store begins with an empty UserModel, so getUser has a model before anyone logs in.
        store.user = new UserModel();
    }

    /**
     * Created when the class loads, so every caller shares this one instance.
     */
    public static SdkProvider getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return Sdk.getVersionName();
    }

    /**
     * Loads the runtime config; once it is loaded the anti-addiction guard starts. The callback
     * gets OK, or the failed load's result.
     */
    public void init(Activity activity, final Callback<Void> callback) {
        // Stored before the request, so isContextReady and getActivity see this activity even if
        // the load fails.
        this.activity = activity;
        HttpClient.create().url(CONFIG_URL)
                .param("device", getDeviceInfoJson())
                .param("func", "init")
                .request(ConfigModel.class, new Callback<ConfigModel>() {
                    @Override
                    public void onResult(AlResult<ConfigModel> result) {
                        // On failure the old config and guard stay, and the callback gets the
                        // failed result converted to a Void result.
                        if (!result.success()) {
                            callback.onResult(new AlResult<Void>(result));
                            return;
                        }
                        config = result.data();
                        // Each successful init builds and starts a new guard; an earlier one is no
                        // longer returned by getAntiAddictionGuard.
                        guard = new AntiAddictionManager();
                        guard.init();
                        callback.onResult(AlResult.OK);
                    }
                });
    }

    public boolean isContextReady() {
        // False before init and once the stored activity is finishing.
        return activity != null && !activity.isFinishing();
    }

    public Activity getActivity() {
        return activity;
    }

    public ConfigModel getRuntimeConfig() {
        return config;
    }

    public AntiAddictionManager getAntiAddictionGuard() {
        return guard;
    }

    // User, handed on to UserStore.

    public UserModel getUser() {
        // Returns the store's current model itself, so every caller reads the same object.
        return store.user;
    }

    public void setUser(UserModel user) {
        store.updateUser(user);
    }

    public boolean isLoggedIn() {
        // Decided by the stored model's isValid.
        return store.user.isValid();
    }

    public void login(Activity activity, Callback<UserModel> callback) {
        store.login(activity, callback);
    }

    public void requestUser(Callback<UserModel> callback) {
        store.refreshUser(callback);
    }

    public void oauthLogin(String refreshToken, String uid, Callback<OauthModel> callback) {
        store.refreshToken(refreshToken, uid, callback);
    }

    public void logout() {
        store.logout();
    }

    /**
     * Observers get the new UserModel on every user change.
     */
    public void addObserver(Observer observer) {
        store.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        store.deleteObserver(observer);
    }

    // Device.

    public String getDeviceId() {
        String id = PrefsStore.get(KEY_DEVICE_ID, "");
        // An empty stored value counts as missing: a random UUID is made once, saved, and returned
        // on every later call.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PrefsStore.put(KEY_DEVICE_ID, id);
        }
        return id;
    }

    public String getDeviceInfoJson() {
        // Every call reads the device id again, so the JSON always carries the saved id.
        return DeviceInfo.instance().toJson(getDeviceId(), null);
    }

    public String getDeviceInfoJsonForUid(String uid) {
        // Same JSON as getDeviceInfoJson, with a "uid" key added when uid is non-null.
        return DeviceInfo.instance().toJson(getDeviceId(), uid);
    }

    /**
     * The game box's device id, handed over when it signs the user in.
     */
    public String getUdid() {
        return PrefsStore.get(KEY_UDID, "");
    }

    public void setUdid(String udid) {
        // null is stored as "", the same value getUdid returns when nothing was ever set.
        PrefsStore.put(KEY_UDID, udid == null ? "" : udid);
    }

    /**
     * The distribution channel, from the app's "channel" meta-data.
     */
    public String getChannelId() {
        try {
            ApplicationInfo info = Sdk.getAppContext().getPackageManager()
                    .getApplicationInfo(Sdk.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key gives "". A numeric meta-data value comes back as
            // an Integer, so String.valueOf turns 123 into "123".
            Object channel = info.metaData == null ? null : info.metaData.get("channel");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Screen hooks and small shared state.

    public Callback<Void> getInitCallback() {
        return gameInitCallback;
    }

    public void setInitCallback(Callback<Void> callback) {
        gameInitCallback = callback;
    }

    public AccountSession getAccountSession() {
        return accountSession;
    }

    /**
     * The user's coupons, held by the recharge session.
     */
    public CouponProvider getCouponManager() {
        return RechargeManager.getInstance().getCouponProvider();
    }

    public SdkState getSdkState() {
        return sdkState;
    }

    /**
     * Play time counts only while the game is in the foreground.
     */
    public boolean isTimeMachineAllowed() {
        // getMyMemoryState fills in the importance of this process. Only IMPORTANCE_FOREGROUND
        // counts, so a process that is visible but not in the foreground returns false.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The floating account entry's session: where its close button sits and whether it is on.
     */
    public static class AccountSession {
        private Pair<Integer, Integer> closeButton = new Pair<>(0, 0);
        boolean enabled = true, closed;
        /**
         * Wall-clock milliseconds of the last touch, 0 until touch is called.
         */
        long lastTouched;

        public Pair<Integer, Integer> getCloseButtonPosition() {
            return closeButton;
        }

        public void onCloseAreaTouched() {
            closed = true;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void touch() {
            lastTouched = System.currentTimeMillis();
        }
    }

    public static class SdkState {
        private boolean newCoupon;

        public boolean isNewCoupon() {
            return newCoupon;
        }

        public void setNewCoupon(boolean newCoupon) {
            this.newCoupon = newCoupon;
        }
    }

    public static class Switch {
        /**
         * Starts enabled, so the switch counts as on until setEnabled(false).
         */
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
