/*
 * Builds a dialog with an optional title and up to two action buttons, all driven by the
 * DialogParams held by AbsDialog. initViews inflates only the button stubs that have text, either
 * literal or a string resource, hides the action area when neither has any, and inflates a
 * vertical divider only when both exist. A lone button is restyled with the single-button
 * background. setButtonAction wraps a DialogInterface listener so it receives this dialog and the
 * button constant.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

/**
 * A common action dialog box, with up to two different choices of operation.
 */
public abstract class ActionDialog extends AbsDialog {
    public ActionDialog(@NonNull Activity context, DialogParams params) {
        super(context, params);
    }

    /**
     * A resource id counts only when positive, so 0 means no text.
     */
    private boolean hasContent(CharSequence text, @StringRes int textRes) {
        return !TextUtils.isEmpty(text) || textRes > 0;
    }

    @Override
    protected void initViews() {
        if (null != params.title) {
            setTitle(params.title);
        }
        // When both title text and messageRes are set, the resource is applied last and is what
        // shows.
        if (params.messageRes > 0) {
            setTitle(params.messageRes);
        }
        // The title row is hidden only when there is neither non-empty title text nor a positive
        // resource id.
        boolean hideTitle = TextUtils.isEmpty(params.title) && params.messageRes <= 0;
        View title = findViewById(R.id.m4399_id_tv_dialog_title);
        if (null != title) {
            title.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
        }

        boolean hasNegative = hasContent(params.positiveText, params.positiveTextRes);
        if (hasNegative) {
            // The stub must be inflated before the button inside it can be found and filled.
            inflateStub(R.id.m4399_id_stub_negative_container);
            if (TextUtils.isEmpty(params.positiveText)) {
                setTextRes(R.id.m4399_id_tv_negative, params.positiveTextRes);
            } else {
                setText(R.id.m4399_id_tv_negative, params.positiveText);
            }
            if (null != params.positiveListener) {
                setButtonAction(R.id.m4399_id_tv_negative, DialogInterface.BUTTON_NEGATIVE, params.positiveListener);
            }
        }
        boolean hasPositive = hasContent(params.negativeText, params.negativeTextRes);
        if (hasPositive) {
            inflateStub(R.id.m4399_id_stub_positive_container);
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextRes(R.id.m4399_id_tv_positive, params.negativeTextRes);
            } else {
                setText(R.id.m4399_id_tv_positive, params.negativeText);
            }
            if (null != params.negativeListener) {
                setButtonAction(R.id.m4399_id_tv_positive, DialogInterface.BUTTON_POSITIVE, params.negativeListener);
            }
        }
        setViewVisibleOrGone(R.id.m4399_id_dialog_actions_container, hasNegative || hasPositive);
        // With both buttons the divider separates them; otherwise the remaining button gets the
        // single-button background.
        if (hasNegative && hasPositive) {
            // draw vertical divider
            inflateStub(R.id.m4399_id_stub_vertical_divider);
        } else {
            if (hasNegative) {
                // The stub was inflated above when hasNegative is true, so this view exists here.
                TextView btn = (TextView) findViewById(R.id.m4399_id_tv_negative);
                btn.setTextColor(ResourceUtils.getColorById(R.color.m4399_color_primary));
                btn.setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);
            }
            if (hasPositive) {
                View btn = findViewById(R.id.m4399_id_tv_positive);
                btn.setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);
            }
            // Neither button present.
            if (!hasNegative && !hasPositive) {
                // hide bottom button area
                View container = findViewById(R.id.m4399_id_ll_container);
                // Each view is null-checked because a layout may not contain it.
                if (null != container) {
                    container.setVisibility(View.GONE);
                }
                View divider = findViewById(R.id.m4399_id_divider);
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
            }
        }

        applyWindowWidth();
    }

    /**
     * 设置Dialog的按钮
     *
     * @param viewId   资源Id
     * @param listener The listener to register on button
     */
    protected void setButtonAction(final int viewId, final int which, final OnClickListener listener) {
        // A missing view is ignored; which is passed through so one listener can tell the buttons
        // apart.
        final View v = findViewById(viewId);
        if (null != v) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
