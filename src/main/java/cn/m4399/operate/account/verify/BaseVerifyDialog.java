/*
 * Base class for the full-screen verification dialogs. The constructor forces the caller's params
 * to a width resource of -1 and a fullscreen no-title theme, and keeps the caller's callback for
 * subclasses to report through. initEvents adapts the window to full screen and adds a title bar
 * whose back button closes the dialog and reports a cancelled result, so subclasses that override
 * initEvents call super first.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavBar;

abstract class BaseVerifyDialog extends AbsDialog {
    protected final Callback<RetValue> callback;

    public BaseVerifyDialog(@NonNull Activity activity, DialogParams params,
                            Callback<RetValue> callback) {
        super(activity, params.setWidthRes(-1).setStyle(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
        DeviceHelper.adaptDialogFullScreen(this);

        // 标题栏
        new NavBar(findViewById(R.id.m4399_fragment_container))
                .setTitle(R.string.m4399_ope_verify_dialog_title)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling AbsDialog's dismiss directly skips any dismiss override in this
                        // class or its subclasses. The callback then receives code 3, not
                        // successful, with the cancelled message.
                        BaseVerifyDialog.super.dismiss();
                        callback.onResult(new AlResult<RetValue>(3, false,
                                R.string.m4399_ope_verify_cancelled));
                    }
                });
    }

}
