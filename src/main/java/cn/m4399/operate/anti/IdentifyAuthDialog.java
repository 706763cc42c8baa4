/*
 * Builds the real-name verification dialog from an AuthDialogModel: labels, hints, links and
 * button texts, with each element hidden when its text is empty. Submitting sends the name and ID
 * to RealNameVerifier and shows any failure message in the warning row. The link views open
 * full-screen pages in OperateActivity, and label clicks go to LabelClickHandler. The close,
 * account, touch and result-callback setters must be called before show(), because onCreate reads
 * or binds them once.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.R;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.DialogContent;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.component.SimpleTextWatcher;
import cn.m4399.operate.support.app.AbsDialog;

class IdentifyAuthDialog extends CloseDialog implements View.OnClickListener, Callback<String> {
    private final AuthDialogModel authConfig;
    private View.OnClickListener closeClickListener;
    private View.OnClickListener accountClickListener;

    /**
     * Called with AlResult.OK after a successful verification, but only if it was set before
     * onCreate.
     */
    private Callback<Void> resultCallback;
    /**
     * Snapshot taken in onCreate. It also selects callbackAccountButton over accountButton.
     */
    private boolean hasResultCallback;
    private TouchListener touchListener;
    private ImageView warnIcon;
    private AlignTextView warnTipView;
    private TextView commitButton;
    private EditText nameInput;
    private EditText identifyInput;

    /**
     * Setting the owner activity lets getOwnerActivity() supply a context to the verifier and to
     * the page launches.
     */
    IdentifyAuthDialog(Activity activity, AuthDialogModel authConfig) {
        super(activity, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_auth_dialog)
                .setWidthRes(R.dimen.m4399_ope_aga_guest_auth_w));
        setOwnerActivity(activity);
        this.authConfig = authConfig;
    }

    @Override
    public void onClick(View v) {
        // The dialog passes itself as the label callback. On failure with a non-empty message, the
        // message replaces the warning text in red. The warning row is then recomputed with the
        // same either-visible rule applyConfig uses.
        if (v.getId() == R.id.m4399_ope_id_tv_commit) {
            RealNameVerifier.verifyIdentity(
                    getOwnerActivity(),
                    nameInput.getText().toString(),
                    identifyInput.getText().toString(),
                    this, null,
                    new Callback<RealNameVerifier.IdCardInfo>() {
                        @Override
                        public void onResult(AlResult<RealNameVerifier.IdCardInfo> result) {
                            if (result.success()) {
                                if (hasResultCallback) {
                                    resultCallback.onResult(AlResult.OK);
                                }
                                ActivityUtils.showToast(result.message());
                            } else {
                                if (!TextUtils.isEmpty(result.message())) {
                                    warnTipView.updateLabelAndInvalidate(result.message(),
                                            R.color.m4399_ope_color_ff5b45, 2, 12);
                                    findViewById(R.id.m4399_ope_id_ll_warn_tip)
                                            .setVisibility(warnIcon.getVisibility() == View.VISIBLE
                                                    || warnTipView.getVisibility() == View.VISIBLE
                                                    ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    });
        } else if (v.getId() == R.id.m4399_ope_id_atv_foreign) {
            // String.format fills the template's placeholders in order: uid, access token, then
            // game key.
            SdkProvider sdk = SdkProvider.getInstance();
            UserModel user = sdk.getUser();

            HtmlFullScreenFragment54.builder().fragment(ForeignFragment.class)
                    .orientation(1)
                    .url(String.format(
                            authConfig.foreignLink.url,
                            user.uid,
                            user.accessToken,
                            sdk.getRuntimeConfig().gameConfig.gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == R.id.m4399_ope_id_atv_link) {
            // udid, uid and access token are appended only for URLs that pass isFeedbackUrl. They
            // are joined with '&', which assumes the URL already has a query. Any other URL opens
            // unchanged.
            final DialogContent q = authConfig.helpLink;
            boolean isWantSend = isFeedbackUrl(q.url);
            String urlWithUser = isWantSend
                    ? q.url +
                    "&udid=" + SdkProvider.getInstance().getUdid() +
                    "&uid=" + SdkProvider.getInstance().getUser().uid +
                    "&accessToken=" + SdkProvider.getInstance().getUser().accessToken
                    : q.url;

            HtmlFullScreenFragment54.builder().fragment(UCFragment.class)
                    .orientation(1)
                    .url(urlWithUser)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside do not close the dialog, so it closes only through the close action or
        // other button actions.
        setCanceledOnTouchOutside(false);

        // Later calls to setResultCallback change neither this flag nor the account button already
        // chosen.
        hasResultCallback = resultCallback != null;

        ImageView closeIconView = findViewById(R.id.m4399_ope_id_iv_close);
        LinearLayout accountView = findViewById(R.id.m4399_ope_id_ll_account);
        TextView accountTipView = findViewById(R.id.m4399_ope_id_tv_account);
        AlignTextView tapTipView = findViewById(R.id.m4399_ope_id_atv_title);
        warnTipView = findViewById(R.id.m4399_ope_id_atv_warn_tip);
        TextView nameTipView = findViewById(R.id.m4399_ope_id_tv_name);
        TextView idCardTipView = findViewById(R.id.m4399_ope_id_tv_identify);
        AlignTextView contentTipView = findViewById(R.id.m4399_ope_id_atv_tip);
        AlignTextView linkFgnView = findViewById(R.id.m4399_ope_id_atv_foreign);
        AlignTextView linkView = findViewById(R.id.m4399_ope_id_atv_link);
        commitButton = findViewById(R.id.m4399_ope_id_tv_commit);
        nameInput = findViewById(R.id.m4399_ope_id_edt_name);
        identifyInput = findViewById(R.id.m4399_ope_id_edt_identify);
        AlignTextView cancelView = findViewById(R.id.m4399_ope_id_atv_destroy);

        // applyConfig runs first because it also assigns warnIcon, which the verify-failure path
        // later reads.
        applyConfig(closeIconView, accountView, accountTipView, tapTipView, warnTipView,
                nameTipView, idCardTipView, contentTipView, linkFgnView, linkView, cancelView);
        bindListeners(closeIconView, accountView, tapTipView, warnTipView, contentTipView, linkView,
                linkFgnView, cancelView);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is forwarded, so each gesture is checked against the close area once.
        // The default handling still runs afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    private void applyConfig(ImageView closeIconView, LinearLayout accountView,
            TextView accountTipView, AlignTextView tapTipView,
            AlignTextView warnTipView, TextView nameTipView, TextView idCardTipView,
            AlignTextView contentTipView, AlignTextView linkFgnView,
            AlignTextView linkView, AlignTextView cancelView) {
        // close button
        closeIconView.setVisibility(TextUtils.isEmpty(authConfig.closeAction.type)
                ? View.GONE : View.VISIBLE);

        AuthDialogModel.AccountButton accountInfo = hasResultCallback
                ? authConfig.callbackAccountButton
                : authConfig.accountButton;
        boolean hasAccountPanel = accountInfo.visible;
        // INVISIBLE keeps the panel's space in the layout, whereas GONE would let the views around
        // it shift.
        accountView.setVisibility(hasAccountPanel ? View.VISIBLE : View.INVISIBLE);

        accountTipView.setText(accountInfo.text);

        tapTipView.updateLabel(authConfig.title, R.color.m4399_ope_color_333333, 3, 15);

        warnIcon = findViewById(R.id.m4399_ope_id_iv_warn_tip);
        warnTipView.updateLabel(authConfig.warnTip, R.color.m4399_ope_color_ff5b45, 2, 12);

        // The icon shows only for warnIconType 1. The row containing it stays visible if either
        // the icon or the text is visible.
        warnIcon.setVisibility(authConfig.warnIconType == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.m4399_ope_id_ll_warn_tip)
                .setVisibility(warnIcon.getVisibility() == View.VISIBLE
                        || warnTipView.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        setTextOrHide(nameTipView, authConfig.nameLabel);
        setTextOrHide(idCardTipView, authConfig.idCardLabel);
        // Each input copies its label's visibility, so an empty label hides both the label and its
        // field.
        nameInput.setVisibility(nameTipView.getVisibility());
        identifyInput.setVisibility(idCardTipView.getVisibility());

        nameInput.setHint(authConfig.nameHint);
        identifyInput.setHint(authConfig.idCardHint);

        contentTipView.updateLabel(authConfig.tip, R.color.m4399_ope_color_bbbbbb, 2, 13);

        linkFgnView.updateLabel(authConfig.foreignLink.title, R.color.m4399_ope_color_primary, 2, 13);
        linkView.updateLabel(authConfig.helpLink.title, R.color.m4399_ope_color_primary, 2, 13);
        // The divider needs both links visible. The link row needs at least one.
        findViewById(R.id.m4399_ope_id_view_line).setVisibility(
                linkFgnView.getVisibility() == View.VISIBLE
                        && linkView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(R.id.m4399_ope_id_ll_link).setVisibility(linkFgnView.getVisibility()
                == View.VISIBLE || linkView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // An empty commit text hides the submit button altogether.
        setTextOrHide(commitButton, authConfig.commitAction.text);

        cancelView.updateLabel(authConfig.cancelAction.text, R.color.m4399_ope_color_bbbbbb,
                2, 11);

    }

    IdentifyAuthDialog setAccountClickListener(View.OnClickListener clickListener) {
        accountClickListener = clickListener;

        return this;
    }

    /**
     * Accepts only http or https, in any letter case, with a path starting with "/feedback/" on
     * one fixed host or a subdomain of it. The leading dot in the suffix check stops a host that
     * only ends with the same letters from matching. A null URL, or one with no scheme, host or
     * path, returns false.
     */
    private static boolean isFeedbackUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (scheme == null || host == null || path == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        String lowerHost = host.toLowerCase(java.util.Locale.ROOT);
        boolean hostMatches = lowerHost.equals("my.portal.example")
                || lowerHost.endsWith(".my.portal.example");
        return hostMatches && path.startsWith("/feedback/");
    }

    /**
     * A null or empty content hides the view. Otherwise the view is shown with that text.
     */
    private void setTextOrHide(TextView view, String content) {
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(content);
        }
    }

    private void bindListeners(ImageView closeIconView, LinearLayout accountView,
            AlignTextView tapTipView, AlignTextView warnTipView, AlignTextView contentTipView,
            AlignTextView linkView, AlignTextView linkFgnView, AlignTextView cancelView) {
        // These listeners are read only here, so a setter called after show() has no effect. A
        // null listener leaves the view without a click handler.
        closeIconView.setOnClickListener(closeClickListener);

        accountView.setOnClickListener(accountClickListener);

        // One watcher serves both fields. Submit becomes enabled only while both the name and the
        // ID are non-empty.
        SimpleTextWatcher inputWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(identifyInput.getText()));
            }
        };
        nameInput.addTextChangedListener(inputWatcher);
        identifyInput.addTextChangedListener(inputWatcher);

        // Link and submit taps go to onClick, which tells the views apart by id.
        linkView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        linkFgnView.setOnClickListener(this);

        // Embedded label clicks in all six texts arrive at onResult.
        tapTipView.setOnALabelClick(this);
        warnTipView.setOnALabelClick(this);
        contentTipView.setOnALabelClick(this);
        linkView.setOnALabelClick(this);
        linkFgnView.setOnALabelClick(this);
        cancelView.setOnALabelClick(this);
    }

    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    IdentifyAuthDialog setCloseClickListener(View.OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
        return this;
    }

    IdentifyAuthDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    void setResultCallback(Callback<Void> resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Passes the clicked label's data, with this dialog, to LabelClickHandler.
     */
    @Override
    public void onResult(AlResult<String> result) {
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }
}
