/*
 * Runs web login inside a WebView and turns the page's redirect to OAUTH_CALLBACK_URL into a
 * native oauth request. The intercepted URL is fetched as an OauthModel. Failures go to
 * finishLogin, results that need verification show a captcha dialog and repeat the request, and
 * all other results go to finishWithUser. finishWithUser stores the login type and hands the
 * result to AccountLoginManager. A JS interface lets the page launch the game box oauth through
 * GameBoxOauth, whose result comes back via onActivityResult; back navigation ends the login with
 * code 18 once the WebView cannot go back.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.support.network.HttpClient;

public class LoginWebFragment extends HtmlFragment {
    private static final String OAUTH_CALLBACK_URL =
            "https://m.4399api.com/openapi/oauth-callback.html";
    /**
     * Action used when the page asks for the game box oauth; read from the arguments in
     * checkState.
     */
    private String oauthAction;
    /**
     * Created in requestOauthLogin and dismissed by whichever path ends that request, so those
     * paths assume a request has started.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in checkState, so onActivityResult and the JS interface rely on checkState having
     * run first.
     */
    private GameBoxOauth oauthHandler;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Inject wechat support.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        // Support game center download when using web oauth.
        webView.setDownloader(new GameBoxDownloader());
        // Loads entryUrl with an error listener and two URL interceptors; called again after a
        // cancelled verification to reload the entry page.
        setupWebView();
        DeviceHelper.adaptFullScreen(getActivity());
    }

    @Override
    protected boolean checkState() {
        // The arguments must be set before checkState runs. The action falls back to the default
        // when the key is absent.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthHandler = new GameBoxOauth();
        return super.checkState();
    }

    private void setupWebView() {
        webView.load(entryUrl,
                new WebErrorListener() {
                    @Override
                    public void onError(String failingUrl, String errorCode) {
                        // Keeps the base class error handling and also reports the failing URL,
                        // the user agent and the error code as a login.web.load_url event.
                        LoginWebFragment.super.onError(failingUrl, errorCode);
                        new EventBuilder()
                                .key("login.web.load_url").url(failingUrl)
                                .userAgent(webView.getUserAgent())
                                .message(errorCode)
                                .report();
                    }
                },
                new UrlInterceptor[]{
                        new UrlInterceptor() {
                            @Override
                            public boolean matches(String url) {
                                // Prefix match, so the callback URL together with its query string
                                // is handed whole to requestOauthLogin, which requests it over
                                // HTTP.
                                return url.startsWith(OAUTH_CALLBACK_URL);
                            }

                            @Override
                            public boolean intercept(WebView webView, String url) {
                                requestOauthLogin(url);
                                return true;
                            }
                        },
                        new UrlInterceptor() {
                            @Override
                            public boolean matches(String url) {
                                return url.contains("sdk_54kf");
                            }

                            @Override
                            public boolean intercept(WebView webView, String url) {
                                // A URL containing sdk_54kf opens in HtmlFullScreenFragment54
                                // hosted by OperateActivity; unlike the callback interceptor, this
                                // one returns false.
                                HtmlFullScreenFragment54.builder().url(url).start(getActivity(), OperateActivity.class);
                                return false;
                            }
                        }});
    }

    /**
     * The progress dialog stays up until finishLogin, finishWithUser or a cancelled verification
     * dismisses it.
     */
    private void requestOauthLogin(final String url) {
        progressDialog = new ProgressDialog(getActivity(), R.string.m4399_ope_loading);
        progressDialog.show();

        HttpClient.create()
                .url(url)
                .request(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            // A failed request ends the login with the failing result and reports
                            // a login.web.calllback event.
                            finishLogin(url, result);
                            return;
                        }

                        handleOauthResult(url, result);
                    }
                });
    }

    /**
     * Repeats the original callback request, sending the verification result as the captcha
     * parameter. The response goes through the same handling, so another verification round can
     * follow.
     */
    private void retryWithCaptcha(final String url, RetValue value) {
        HttpClient.create()
                .url(url)
                .param("captcha", value.jsonfy())
                .request(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            finishLogin(url, result);
                            return;
                        }

                        handleOauthResult(url, result);
                    }
                });
    }

    private void handleOauthResult(final String url, AlResult<OauthModel> result) {
        OauthModel oauthModel = result.data();
        // needVerify covers codes 101, 103 and 104, for which OauthModel.parse filled verifyModel.
        if (oauthModel.needVerify()) {
            new VerifyDialogLauncher().showVerifyDialog(getActivity(), oauthModel.verifyModel,
                            "", new Callback<RetValue>() {
                                @Override
                                public void onResult(AlResult<RetValue> result) {
                                    if (result.success()) {
                                        retryWithCaptcha(url, result.data());
                                        return;
                                    }

                                    // Cancellation is recognized by comparing the message text
                                    // with the cancelled string resource. On a match, the entry
                                    // page is reloaded so the user can try again.
                                    if (ResourceUtils.getStringById(R.string.m4399_ope_verify_cancelled)
                                            .equals(result.message())) {
                                        setupWebView();
                                        progressDialog.dismiss();
                                    } else {
                                        // Any other verification failure ends the login, with the
                                        // verify result wrapped in an AlResult<OauthModel>.
                                        finishWithUser(new AlResult<OauthModel>(result));
                                    }
                                }
                            });
            return;
        }

        // Successful results that need no verification end here: codes 200, 100, 102, 10219, 607
        // and 608. In this class, only this path calls disableQuickLogin.
        finishWithUser(result);
        AccountLoginManager.getInstance().disableQuickLogin();
    }

    private void finishLogin(String url, AlResult<OauthModel> result) {
        progressDialog.dismiss();
        new EventBuilder().key("login.web.calllback").url(url)
                .code(result.code())
                .message(result.message()).report();

        // Unlike finishWithUser, the login type is not stored here.
        AccountLoginManager.getInstance().handleOauthResult(result);
        closeActivity();
    }

    private void finishWithUser(AlResult<OauthModel> result) {
        progressDialog.dismiss();
        // 保存用户登录类型
        if (null != result.data() && null != result.data().userModel) {
            UserModel model = result.data().userModel;
            if (null != model) {
                PrefsStore.put("key_login_type", model.accountType);
            }
        }
        // Closes the activity before notifying AccountLoginManager, the reverse of the order in
        // finishLogin.
        closeActivity();
        AccountLoginManager.getInstance().handleOauthResult(result);
    }

    @Override
    public boolean shouldInterceptBack() {
        // When tryGoBack returns false, the activity closes and the login fails with code 18 and
        // the user-cancelled message; back counts as handled either way.
        if (!webView.tryGoBack(entryUrl)) {
            closeActivity();
            AccountLoginManager.getInstance().handleOauthResult(
                    new AlResult<OauthModel>(18, false,
                            R.string.m4399_ope_account_login_user_cancelled));
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delivers the game box oauth result started by doOauthLogin to the same GameBoxOauth
        // instance.
        oauthHandler.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public void doOauthLogin() {
            // Starts the game box oauth with the action read in checkState; the outcome arrives
            // through onActivityResult.
            oauthHandler.launchGameBox(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return AppChecker.isGameCenterInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return AppChecker.isWechatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            // Does nothing when the activity is no longer alive, so a late call from the page is
            // dropped.
            if (AppChecker.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SdkInitializer().downloadPackage(SdkProvider.getInstance()
                                .getRuntimeConfig().gameBox.downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }

        /**
         * Looks the task up by URL under the fixed game center package and returns its status, the
         * same status that SdkInitializer.handleTask switches on.
         */
        @JavascriptInterface
        public int getUrlStatus(String url) {
            return SdkInitializer.findTask(url, "com.m4399.gamecenter").getStatus();
        }
    }

    /**
     * Download handling for the game center package.
     */
    private static class GameBoxDownloader extends SdkInitializer {

        @Override
        public void download(String url) {
            // Every download the WebView starts is saved under the game center package, whatever
            // its URL.
            super.downloadPackage(url, "com.m4399.gamecenter");
        }
    }
}
