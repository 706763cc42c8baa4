/*
 * An action dialog that closes itself when its host activity receives a broadcast with
 * CLOSE_ACTION, and that always defers its real dismissal by 800 ms.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class CloseDialog extends ActionDialog {

    /**
     * Built once, when the class loads, from the game key, so the operate config must be available
     * before this class is first used; only broadcasts carrying the same game key's action reach
     * these dialogs.
     */
    public final static String CLOSE_ACTION = "close.secondary.dialog" + OperateCenter.getInstance().getConfig().getGameKey();

    public CloseDialog(@NonNull Activity host, AbsDialog.DialogParams params) {
        super(host, params);

        setOwnerActivity(host);
        // The receiver is registered on the host activity at construction and remains until
        // dismiss.
        registerCloseReceiver(host);
    }

    private BroadcastReceiver receiver;

    @Override
    protected void initEvents() {
    }

    @Override
    public void dismiss() {
        // Unregistering happens at most once, because the field is cleared and a second dismiss
        // skips it.
        if (receiver != null) {
            getOwnerActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CloseDialog.super.dismiss();
                } catch (Exception e) {
                    // Any exception from the delayed dismissal is printed rather than thrown.
                    e.printStackTrace();
                }
            }
        }, 800);
    }

    private void registerCloseReceiver(Activity host) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A broadcast takes the same dismiss path, so it also unregisters this
                    // receiver.
                    dismiss();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        host.registerReceiver(receiver, filter);
    }


}
