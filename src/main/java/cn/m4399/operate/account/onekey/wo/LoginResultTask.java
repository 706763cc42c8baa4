/*
 * Finishes a login attempt on the UI thread. On success it stores the returned access code as the
 * WoLogin access token and exchanges it for an account token using signed parameters. On failure
 * it reports the code and message to the login listener.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;

class LoginResultTask implements Runnable {
    final LoginResultCallback callback;
    final AlResult result;

    LoginResultTask(LoginResultCallback callback, AlResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.success()) {
            callback.woLogin.accessToken = (String) result.data();

            // The extra params are copied into a new map, so buildSignedParams adds its keys
            // without touching the options' own map; the username is empty here.
            callback.woLogin.tracker.exchangeToken(callback.woLogin.apiUrl,
                    callback.woLogin.buildSignedParams("",
                            new HashMap<String, String>(callback.woLogin.loginOptions.getExtraParams())),
                    callback.loginCallback, callback.authCallback);
        } else {
            OneKeyLogin.notifyLoginFinished(callback.loginCallback, result.code(),
                    result.message());
        }

        // Runs on both paths: a new pre-login starts and the pending callback is cleared, so the
        // next login needs startLoginActivity to set a fresh one.
        callback.woLogin.preLogin.resetPreLogin();
        callback.woLogin.callback = null;
    }
}
