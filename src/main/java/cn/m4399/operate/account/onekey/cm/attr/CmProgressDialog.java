/*
 * Modal loading dialog with a spinning icon. It cannot be cancelled by touching outside or through
 * normal cancel handling. It inflates a fixed loading layout in onCreate, then sets the icon and
 * starts the rotation each time window focus changes.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.R;

public class CmProgressDialog extends AlertDialog {
    /**
     * Drawable resource for the spinning image, applied in onWindowFocusChanged.
     */
    private final int imageResId;

    public CmProgressDialog(Context context, int loadingImageRes) {
        super(context);
        this.imageResId = loadingImageRes;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Releasing any key dismisses the dialog directly. The back key is then reported
                // as handled, so default back handling does not run.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_UP:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umcsdk_loading_alert);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView loginLoadingIv = (ImageView) findViewById(R.id.ct_account_login_loading);
        loginLoadingIv.setImageResource(imageResId);
        loginLoadingIv.startAnimation(AnimationUtils.loadAnimation(CmProgressDialog.this.getContext(),
                R.anim.ct_account_rotate_anim_iv));// 登录中图标动画
    }
}
