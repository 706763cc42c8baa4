/*
 * Abstract dialog that shows privacy text with cancel and confirm buttons, using the layout id
 * from ExtraLoginBuilder. onCreate wires cancel to dismiss and confirm to onAgree followed by
 * dismiss. It fills the privacy TextView with clickable text from PrivacyTextBuilder, whose link
 * clicks reach onPrivacyLinkClick along with the owner Activity. Subclasses supply onAgree and
 * onPrivacyLinkClick.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.R;

public abstract class PrivacyPromptDialog extends Dialog {

    private final int layoutId;
    private final ExtraLoginBuilder config;

    public PrivacyPromptDialog(@NonNull Activity context,
                               ExtraLoginBuilder config) {
        super(context, R.style.ct_account_dialog_theme);
        // The layout has to contain the cancel, confirm and privacy views that onCreate looks up;
        // a missing one makes that lookup return null and the call on it throw.
        this.layoutId = config.getPrivacyDialogLayoutId();
        this.config = config;
        // Stored so the link builder hands link clicks the Activity itself rather than the
        // dialog's themed context.
        setOwnerActivity(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        findViewById(R.id.ct_account_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ct_account_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onAgree runs while the dialog is still showing; dismiss follows.
                onAgree();
                dismiss();
            }
        });
        TextView privacy = (TextView) findViewById(R.id.ct_account_dialog_privacy);
        // LinkMovementMethod lets the spans in the text receive clicks, and the transparent
        // highlight removes the colored background a tapped link would otherwise get.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        privacy.setText(new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View widget) {
                return getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity widget, PrivacyLinks.LinkSpan span) {
                onPrivacyLinkClick(widget, span);
            }
        }.buildText(config));
    }

    public abstract void onAgree();

    public abstract void onPrivacyLinkClick(Activity context, PrivacyLinks.LinkSpan link);
}
