/*
 * First step of the callback chain started by doRecharge. It carries the manager, order, activity
 * and dialog, which later callbacks read back through their references.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.Order;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.ProgressDialog;

class OrderCallback implements Callback<Void> {
    final RechargeManager manager;
    final Order order;
    final Activity activity;
    final ProgressDialog dialog;

    OrderCallback(RechargeManager manager, Order order, Activity activity,
                  ProgressDialog dialog) {
        this.manager = manager;
        this.order = order;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onResult(AlResult<Void> al) {
        // Code 0 means the pay-index request succeeded, and the balance fetch then leads on to
        // coupons and the white-list check. Any other code closes the dialog, passes the code to
        // the auth-failure handler and ends the recharge with this result.
        if (al.code() == 0) {
            manager.session.balance().fetchBalance(new BalanceCallback(OrderCallback.this));
        } else {
            dialog.dismiss();
            AccountActions.onAuthFailed(activity, al.code(), al.message());
            manager.onRechargeResult(al);
        }
    }
}
