/*
 * Receives the login screen's outcome and hands it to the UI thread. onResult logs the result and
 * posts a LoginResultTask, which reads the WoLogin, listener and dialog callback held in these
 * fields.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;

import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;

class LoginResultCallback implements Callback<String> {
    final WoLogin woLogin;
    final Activity activity;
    final LoginCallback loginCallback;
    final AuthDialogCallback authCallback;

    LoginResultCallback(WoLogin woLogin, Activity content,
            LoginCallback loginCallback, AuthDialogCallback authCallback) {
        this.woLogin = woLogin;
        this.activity = content;
        this.loginCallback = loginCallback;
        this.authCallback = authCallback;
    }

    @Override
    public void onResult(final AlResult<String> result) {
        Logger.logErrorIfVisible("====== 3.3 Login-Wo callback: %s", result.success());
        Logger.logDebug("****** 3.3 Login-Wo callback: %s", result);

        // Posting through runOnUiThread makes the token exchange and listener calls run on the
        // main thread even when onResult is called from another thread.
        activity.runOnUiThread(new LoginResultTask(this, result));
    }
}
