/*
 * Drives the quick login flow. The flow loads labels or checks a remote switch, then initializes
 * AccountManager and asks whether quick login is supported. login() runs AccountManager.loginAuth
 * and builds its auth page from the loaded privacy labels. A successful login trades the refresh
 * token and uid for an OauthModel. If the model needs verification, a verify dialog runs and the
 * refresh endpoint is called, which feeds back into the same result handling. Every path ends in
 * AccountLoginManager.handleOauthResult; failed token requests are also reported as events.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AccountManager;
import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.InitParams;
import cn.m4399.operate.InitRequest;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginResult;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.QuickAuthItem;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.QuickLoginLabels;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process of quick login.
 */
class QuickLoginFlow {

    private static final String labelIndexUrl =
            "https://m.acmeapi.example/openapiv2/label-index.html";
    /**
     * Called by refreshOauth with the captcha result after verification passes.
     */
    public static final String refreshUrl =
            "https://m.acmeapi.example/openapiv2/oauth-getinfobyrefresh.html";

    /**
     * A loginAuth result with this code turns off quick login in the login hub before the failure
     * is reported.
     */
    private final int retryCode = 102;

    /**
     * The init result is only logged: checkSupport runs whatever code init returned. The callback
     * succeeds only when checkSupport returns 0, and it carries that code cast to int along with
     * the message.
     */
    private void initQuickLogin(final Callback<Void> callback) {
        AccountManager.init(
                new InitParams()
                        .setEnabled(false)
                        .setContext(Sdk.getAppContext()),
                new InitRequest().setValue(SdkProvider.getInstance().getRuntimeConfig().params.initUrl),
                new ResultCallback() {
                    @Override
                    public void onResult(final long code, final String message) {
                        Logger.logDebug("QuickLogin init: %s, %s", code, message);
                        AccountManager.checkSupport(new ResultCallback() {
                            @Override
                            public void onResult(long code, String message) {
                                Logger.logDebugValue("QuickLogin canSupport?:" + code);
                                callback.onResult(new AlResult<Void>((int) code,
                                        code == 0L, message));
                            }
                        });
                    }
                });
    }

