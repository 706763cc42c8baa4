/*
 * Shows the one-key login screen with the masked phone number, the privacy agreement and optional
 * extension buttons. It turns the user's choice into a result for the Wo login callback.
 * parseIntent must run before the layout is set. It loads the masked number and access code from
 * the intent, and the UI options and callback from the current WoLogin. The login, back and
 * other-way actions all go through finishWithResult. That method resets the button's loading
 * state, sends the access code on success or an error code otherwise, and decides whether to
 * close.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.R;
import cn.m4399.operate.ExtendViewBinder;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacyTextBuilder;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;

public class WoLoginActivity extends FragmentActivity {

    /**
     * Intent keys shared with WoLogin.startLoginActivity.
     */
    static final String KEY_PHONE_NO = "WoLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_ACCESS_CODE = "WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE";

    private static final int CODE_SUCCESS = 0;
    /**
     * Reported when the user backs out; finishWithResult always closes the screen for this code,
     * as it does for 80201.
     */
    private static final int CODE_CANCELED = 80200;

    private Callback<String> loginListener;
    private ExtraLoginBuilder uiConfig;

    private String phoneNo;
    private String accessCode;

    /**
     * Time of the last accepted login tap, used by tryLogin to ignore repeats.
     */
    private long lastClickTime;

    private void setupPrivacyText() {
        TextView tv = findViewById(R.id.ct_auth_privacy_text);
        PrivacyTextBuilder builder = new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View linkedView) {
                return WoLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity act, PrivacyLinks.LinkSpan link) {
                WoLoginActivity.this.showAgreement(link);
            }
        };
        // Links in the agreement text open in a full-screen HTML dialog through showAgreement. The
        // movement method makes the spans clickable, and the transparent highlight hides the tap
        // tint.
        tv.setText(builder.buildText(uiConfig));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initViews() {
        bindClick(R.id.ct_account_nav_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bindClick(R.id.ct_account_other_login_way, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing another login way reports failure code 80201, which always closes the
                // screen.
                finishWithResult(new AlResult<Void>(80201, false, R.string.unicom_message_80201));
            }
        });

        ImageView logo = findViewById(R.id.ct_account_app_logo);
        // A configured logo wins. Otherwise the layout's own drawable is kept, and only an empty
        // view gets the carrier default.
        if (uiConfig.getAppLogo() != 0) {
            logo.setImageResource(uiConfig.getAppLogo());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(MNC.current().defaultAppLogo());
        }

        ((TextView) findViewById(R.id.ct_account_insensitive_phone)).setText(phoneNo);

        TextView brandView = findViewById(R.id.ct_account_brand_view);
        brandView.setText(R.string.unicom_label_service_provider);
        brandView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.unicom_account_brand_logo), null, null,
                null);

        bindClick(R.id.ct_account_login_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkBox = findViewById(R.id.ct_auth_privacy_checkbox);
                // With the box unchecked, the prompt's agree action both logs in and ticks the
                // box, so a later tap needs no second prompt.
                if (checkBox.isChecked()) {
                    tryLogin();
                } else {
                    new PrivacyPromptDialog(WoLoginActivity.this, uiConfig) {
                        @Override
                        public void onAgree() {
                            tryLogin();
                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyLinkClick(Activity act, PrivacyLinks.LinkSpan link) {
                            WoLoginActivity.this.showAgreement(link);
                        }
                    }.show();
                }
            }
        });
        setupPrivacyText();

        // Extension views
        ViewGroup container = findViewById(R.id.ct_account_extend_view_container);
        ExtendViewBinder.bindButtons(container, uiConfig.getExtraButtons());

        CheckBox checkBox = findViewById(R.id.ct_auth_privacy_checkbox);
        // The initial state comes from the options, so the prompt appears only when this is false
        // and the user has not ticked the box.
        checkBox.setChecked(uiConfig.isPrivacyChecked());

        OneKeyLogin.getInstance().getLoginStatus().bindLabels(this);
    }

    private void showLoading() {
        findViewById(R.id.ct_account_login_btn).setEnabled(false);
        findViewById(R.id.ct_account_login_text).setVisibility(View.GONE);
        ImageView loadingView = findViewById(R.id.ct_account_login_loading);
        loadingView.setVisibility(View.VISIBLE);
        Animation loadAnim = AnimationUtils.loadAnimation(this, R.anim.ct_account_rotate_anim_iv);
        loadingView.startAnimation(loadAnim);
    }

    private boolean isOtherLoginWayShown() {
        View otherWay = findViewById(R.id.ct_account_other_login_way);
        return otherWay != null && otherWay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish plays the options' finish animations, matching the start animations WoLogin
        // applied when opening the screen.
        overridePendingTransition(uiConfig.getFinishEnterAnim(), uiConfig.getFinishExitAnim());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A back press is reported as cancellation with code 80200.
        finishWithResult(new AlResult<Void>(CODE_CANCELED, false, R.string.unicom_message_80200));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since uiConfig supplies the layout id.
        parseIntent();
        setContentView(uiConfig.getLayoutId());
        initViews();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(KEY_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_ACCESS_CODE);
        }
        // A missing or empty number is replaced by a placeholder string, so the number label is
        // never blank.
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(R.string.ct_account_label_desensitise_phone_no_default);
        }

        // Relies on the current carrier implementation being WoLogin; any other type makes this
        // cast throw ClassCastException.
        WoLogin impl = (WoLogin) OneKeyLogin.getInstance().getCurrentImpl();
        uiConfig = impl.getLoginOptions();
        loginListener = impl.getCallback();
    }

    private void showAgreement(PrivacyLinks.LinkSpan link) {
        new HtmlFullScreenDialog(this, link.getUrl(), new AbsDialog.DialogParams().setTitle(link.getTitle()))
                .show();
    }

    private void tryLogin() {
        long thisClickTime = System.currentTimeMillis();
        // To avoid repeating click in 0.5s
        if (thisClickTime - lastClickTime > 500) {
            lastClickTime = thisClickTime;

            showLoading();
            finishWithResult(AlResult.OK);
        }
    }

    private void finishWithResult(AlResult<Void> result) {
        // The loading state is reset first, so the button is usable again if the screen stays open
        // after a failure.
        findViewById(R.id.ct_account_login_btn).setEnabled(true);
        findViewById(R.id.ct_account_login_text).setVisibility(View.VISIBLE);
        ImageView loadingView = findViewById(R.id.ct_account_login_loading);
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        final long code = result.code();
        final Callback<String> callback = loginListener;
        // Without a callback only a toast is shown; the closing logic below still runs.
        if (callback == null) {
            Toast.makeText(this, R.string.m4399_login_error_no_login_listener,
                    Toast.LENGTH_SHORT).show();
        } else if (code == CODE_SUCCESS) {
            // On success the callback receives the access code from the intent as its data, and
            // LoginResultTask stores it as the access token.
            callback.onResult(
                    new AlResult<>(result.code(), true, "success", accessCode));
        } else {
            // Failures carry an empty string as data, together with the original code and message.
            callback.onResult(new AlResult<>(result.code(), false, result.message(), ""));
        }

        // Success, other-way and cancel always close the screen. Any other failure closes it only
        // when the options ask for it and the other-way link is not visible.
        if (code == CODE_SUCCESS) {
            finish();
        } else if (code == 80201 /* other way */
                || code == CODE_CANCELED /*  back pressed */
                || (uiConfig.isFinishOnFailure() && !isOtherLoginWayShown())) {
            finish();
        }
    }

    /**
     * Makes the view clickable and focusable before attaching the listener, so views declared as
     * neither in the layout still respond.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }
}
