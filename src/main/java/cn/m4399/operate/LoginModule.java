/*
 * Offers the account-side calls of the exclusive agent through an eagerly built singleton: login
 * state comes from SdkProvider, and release broadcasts a close to the SDK dialogs of an activity.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.provider.SdkProvider;

/**
 * The exclusive agent's account part.
 */
public class LoginModule {
    private static final LoginModule instance = new LoginModule();

    public static LoginModule getInstance() {
        return instance;
    }

    /**
     * A logged-in account.
     */
    public boolean isBound() {
        return SdkProvider.getInstance().isLoggedIn();
    }

    /**
     * Closes the SDK windows shown on an activity that goes away.
     */
    public void release(Activity activity) {
        DialogHelper.sendCloseBroadcast(activity);
    }
}
