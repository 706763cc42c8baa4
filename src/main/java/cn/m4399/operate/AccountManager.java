/*
 * Each static method hands its arguments unchanged to the one OneKeyLogin instance, so every
 * caller shares its state: init goes to its init, checkSupport to requestAuthorization and
 * loginAuth to startLogin.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.OneKeyLogin;

/**
 * Static facade of the one-key login component.
 */
public class AccountManager {

    public static void init(InitParams params, InitRequest request, ResultCallback callback) {
        OneKeyLogin.getInstance().init(params, request, callback);
    }

    /**
     * Code 0 means this device can log in with its carrier.
     */
    public static void checkSupport(ResultCallback callback) {
        OneKeyLogin.getInstance().requestAuthorization(callback);
    }

    public static void loginAuth(Activity activity, LoginCallback loginCallback,
                                 AuthDialogCallback authDialogCallback, ExtraLoginBuilder builder) {
        OneKeyLogin.getInstance().startLogin(activity, loginCallback, authDialogCallback, builder);
    }
}
