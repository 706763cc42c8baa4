/*
 * Shows a user center web page in a dialog and closes it on a shared close broadcast. The
 * constructor registers a receiver on the owner activity with DialogHelper's close filter, and
 * dismiss unregisters it, so the registration lasts from construction until the first dismiss.
 * closeAll sends that broadcast, and this dialog's own receiver gets it too, so the dialog closes
 * along with every other one.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * Web page dialog of the user center. It joins the close broadcast: one broadcast dismisses
 * every such dialog still showing.
 */
public class BaseHtmlCloseDialog extends HtmlDialog {
    private final boolean fullscreen;
    private final int navMode;
    private BroadcastReceiver closeReceiver;

    /**
     * @param navMode 0: navigation bar above the page, others: none
     */
    public BaseHtmlCloseDialog(@NonNull Activity activity, boolean fullscreen, String url, int navMode) {
        // The bar is made here in initViews, so subclasses can bind it there; HtmlDialog gets none.
        super(activity, url, 2, new DialogParams()
                .setLayout(R.layout.m4399_ope_uc_corner_html)
                .setCancelable(true)
                .setAnimation(R.style.m4399_Operate_Anim_UserCenterDialog)
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setStyle(fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                        : R.style.m4399_Operate_UserCenterDialog_Theme));
        this.fullscreen = fullscreen;
        this.navMode = navMode;
        // Set before the receiver is registered and before any view is built, because initViews,
        // dismiss and closeAll all read the activity back through getOwnerActivity.
        setOwnerActivity(activity);
        activity.registerReceiver(closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything dismiss throws is printed and stays inside onReceive.
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, DialogHelper.createCloseFilter());
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (navMode == 0) {
            ((ViewStub) findViewById(R.id.m4399_webview_stub_outside_nav)).inflate();
        }
        View parent = findViewById(R.id.m4399_ope_id_rl_parent);
        // A tap beside the page closes every user center dialog.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAll();
            }
        });
        // fullscreen picks both the theme chosen above and the padding applied here.
        DialogHelper.applyPadding(getOwnerActivity(), parent, fullscreen);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check and the reset make a second dismiss skip unregistering, since
        // unregistering the same receiver twice throws IllegalArgumentException.
        if (closeReceiver != null) {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    protected void reload() {
        ((WebView) webView.findViewById(R.id.m4399_native_webview)).reload();
    }

    protected void closeAll() {
        DialogHelper.sendCloseBroadcast(getOwnerActivity());
    }
}
