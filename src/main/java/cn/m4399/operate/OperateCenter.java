/*
 * Acts as the game's single entry object: it holds the OperateConfig and the listener for init and
 * account events, hands init to UserEventReporter, and forwards login, logout and game-box calls
 * to other SDK parts.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.SdkProvider;

/**
 * The SDK's entry point for a game: it holds the game's config and the global listener, and
 * starts the SDK.
 */
public class OperateCenter {
    /**
     * Built eagerly; the private constructor keeps this the only instance.
     */
    private static final OperateCenter instance = new OperateCenter();

    /**
     * Read by init and handed to UserEventReporter, so setConfig comes first; null until it is
     * set.
     */
    private OperateConfig config;
    private OnInitGlobalListener onInitGlobalListener;

    private OperateCenter() {
    }

    public static OperateCenter getInstance() {
        return instance;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public OperateConfig getConfig() {
        return config;
    }

    /**
     * Starts the SDK. Only the first call is carried out (see {@link UserEventReporter#init}), so
     * the listener of that call is the one told of the result.
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        // A refused call (init running or done) keeps the listener of the first one.
        if (UserEventReporter.state == 0) {
            onInitGlobalListener = listener;
        }
        // Called on every init; whether anything runs is decided by UserEventReporter.
        UserEventReporter.init(activity, config);
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return onInitGlobalListener;
    }

    public boolean isLogin() {
        // Asks SdkProvider each time; nothing is cached here.
        return SdkProvider.getInstance().isLoggedIn();
    }

    /**
     * Logs the current user out; the listener gets onUserAccountLogout(false).
     */
    public void logout() {
        AccountActions.setProtocolAgreed(false);
    }

    public void startGameBox(Activity activity) {
        // A new launcher per call; no launcher state is kept between calls.
        new GameBoxLauncher().openGameBoxApp(activity);
    }

    public void showGameDetail(Activity activity) {
        new GameBoxLauncher().forGameDetails().showOn(activity);
    }

    public interface OnInitGlobalListener {
        void onInitFinished(boolean isLogin, User userInfo);

        void onUserAccountLogout(boolean fromUserCenter);

        void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
