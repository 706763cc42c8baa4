/*
 * Turns an ExtraLoginBuilder into the two configuration objects the auth SDK takes.
 * buildPageConfig supplies layouts, view ids and transitions. buildViewConfig inflates the same
 * layout once to read its logo size and whether the other-login-way view is visible, then attaches
 * the logo, privacy text and click handling. The click handler holds the login button behind the
 * privacy checkbox: when the box is unchecked it shows PrivacyPromptDialog, and it resumes the SDK
 * flow through UiHandler.continueExecution once the user agrees. Privacy links in the inline text
 * and in the dialog open the same webview activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacyTextBuilder;
import cn.m4399.operate.support.AppChecker;

import java.util.ArrayList;
import java.util.List;

class AuthConfigFactory {
    private final LayoutInflater inflater;
    /**
     * Filled on first use by currentOperator and reused after that, so MNC.current() runs at most
     * once per factory.
     */
    private MNC operator;
    /**
     * Set by buildViewConfig when the layout has a visible other-login-way view. It is never
     * cleared, so once true it stays true for later builds on this instance.
     */
    boolean hasOtherLoginWay;

    AuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public AuthViewConfig buildViewConfig(ExtraLoginBuilder eb) {
        // Inflated without a parent only to read layout params, drawables and visibility. This
        // view is neither returned nor attached; the SDK gets the layout id separately through
        // buildPageConfig.
        ViewGroup rootView = (ViewGroup) inflater.inflate(eb.getLayoutId(), null);
        AuthViewConfig.Builder auth = new AuthViewConfig.Builder();

        setupLogo(auth, eb, rootView);
        setupPrivacyText(auth, eb);
        setupClickListeners(auth, eb);
        View ct_account_other_login_way = rootView.findViewById(R.id.ct_account_other_login_way);
        // A missing view and a GONE or INVISIBLE view both leave the flag untouched.
        if (ct_account_other_login_way != null && ct_account_other_login_way.getVisibility() == View.VISIBLE) {
            hasOtherLoginWay = true;
        }
        return auth.build();
    }

    AuthPageConfig buildPageConfig(ExtraLoginBuilder eb) {
        // The ids are passed by position, so each list must keep this order, and the layouts named
        // by ExtraLoginBuilder must contain every listed id.
        AuthPageConfig.Builder auth = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(eb.getLayoutId())
                .setAuthActivityViewIds(
                        R.id.ct_account_nav_return,
                        R.id.ct_account_insensitive_phone,
                        R.id.ct_account_brand_view,
                        R.id.ct_account_login_btn,
                        R.id.ct_account_login_loading,
                        R.id.ct_account_login_text,
                        R.id.ct_account_other_login_way,
                        R.id.ct_auth_privacy_checkbox,
                        R.id.ct_auth_privacy_text
                )
                .setPrivacyDialogLayoutId(eb.getPrivacyDialogLayoutId())
                .setPrivacyDialogViewIds(
                        R.id.ct_account_dialog_privacy,
                        R.id.ct_account_dialog_cancel,
                        R.id.ct_account_dialog_confirm
                )
                .setWebviewActivityLayoutId(eb.getWebviewLayoutId())
                .setWebviewActivityViewIds(
                        R.id.ct_account_webview_return,
                        R.id.ct_account_progressbar_gradient,
                        R.id.ct_account_webview
                );
        auth.setStartActivityTransition(eb.getStartEnterAnim(), eb.getStartExitAnim());
        auth.setFinishActivityTransition(eb.getFinishEnterAnim(), eb.getFinishExitAnim());
        return auth.build();
    }

    private void setupPrivacyText(AuthViewConfig.Builder auth, ExtraLoginBuilder eb) {
        PrivacyTextBuilder builder = new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                // Returns null when the view's context is not an Activity itself, for example a
                // ContextWrapper.
                if (view.getContext() instanceof Activity) {
                    return (Activity) view.getContext();
                } else {
                    return null;
                }
            }

            @Override
            protected void onLinkClick(Activity act, PrivacyLinks.LinkSpan ls) {
                openPrivacyWebview(act, ls);
            }
        };

        SpannableStringBuilder content = builder.buildText(eb);
        auth.setPrivacyTextView(R.id.ct_auth_privacy_text, content);
        // Points the SDK's webview screen at the nav-bar and title ids inside the webview layout
        // given in buildPageConfig.
        auth.setPrivacyWebviewActivity(R.id.ct_account_webview_nav_layout, R.id.ct_account_webview_title);
    }

    private void setupLogo(AuthViewConfig.Builder auth, ExtraLoginBuilder eb,
                           ViewGroup rootView) {
        // The layout must contain ct_account_app_logo, because its params are read
        // unconditionally. Width and height are forwarded as they are, so WRAP_CONTENT or
        // MATCH_PARENT reach the SDK as their negative constants.
        final ImageView ctAccountAppLogo = rootView.findViewById(R.id.ct_account_app_logo);
        ViewGroup.LayoutParams layoutParams = ctAccountAppLogo.getLayoutParams();

        // Order of choice: an explicit logo resource from the builder; otherwise the operator
        // default, but only when the layout's ImageView has no drawable; otherwise no logo call,
        // which leaves the layout's own drawable in place.
        if (eb.getAppLogo() != 0) {
            auth.setLogoView(R.id.ct_account_app_logo, eb.getAppLogo(), layoutParams.width, layoutParams.height,
                    false, 0);
        } else if (ctAccountAppLogo.getDrawable() == null) {
            auth.setLogoView(R.id.ct_account_app_logo, currentOperator().defaultAppLogo(), layoutParams.width,
                    layoutParams.height, false, 0);
        }

    }

    private MNC currentOperator() {
        if (operator == null) {
            operator = MNC.current();
        }
        return operator;
    }

    private void openPrivacyWebview(Activity activity, PrivacyLinks.LinkSpan ls) {
        // Started from the activity the link was tapped in, so the webview opens over that screen.
        Intent intent = new Intent(activity, PrivacyWebviewActivity.class);
        intent.putExtra("privacyProtocolUrl", ls.getUrl());
        intent.putExtra("privacyProtocolTitle", ls.getTitle());
        activity.startActivity(intent);
    }

    private void setupClickListeners(AuthViewConfig.Builder builder, ExtraLoginBuilder extraLogin) {
        final ExtraLoginBuilder.ExtraButton[] buttons = extraLogin.getExtraButtons();
        // The login button is always registered first, and extra buttons follow in array order.
        List<Integer> clickViews = new ArrayList<>();
        clickViews.add(R.id.ct_account_login_btn);

        if (buttons != null) {
            // At most the first three entries are registered, and null entries are skipped. With
            // five buttons only indexes 0 to 2 get taps; with two buttons the loop breaks at index
            // 2.
            for (int i = 0; i < 3; ++i) {
                if (i >= buttons.length) {
                    break;
                }

                ExtraLoginBuilder.ExtraButton button = buttons[i];
                if (button != null) {
                    clickViews.add(button.viewId);
                }
            }
        }

        builder.setViewClickListener(clickViews, new OnViewClickListener() {
            @Override
            public void onClick(final View view, final UiHandler handler) {
                final int id = view.getId();
                if (id == R.id.ct_account_login_btn) {
                    // 如果隐私协议选项被勾上，则无需打开协议弹窗
                    final CheckBox privacyCheckBox = (CheckBox) handler.findViewById(R.id.ct_auth_privacy_checkbox);
                    if (privacyCheckBox.isChecked()) {
                        handler.continueExecution();
                        return;
                    }

                    Activity activity = (Activity) view.getContext();
                    // If AppChecker reports the activity as not alive, the tap ends here without
                    // continueExecution, so login does not proceed on this tap.
                    if (!AppChecker.isActivityAlive(activity)) {
                        return;
                    }

                    new PrivacyPromptDialog(activity, extraLogin) {
                        @Override
                        public void onAgree() {
                            // Resumes the paused login, then ticks the box so later taps on this
                            // page skip the dialog.
                            handler.continueExecution();
                            privacyCheckBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyLinkClick(Activity activity, PrivacyLinks.LinkSpan link) {
                            openPrivacyWebview(activity, link);
                        }
                    }.show();
                } else if (buttons != null) {
                    // Scans the whole array, but ids past the first three were never registered
                    // and so never reach this point. The first entry with a matching viewId
                    // handles the tap.
                    for (ExtraLoginBuilder.ExtraButton button : buttons) {
                        if (button != null && id == button.viewId) {
                            button.listener.onClick(view);
                            return;
                        }
                    }
                }
            }
        });
    }
}