    /**
     * The labels are loaded first. On failure that result goes straight to the callback and init
     * is skipped. On success the init/support outcome is wrapped together with the loaded label
     * config.
     */
    void oneKeyLogin(final Callback<QuickLoginLabels.LabelConfig> callback) {
        OneKeyLogin.getInstance().getLoginStatus().loadLabels(new Callback<QuickLoginLabels.LabelConfig>() {
            @Override
            public void onResult(final AlResult<QuickLoginLabels.LabelConfig> result) {
                if (result.success()) {
                    initQuickLogin(new Callback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> out) {
                            callback.onResult(new AlResult<>(out, result.data()));
                        }
                    });
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Sends the user state, the device info JSON and the switch key to the label endpoint. Init
     * only starts when the switch is on.
     */
    void checkQuickLoginSwitch(final Callback<Void> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("key", "sdk_third_login_swith");
        HttpClient.create().url(labelIndexUrl).params(params).request(ConfigResponse.class, new Callback<ConfigResponse>() {
            @Override
            public void onResult(AlResult<ConfigResponse> result) {
                // optInt returns 0 for a missing field, so a response without func_switch counts
                // as off.
                final boolean isEnabled = result.success()
                        && result.data().getJson().optInt("func_switch") == 1;

                if (isEnabled) {
                    initQuickLogin(callback);
                } else {
                    // The request's own code and message pass through. When the request succeeded
                    // but the switch is off, the callback gets that success code with success set
                    // to false.
                    callback.onResult(new AlResult<Void>(result.code(), false, result.message()));
                }
            }
        });
    }

    void login(final Activity activity,
               final View.OnClickListener leftListener, final View.OnClickListener rightClickListener) {
        AccountManager.loginAuth(activity, new LoginCallback() {
            @Override
            public void onLoginFinished(long code, String message, LoginResult out) {
                // The login type is recorded before the token exchange, and the return skips the
                // failure mapping below.
                if (code == 0L) {
                    PrefsStore.put("key_login_type", "quick");
                    requestOauth(activity, out.getRefreshToken(), out.getUid());
                    return;
                }

                // Code 102 disables quick login and then still falls through to be reported as a
                // failure.
                if (code == retryCode) {
                    getLoginHub().disableQuickLogin();
                }

                // Codes map as 80200 to 1 and any other non-zero code to 22; for example, 102
                // becomes 22 after quick login is disabled.
                code = (code == 80200) ? 1 : 22;
                getLoginHub().handleOauthResult(new AlResult<OauthModel>((int) code, false, message));
            }
        }, new AuthDialogCallback() {
            @Override
            public void onAccountsReturned(final String appName, final List<QuickAuthItem> items) {
                final Dialog dialog = new QuickAuthDialog(activity, appName, items);
                // Only a cancel reaches the hub here, as code 18 with the cancelled message.
                // Choosing an account dismisses the dialog without firing this listener.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getLoginHub().handleOauthResult(new AlResult<OauthModel>(
                                18, false, R.string.m4399_ope_account_login_user_cancelled));
                    }
                });
                dialog.show();
            }
        }, buildAuthPage(leftListener, rightClickListener));
    }

    /**
     * Builds the privacy text as a format string plus a span array. spans[0] colors the base text,
     * and each privacy entry i adds a placeholder with format index i+2 that matches spans[i+1].
     * For example, two entries append the connector, then 《%2$s》、《%3$s》, and fill spans[1] and
     * spans[2] with links.
     */
    private ExtraLoginBuilder buildAuthPage(final View.OnClickListener leftListener,
                                            final View.OnClickListener rightClickListener) {
        QuickLoginLabels labels = OneKeyLogin.getInstance().getLoginStatus();
        JSONArray array = labels.getPrivacyArray();
        final int spanCount = array.length();
        StringBuilder sb = new StringBuilder(ResourceUtils.getStringById(
                R.string.m4399_login_account_privacy_basic));
        PrivacyLinks.PrivacySpan[] spans = new PrivacyLinks.PrivacySpan[spanCount + 1];
        spans[0] = new PrivacyLinks.ColorTextSpan(R.color.m4399_ope_color_666666);
        // The connector is added only when at least one privacy entry exists, so an empty array
        // leaves only the base text and spans[0].
        if (spanCount > 0) {
            sb.append(ResourceUtils.getStringById(R.string.m4399_ope_quick_auth_and));
        }

        for (int i = 0; i < spanCount; i++) {
            JSONObject item = array.optJSONObject(i);
            // A null entry adds no placeholder, and its span slot stays null.
            if (item == null) {
                continue;
            }
            if (i == 0) {
                sb.append("《%").append(i + 2).append("$s》");
            } else {
                sb.append("、《%").append(i + 2).append("$s》");
            }

            spans[i + 1] = new PrivacyLinks.LinkSpan(item.optString("name"),
                    ResourceUtils.getColorById(R.color.m4399_ope_color_666666), item.optString("url"));
        }

        // The privacy check box starts from the state stored in the labels, and the two extra
        // buttons get the listeners passed to login().
        return new ExtraLoginBuilder()
                .setPrivacyChecked(labels.isAgreementChecked())
                .setPrivacy(new PrivacyLinks(sb.toString(), spans))
                .setExtraButtons(new ExtraLoginBuilder.ExtraButton[]{
                        new ExtraLoginBuilder.ExtraButton(R.id.m4399_ope_extra_login_left, leftListener),
                        new ExtraLoginBuilder.ExtraButton(R.id.m4399_ope_extra_login_right, rightClickListener)
                });
    }

    /**
     * The token exchange splits on success: success goes to handleOauthResult and failure to
     * reportLoginFailure.
     */
    private void requestOauth(final Activity activity, final String refresh_token, final String uid) {
        SdkProvider.getInstance().oauthLogin(refresh_token, uid, new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, refresh_token, uid);
                } else {
                    reportLoginFailure(activity, result);
                }
            }
        });
    }

    /**
     * If the model needs verification, a passed check calls refreshOauth, and that comes back here
     * with the new model, so verification repeats for as long as the server asks for it. A failed
     * check disables quick login and forwards the converted failure. A model that needs no
     * verification goes straight to the hub.
     */
    private void handleOauthResult(final Activity activity,
                                   AlResult<OauthModel> result, final String refresh_token, final String uid) {
        final OauthModel model = result.data();
        if (model.needVerify()) {
            new VerifyDialogLauncher().showVerifyDialog(activity, model.verifyModel, uid, new Callback<RetValue>() {
                @Override
                public void onResult(AlResult<RetValue> result) {
                    if (result.success()) {
                        refreshOauth(activity, refresh_token, uid, result.data());
                    } else {
                        getLoginHub().disableQuickLogin();
                        getLoginHub().handleOauthResult(new AlResult<OauthModel>(result));
                    }
                }
            });
        } else {
            getLoginHub().handleOauthResult(result);
        }
    }

    private void refreshOauth(final Activity activity, final String refresh_token, final String uid,
                              RetValue result) {
        // The captcha result is serialized with jsonfy(), and the device info is built for this
        // uid.
        ChainedMap params = new ChainedMap<>()
                .chain("captcha", result.jsonfy())
                .chain("refresh_token", refresh_token)
                .chain("device", SdkProvider.getInstance().getDeviceInfoJsonForUid(uid));
        HttpClient.create().url(refreshUrl).params(params).request(OauthModel.class, new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, refresh_token, uid);
                } else { // response Error
                    reportLoginFailure(activity, result);
                }
            }
        });
    }

    /**
     * The event is sent before the hub gets the same result, so each failed token request is
     * reported once per failure.
     */
    private void reportLoginFailure(Activity activity, AlResult<OauthModel> result) {
        new EventBuilder().key("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .report();
        getLoginHub().handleOauthResult(result);
    }

    private AccountLoginManager getLoginHub() {
        return AccountLoginManager.getInstance();
    }

    QuickLoginFlow() {
    }
}
