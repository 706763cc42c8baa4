/*
 * Singleton entry point for the real-name exclusive features. initSdk starts SDK initialization at
 * most once. When initialization finishes and the runtime config requires real-name, the enabled
 * flag is set and the listener is notified on the UI thread with resultCode and resultMessage.
 * checkUpdate runs the activation flow at most once and stores its code and message into those
 * fields, so the listener sees the defaults 0 and "unknown" if activation has not reported yet.
 * Every query and action method returns false or does nothing until enabled is set.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

import java.util.concurrent.atomic.AtomicBoolean;

public class OperateManager {
    /**
     * compareAndSet lets only the first caller through, even across threads, so initSdk and
     * checkUpdate each act once per process.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean checkStarted = new AtomicBoolean(false);

    // Set once the SDK is initialized and the check is required
    static final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Written by the activation result in checkUpdate and read on the UI thread by
     * InitFinishRunnable.
     */
    int resultCode = 0;
    String resultMessage = "unknown";

    private static class InitListenerAdapter implements OperateCenter.OnInitGlobalListener {
        final OperateManager manager;
        final ExclusiveAgent.OnInitGlobalListener listener;
        final Activity activity;

        InitListenerAdapter(OperateManager manager, ExclusiveAgent.OnInitGlobalListener listener,
                            Activity activity) {
            this.manager = manager;
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        public void onInitFinished(boolean initSuccess, User currentUser) {
            // Without the real-name requirement enabled stays false and the listener is never
            // called.
            if (!manager.isRealNameRequired()) return;

            enabled.set(true);

            if (null == listener) return;

            // The listener's callbacks run on the activity's UI thread rather than on the thread
            // that finished initialization.
            activity.runOnUiThread(new InitFinishRunnable(this));
        }

        @Override
        public void onUserAccountLogout(boolean isIdentify) {

        }

        @Override
        public void onSwitchUserAccountFinished(boolean sussess, User toUser) {

        }

        static class InitFinishRunnable implements Runnable {
            final InitListenerAdapter adapter;

            InitFinishRunnable(InitListenerAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void run() {
                adapter.listener.onInitFinished();
                adapter.listener.onActivationState(adapter.manager.resultCode,
                        adapter.manager.resultMessage);
            }
        }
    }

    /**
     * The nested holder creates the instance only when getInstance is first called, relying on
     * class initialization for thread safety.
     */
    private static class Holder {
        private static final OperateManager INSTANCE = new OperateManager();
    }

    @NonNull
    public static OperateManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Return whether current game is <tt>re-check</tt> enabled.
     */
    final boolean isRealNameRequired() {
        final ConfigModel config = SdkProvider.getInstance().getRuntimeConfig();
        // Returns false when the runtime config or its dujia section is missing.
        return null != config
                && null != config.dujia
                && config.dujia.realNameRequired;
    }

    /**
     * Return whether the game exclusive is enabled and account bound or not.
     */
    public boolean isAccountBound() {
        // Each readiness query checks enabled first, so all of them return false before
        // initialization finishes with real-name required.
        return enabled.get() && LoginModule.getInstance().isBound();
    }

    /**
     * Return whether the game exclusive is enabled and payment available or not.
     */
    public boolean isPaymentReady() {
        return enabled.get() && PayModule.getInstance().isAvailable();
    }

    public boolean isLoginReady() {
        return enabled.get() && DujiaActivityHelper.getInstance().hasActivities();
    }

    public boolean isExitReady() {
        return enabled.get() && PayModule.getInstance().isExitAvailable();
    }

    public boolean isOperateReady() {
        return enabled.get() && DujiaActivityHelper.getInstance().isActivityEnabled();
    }

    public void requestUser(@NonNull String clientId, @NonNull String clientSecret,
                            @Nullable OpeResultListener listener) {
        // Each action silently returns while the features are disabled, so the listener passed
        // here is then never called.
        if (!enabled.get()) return;

        DujiaActivityHelper.getInstance().checkActivityCode(clientId, clientSecret, listener);
    }

    public void requestPlatform(@NonNull String orderId, @NonNull String extra,
                                @Nullable OpeResultListener orderListener) {
        if (!enabled.get()) return;

        PayModule.getInstance().request(orderId, extra, orderListener);
    }

    public void openUserCenter(@NonNull Activity activity, @NonNull String oid) {
        if (!enabled.get()) return;

        DujiaActivityHelper.getInstance().jumpToActivity(activity, oid);
    }

    public void openPlatformPage(@NonNull Activity activity, @NonNull String open) {
        if (!enabled.get()) return;

        PayModule.getInstance().openPage(activity, open);
    }

    /**
     * Launch new game landing page.
     */
    public void openNewGamePage(@NonNull Activity activity) {
        if (!enabled.get()) return;

        OperateCenter.getInstance().showGameDetail(activity);
    }


    public void onActivityDestroy(@NonNull Activity activity) {
        if (!enabled.get()) return;

        LoginModule.getInstance().release(activity);
    }

    /**
     * Initialize SDK runtime only, with callback after initialize done.
     */
    public void initSdk(@NonNull final Activity activity, @NonNull OperateConfig config,
                        @Nullable ExclusiveAgent.OnInitGlobalListener listener) {
        // A second call is ignored entirely, including its config and listener.
        if (initStarted.compareAndSet(false, true)) {
            // Setup config
            OperateCenter center = OperateCenter.getInstance();
            center.setConfig(config);
            center.init(activity, new InitListenerAdapter(this, listener, activity));
            Analytics.logEvent("APP_DID_FINISH_LAUNCHING");
        }
    }

    public void checkUpdate(@NonNull final Activity activity, @Nullable final Callback<Void> callback) {
        // Activation runs only on the first call that finds real-name required; any other call
        // gets BAD immediately.
        if (isRealNameRequired() && checkStarted.compareAndSet(false, true)) {
            EaActivation.launch(activity, new EaActivation.ResultListener() {
                @Override
                public void onResult(int code, @NonNull String message) {
                    // The code and message are stored before the callback fires, so the callback
                    // can read them.
                    resultCode = code;
                    resultMessage = message;
                    if (null != callback) {
                        callback.onResult(AlResult.OK);
                    }
                }
            });
        } else {
            if (null != callback) {
                callback.onResult(AlResult.BAD);
            }
        }
    }
}
