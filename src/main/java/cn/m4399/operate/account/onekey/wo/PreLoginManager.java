/*
 * Holds the carrier pre-login state used before the one-key login screen opens. Every request goes
 * through doPreLogin. It calls the SDK's login with a 10000 ms timeout, replaces preLoginStatus
 * with the parsed reply, finishes a trace on success or reports an event on failure, then passes
 * the raw reply on. appId is stored only by preLogin; before that, traces and events carry a null
 * appId. fetchPreLoginResult reuses a still-valid status instead of calling the SDK. resetPreLogin
 * discards the current status and fetches a new one in the background.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.EventBuilder2;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.LoginTrace;
import cn.m4399.operate.CarrierResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;

import com.unicom.xiaowo.account.shield.ResultListener;

class PreLoginManager {

    private String appId;
    private PreLoginStatus preLoginStatus;

    /**
     * Returns an empty string until a pre-login status exists; the masked number comes from the
     * reply's resultData.
     */
    String getMobile() {
        // 登录中使用脱敏手机号
        return preLoginStatus != null ? preLoginStatus.mobile : "";
    }

    void resetPreLogin() {
        // The status is replaced before the request, so isPreLoginValid is false until the new
        // reply arrives. A default status has resultCode 80104 and expiredAt 0, so it never counts
        // as valid.
        preLoginStatus = new PreLoginStatus();

        //发起一次预登陆
        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String code) {
                Logger.logErrorIfVisible("====== 5.0 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.logDebug("****** 5.0 Wo SDK preLogin: %s", code);
            }
        });
    }

    private boolean isPreLoginValid() {
        return preLoginStatus != null && preLoginStatus.isValid();
    }

    /**
     * Requires preLoginStatus to be set by a pre-login reply or resetPreLogin, since it is read
     * without a null check.
     */
    CarrierResult toPreLoginInfo() {
        return new CarrierResult(preLoginStatus.resultCode, preLoginStatus.operatorType,
                preLoginStatus.mobile);
    }

    void preLogin(String appId, final ResultCallback callback) {
        this.appId = appId;

        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String code) {
                Logger.logErrorIfVisible("====== 1.2 Pre-Login XiaoWo SDK: %s", isPreLoginValid());
                Logger.logDebug("****** 1.2 Pre-Login XiaoWo SDK: %s", code);

                // Reports the status's code and message whether or not the status is valid.
                callback.onResult(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    void fetchPreLoginResult(final Callback<PreLoginStatus> callback) {
        // A status with code 0 that has not passed its expiry is reused, so the SDK is called only
        // when needed. The OK result carries no status data.
        if (isPreLoginValid()) {
            Logger.printLong("====== 2.1.0 Wo SDK use current preLogin state");
            callback.onResult(new AlResult<PreLoginStatus>(AlResult.OK));
            return;
        }

        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String code) {
                Logger.logErrorIfVisible("====== 2.1.1 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.logDebug("****** 2.1.1 Wo SDK preLogin: %s", code);

                // success is recomputed from the status at this moment, so a code 0 reply that has
                // already expired still reports failure.
                callback.onResult(new AlResult<>(preLoginStatus.resultCode,
                        preLoginStatus.isValid(), preLoginStatus.resultMsg));
            }
        });
    }

    private void doPreLogin(final ResultListener listener) {
        final LoginTrace trace = new LoginTrace()
                .setFilter("wo", appId)
                .setAction("pre_login")
                .start();
        // MNC is read when the request starts, so a failure event carries the network code in
        // effect at that time.
        final String mnc = MNC.value();
        WoLogin.getSdkHelper().login(WoLogin.LOGIN_TIMEOUT_MS, new ResultListener() {
            @Override
            public void onResult(String result) {
                // An unparseable reply keeps the default non-zero code, so it is invalid and goes
                // to the event report below.
                preLoginStatus = PreLoginStatus.parse(result);
                if (preLoginStatus.isValid()) {
                    trace.finish();
                } else {
                    EventReporter.report(new EventBuilder2()
                            .putSubject("pre_login")
                            .putValue("p3rdErr", (Object) result)
                            .putThirdPartyInfo("wo", "5.2.2", mnc, appId)
                            .build());
                }

                listener.onResult(result);
            }
        });
    }

    String getAccessCode() {
        return preLoginStatus != null ? preLoginStatus.accessCode : "";
    }
}
