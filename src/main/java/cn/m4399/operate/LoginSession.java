/*
 * Caches the result of a CtAuth pre-login in userInfo. init and doPreLogin always ask CtAuth and
 * overwrite the cache, preLogin answers from the cache while it is valid, getPreLoginInfo reads
 * it, and release resets it to a new UserInfo.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;

/**
 * Holds the latest telecom pre-login (the counterpart of the unicom PreLoginManager). A valid
 * pre-login is reused; release drops it after an auth page has used it.
 */
public class LoginSession {
    private UserInfo userInfo = new UserInfo();

    /**
     * Runs a first pre-login and reports its raw code and message.
     */
    public void init(String appKey, final ResultCallback callback) {
        Logger.logDebug("****** 1.2 Pre-Login CT SDK: %s", appKey);
        doPreLogin(new Callback<UserInfo>() {
            @Override
            public void onResult(AlResult<UserInfo> result) {
                // Only code and message are passed on, whether or not the pre-login succeeded.
                callback.onResult(result.code(), result.message());
            }
        });
    }

    public void preLogin(final Callback<UserInfo> callback) {
        if (userInfo.isValid()) {
            // A cached result is reported as a success without calling CtAuth again.
            callback.onResult(new AlResult<>(userInfo.code, true, userInfo.message, userInfo));
            return;
        }
        doPreLogin(callback);
    }

    private void doPreLogin(final Callback<UserInfo> callback) {
        CtAuth.getInstance().requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String json) {
                Logger.logDebug("****** 2.1.1 CT SDK preLogin: %s", json);
                // Even a failed answer replaces the cache, so a bad reply drops an earlier valid
                // one.
                userInfo = UserInfo.parse(json);
                callback.onResult(new AlResult<>(userInfo.code, userInfo.isValid(),
                        userInfo.message, userInfo));
            }
        });
    }

    public CarrierResult getPreLoginInfo() {
        // Reads whatever is cached, including a failed or reset result.
        return new CarrierResult(userInfo.code, userInfo.operatorType, userInfo.number);
    }

    public void release() {
        userInfo = new UserInfo();
    }
}
