/*
 * Shows the manual-check dialog built from a ManualCheckInfo: an account row, title, warning, tip,
 * two entry links, an optional review entry and an ignore line. onCreate looks up the views, fills
 * them, hides empty parts, attaches click handlers and applies the info's dim amount. The close
 * and confirm handlers come from the caller and are read in onCreate, so setCloseListener and
 * setConfirmListener must be called before the first show. Plain clicks on the review, foreign and
 * link entries open full-screen web pages in OperateActivity with user credentials added, and
 * label link clicks go to LabelClickHandler.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ManualCheckInfo;
import cn.m4399.operate.R;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;

class ManualCheckDialog extends CloseDialog implements View.OnClickListener, Callback<String> {
    private final ManualCheckInfo info;
    /**
     * Read only in bindClickListeners during onCreate, so a value set after the dialog is created
     * has no effect.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener confirmListener;

    private TouchListener touchListener;

    ManualCheckDialog(Activity activity, ManualCheckInfo info) {
        super(activity, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_auth_manual_check_dialog)
                .setWidthRes(R.dimen.m4399_ope_aga_guest_auth_w));
        setOwnerActivity(activity);
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);

        // Sub views
        // close: img + link
        final ImageView ivClose = findViewById(R.id.m4399_ope_id_iv_close);
        // account id: text
        final LinearLayout llAccount = findViewById(R.id.m4399_ope_id_ll_account);
        final TextView tvAccount = findViewById(R.id.m4399_ope_id_tv_account);
        // title: html + link
        final AlignTextView aTvTitle = findViewById(R.id.m4399_ope_id_atv_title);
        final AlignTextView aTvWarn = findViewById(R.id.m4399_ope_id_atv_warn_tip);
        final AlignTextView aTvTip = findViewById(R.id.m4399_ope_id_atv_tip);
        // 'View review' && 'Feedback'
        final AlignTextView aTvForeign = findViewById(R.id.m4399_ope_id_atv_foreign);
        final AlignTextView aTvLink = findViewById(R.id.m4399_ope_id_atv_link);
        final TextView tvReview = findViewById(R.id.m4399_ope_id_tv_review);
        final AlignTextView aTvDestroy = findViewById(R.id.m4399_ope_id_atv_destroy);

        bindTextViews(ivClose, llAccount, tvAccount,
                aTvTitle, aTvWarn, aTvTip,
                tvReview, aTvForeign, aTvLink, aTvDestroy);

        bindClickListeners(ivClose, llAccount, aTvTitle, aTvWarn, aTvTip,
                tvReview, aTvLink, aTvForeign, aTvDestroy);

        // info.dimAmount goes straight into the window's dimAmount, where 0 means no dimming and 1
        // means fully dark.
        setDimAmount(info.dimAmount);
    }

    private void bindTextViews(ImageView ivClose, LinearLayout llAccount, TextView tvAccount,
            AlignTextView aTvTitle, AlignTextView aTvWarn, AlignTextView aTvTip, TextView tvReview,
            AlignTextView aTvForeign, AlignTextView aTvLink, AlignTextView aTvIgnore) {
        // The close icon shows only when its link is non-empty, although a tap on it goes to
        // closeListener rather than to that link.
        ivClose.setVisibility(TextUtils.isEmpty(info.closeButton.link) ? View.GONE : View.VISIBLE);
        final ManualCheckInfo.AccountInfo account = info.account;
        // INVISIBLE keeps the row's space in the layout when the account is hidden.
        llAccount.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(account.text);
        aTvTitle.updateLabel(info.title, R.color.m4399_ope_color_333333, 3f, 15);
        // warning tip
        final ImageView ivWarnTip = findViewById(R.id.m4399_ope_id_iv_warn_tip);
        aTvWarn.updateLabel(info.warnTip, R.color.m4399_ope_color_ff5b45, 2f, 12);
        ivWarnTip.setVisibility(info.warnLevel == 1 ? View.VISIBLE : View.GONE);
        // The warning container reads its children's visibility after updateLabel, so it must come
        // after both are set. It hides only when neither the icon nor the text is shown, and
        // warnLevel 1 is the only value that shows the icon.
        findViewById(R.id.m4399_ope_id_ll_warn_tip).setVisibility(
                ivWarnTip.getVisibility() == View.VISIBLE
                        || aTvWarn.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        aTvTip.updateLabel(info.tip, R.color.m4399_ope_color_bbbbbb, 2f, 13);
        // entries.
        final int colorPrimary = R.color.m4399_ope_color_primary;
        aTvForeign.updateLabel(info.foreign.text, colorPrimary, 2f, 13);
        aTvLink.updateLabel(info.link.text, colorPrimary, 2f, 13);
        // The divider appears only when both entries are visible, and their container when at
        // least one is. For example, a visible foreign entry with a hidden link shows the
        // container but no divider.
        findViewById(R.id.m4399_ope_id_view_line).setVisibility(
                aTvForeign.getVisibility() == View.VISIBLE && aTvLink.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        findViewById(R.id.m4399_ope_id_ll_link).setVisibility(
                aTvForeign.getVisibility() == View.VISIBLE || aTvLink.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        // Empty or null review text removes the review entry entirely.
        setTextOrHide(tvReview, info.review.text);

        // ignore
        aTvIgnore.updateLabel(info.destroy.text, R.color.m4399_ope_color_bbbbbb, 2f, 11);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // info.review.url is used as a format string, and its placeholders receive the uid, the
        // access token and the game id, in that order.
        if (v.getId() == R.id.m4399_ope_id_tv_review) {
            // 内审 review
            final SdkProvider sdkProvider = SdkProvider.getInstance();
            final UserModel user = sdkProvider.getUser();
            HtmlFullScreenFragment54.builder()
                    .fragment(ForeignFragment.class)
                    .orientation(Configuration.ORIENTATION_PORTRAIT)
                    .url(String.format(info.review.url,
                            user.uid, user.accessToken, sdkProvider.getRuntimeConfig().appInfo.gameId))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == R.id.m4399_ope_id_atv_foreign) {
            // 外团 tip
            final SdkProvider sdkProvider = SdkProvider.getInstance();
            final UserModel user = sdkProvider.getUser();
            HtmlFullScreenFragment54.builder()
                    .fragment(ForeignFragment.class)
                    .orientation(Configuration.ORIENTATION_PORTRAIT)
                    .url(String.format(info.foreign.link,
                            user.uid, user.accessToken, sdkProvider.getRuntimeConfig().appInfo.gameId))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == R.id.m4399_ope_id_atv_link) {
            // The feedback page gets udid, uid and access token appended with '&'. Any other URL,
            // and a null one, is passed on unchanged.
            String url = info.link.link;
            if (url != null && isFeedbackUrl(url)) {
                url += "&udid=" + SdkProvider.getInstance().getUdid();
                url += "&uid=" + SdkProvider.getInstance().getUser().uid;
                url += "&accessToken=" + SdkProvider.getInstance().getUser().accessToken;
            }
            HtmlFullScreenFragment54.builder()
                    .fragment(UCFragment.class)
                    .orientation(Configuration.ORIENTATION_PORTRAIT)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    /**
     * True only for an http or https URL on the fixed feedback host whose path starts with
     * /feedback/. Scheme and host are compared without case, but the path is not. A URL with no
     * path gives null and therefore false.
     */
    private static boolean isFeedbackUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "my.gameportal.example".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/feedback/");
    }

    private void setTextOrHide(TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    /**
     * Reads, changes and writes back the window attributes, because changing the returned object
     * alone does not reach the window.
     */
    private void setDimAmount(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = alpha;
        window.setAttributes(lp);
    }

    private void bindClickListeners(ImageView ivClose, LinearLayout llAccount,
            AlignTextView aTvTitle, AlignTextView aTvWarn, AlignTextView aTvTip, TextView tvReview,
            AlignTextView aTvLink, AlignTextView aTvForeign, AlignTextView aTvIgnore) {
        // These are the values held when onCreate runs, and a null listener leaves the view with
        // no click handler.
        ivClose.setOnClickListener(closeListener);
        llAccount.setOnClickListener(confirmListener);
        // aTvLink and aTvForeign are registered both for plain clicks, routed to onClick, and for
        // label clicks, routed to onResult.
        aTvLink.setOnClickListener(this);
        tvReview.setOnClickListener(this);
        aTvForeign.setOnClickListener(this);
        aTvTitle.setOnALabelClick(this);
        aTvWarn.setOnALabelClick(this);
        aTvTip.setOnALabelClick(this);
        aTvLink.setOnALabelClick(this);
        aTvForeign.setOnALabelClick(this);
        aTvIgnore.setOnALabelClick(this);
    }

    ManualCheckDialog setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    ManualCheckDialog setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    /**
     * Unlike the close and confirm listeners, this one is read on every touch, so it can be set at
     * any time.
     */
    ManualCheckDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> out) {
        LabelClickHandler.handle(getOwnerActivity(), this, out.data());
    }
}
