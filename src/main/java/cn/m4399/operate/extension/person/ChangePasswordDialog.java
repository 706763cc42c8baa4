/*
 * Change-password web dialog created only through open(), which first fetches the page URL for the
 * change-password action and reports an auth failure if that fails. After each finished page load
 * it runs a script that passes the body HTML to a TimeoutCheck object on the page. Load errors are
 * reported as events, and the dialog watches for a URL containing "result=success". On that URL it
 * shows a warning whose button closes every user-center dialog and then calls
 * setProtocolAgreed(true).
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.component.webview.HtmlWebViewClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;

class ChangePasswordDialog extends BaseHtmlCloseDialog {
    /**
     * Action key handed to UrlLoader to look up the page address.
     */
    private static final String CHANGE_PASSWORD_ACTION = "CHANGE_PASSWORD";

    private void setupToolbar() {
        // Back dismisses only this dialog, while the extra toolbar tool closes every user-center
        // dialog.
        new NavBar(findViewById(R.id.m4399_ope_id_ll_container))
                .setTitle(R.string.m4399_ope_uc_action_change_pwd)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                })
                .addTool(R.layout.m4399_ope_extension_nav_tools_single_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAll();
                    }
                });
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        // Initialize custom toolbar.
        setupToolbar();

        // The web client is replaced by one that, on each finished page, loads a script along with
        // this dialog's error handler and success interceptor.
        webView.setWebViewClient(new HtmlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The javascript: URL passes document.body.innerHTML to
                // window.TimeoutCheck.checkResponse. The listener and interceptor are supplied
                // with this load.
                ChangePasswordDialog.this.webView.load("javascript:window.TimeoutCheck.checkResponse" +
                                "(document.body.innerHTML);",
                        new WebErrorListener() {
                            @Override
                            public void onError(String ret, String msg) {
                                // The dialog's own error handling runs first. Then an event
                                // carrying the error code, the web view's user agent and the
                                // message is reported.
                                ChangePasswordDialog.super.onError(ret, msg);
                                new EventBuilder()
                                        .setCode(ret)
                                        .userAgent(ChangePasswordDialog.this.webView.getUserAgent())
                                        .message(msg)
                                        .report();
                            }
                        }, new UrlInterceptor[]{
                                new UrlInterceptor() {

                                    @Override
                                    public boolean matches(String url) {
                                        // A plain substring test, so any URL with result=success
                                        // anywhere in it matches, for example inside a query
                                        // string.
                                        return url.contains("result=success");
                                    }

                                    @Override
                                    public boolean intercept(WebView view, String url) {
                                        // Only a negative button is set. Pressing it dismisses the
                                        // warning, closes every user-center dialog, and then calls
                                        // setProtocolAgreed(true).
                                        new ConfirmDialog(getOwnerActivity(),
                                                new AbsDialog.DialogParams()
                                                        .setNegativeButton(R.string.m4399_ope_confirm, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                closeAll();
                                                                AccountActions.setProtocolAgreed(true);
                                                            }
                                                        })
                                                        .setMessage(R.string.m4399_ope_uc_change_pwd_warning_msg)
                                        ).show();
                                        return true;
                                    }
                                }
                        });
            }
        });
    }

    private ChangePasswordDialog(@NonNull Activity activity, String url) {
        // Private, so instances exist only once open() has fetched a URL.
        super(activity, false, url, 0);
    }

    static void open(final Activity activity) {
        UrlLoader.fetchUrl(activity, CHANGE_PASSWORD_ACTION, new Callback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                // On failure no dialog opens. onAuthFailed receives the SDK's current activity,
                // not the activity passed to open().
                if (result.success()) {
                    new ChangePasswordDialog(activity, result.data()).show();
                } else {
                    AccountActions.onAuthFailed(SdkProvider.getInstance().getActivity(),
                            result.code(), result.message());
                }
            }
        });
    }
}
