/*
 * Exchanges a carrier token for account credentials by sending the given params to a URL through
 * HttpClient and parsing the reply as a TokenResponse. A success with code 100 reports a
 * LoginTrace started before the request and hands a LoginResult to the login callback. On any
 * other successful code, exchangeToken offers the returned phone and accounts to the
 * AuthDialogCallback, unless that callback is a NoOpNegotiation. exchangeMultiToken and every
 * failure instead go through reportFailure, which notifies via OneKeyLogin.notifyLoginFinished and
 * reports an event carrying the app credentials.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.EventBuilder2;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginTrace;
import cn.m4399.operate.LoginResult;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Map;

public class TokenExchanger {
    private final String appId;
    private final String appKey;
    private final String appSecret;
    private static final String LOGIN_ACTION = "login";
    private static final String MULTI_LOGIN_ACTION = "multi_login";
    /**
     * Read when an exchange starts, for the trace filter, and again on failure, for the event, so
     * set it before calling an exchange method.
     */
    private String extraInfo;

    public TokenExchanger(String appId, String appKey, String appSecret) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void exchangeMultiToken(String url, Map<String, String> params,
                                   final LoginCallback loginCallback) {
        // The trace starts before the request and is reported only on code 100, so it covers the
        // whole round trip.
        final LoginTrace report = buildReport();
        HttpClient.create().url(url).params(params).request(TokenResponse.class, new Callback<TokenResponse>() {
            @Override
            public void onResult(AlResult<TokenResponse> result) {
                Logger.logDebug("****** 4.1 Login-Exchange token: %s", result);
                Logger.logErrorIfVisible("====== 4.1 Login-Exchange token: %s",
                        result.success());
                if (result.success()) {
                    final TokenResponse response = result.data();
                    // Any other success code, such as the account list code, counts as a failure
                    // in the multi flow.
                    if (result.code() == 100) {
                        report.report();
                        // Success calls the callback directly rather than through
                        // notifyLoginFinished, so the stored login listener and the config loader
                        // are left as they were.
                        loginCallback.onLoginFinished(ResultCodes.CODE_OK, result.message(), LoginResult.from(response));
                    } else {
                        reportFailure(loginCallback, result, MULTI_LOGIN_ACTION);
                    }
                } else {
                    reportFailure(loginCallback, result, MULTI_LOGIN_ACTION);
                }
            }
        });
    }

    public void exchangeToken(String url, Map<String, String> params,
                              final LoginCallback loginCallback,
                              final AuthDialogCallback authCallback) {
        final LoginTrace report = buildReport();
        HttpClient.create().url(url).params(params).request(TokenResponse.class, new Callback<TokenResponse>() {
            @Override
            public void onResult(AlResult<TokenResponse> result) {
                Logger.logDebug("****** 4.0 Login-Exchange token: %s", result);
                Logger.logErrorIfVisible("====== 4.0 Login-Exchange token: %s",
                        result.success());
                if (result.success()) {
                    final TokenResponse response = result.data();
                    if (result.code() == 100) {
                        report.report();
                        loginCallback.onLoginFinished(ResultCodes.CODE_OK, result.message(), LoginResult.from(response));
                    } else {
                        // A successful reply with another code carries a phone and accounts for
                        // selection. With NoOpNegotiation nobody can pick one, so the reply is
                        // reported as a failure. The selection path calls neither the login
                        // callback nor reportFailure here.
                        if (authCallback instanceof NoOpNegotiation) {
                            reportFailure(loginCallback, result, LOGIN_ACTION);
                        } else {
                            authCallback.onAccountsReturned(response.phone, response.accounts);
                        }
                    }
                } else {
                    reportFailure(loginCallback, result, LOGIN_ACTION);
                }
            }
        });
    }

    private void reportFailure(LoginCallback login, AlResult<TokenResponse> result, String action) {
        // Runs before the event report, so the caller learns the result, and the login listener is
        // cleared, first.
        OneKeyLogin.notifyLoginFinished(login, result.code(), result.message());
        // Report the result of exchanging token.
        EventReporter.report(new EventBuilder2().putSubject(action).putResult(result)
                .putThirdPartyInfo(appId, appKey, appSecret, extraInfo).build());
    }

    private LoginTrace buildReport() {
        // Always tagged with the login action, even for multi-token exchanges.
        return new LoginTrace().setFilter(appId, extraInfo).setAction(LOGIN_ACTION).start();
    }

}
