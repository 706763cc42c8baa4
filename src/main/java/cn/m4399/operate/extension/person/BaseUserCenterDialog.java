/*
 * Base for full-width, cancelable user-center dialogs that close as a group. Each instance
 * registers a broadcast receiver on its owner activity when it is constructed, and any close
 * broadcast sent through DialogHelper dismisses it. Dismissing unregisters that receiver, and a
 * tap on the root layout sends the broadcast, so every open dialog of this kind closes, not just
 * the tapped one.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.support.app.AbsDialog;

abstract class BaseUserCenterDialog extends AbsDialog {
    private BroadcastReceiver dismissReceiver;
    protected RelativeLayout rootLayout;

    BaseUserCenterDialog(@NonNull Activity activity, AbsDialog.DialogParams showOptions) {
        // Cancelable, match-parent width, the animation and the theme are set on the passed params
        // before the base constructor reads them. Any values the caller chose for these are
        // overwritten.
        super(activity, showOptions.setCancelable(true)
                .setAnimation(R.style.m4399_Operate_Anim_UserCenterDialog)
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setStyle(R.style.m4399_Operate_UserCenterDialog_Theme));
        // The owner activity has to be set before registering, because dismiss() and closeSelf()
        // read it to unregister and to broadcast.
        setOwnerActivity(activity);
        registerDismissReceiver(activity);
    }

    private void registerDismissReceiver(Activity activity) {
        activity.registerReceiver(dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    BaseUserCenterDialog.this.dismiss();
                } catch (Throwable e) {
                    // Anything thrown while dismissing is printed and swallowed, so it does not
                    // propagate out of the receiver.
                    e.printStackTrace();
                }
            }
        }, DialogHelper.createCloseFilter());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the field makes a second dismiss skip unregistering. Unregistering a receiver
        // that is no longer registered would throw.
        if (dismissReceiver != null) {
            getOwnerActivity().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {
        rootLayout = (RelativeLayout) findViewById(R.id.m4399_ope_id_rl_parent);
        // Tapping the root layout closes every user-center dialog through the broadcast, not only
        // this one.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        DialogHelper.applyPadding(getOwnerActivity(), rootLayout, false);
    }

    protected void closeSelf() {
        DialogHelper.sendCloseBroadcast(getOwnerActivity());
    }
}
