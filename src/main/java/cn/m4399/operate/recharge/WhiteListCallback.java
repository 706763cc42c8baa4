/*
 * Third step of the order chain, run after coupons load. On success it moves on to the white-list
 * check and ConfirmCallback. On failure it closes the dialog if the activity is alive and ends the
 * recharge with code 5 and the coupon loader's message.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;

class WhiteListCallback implements Callback<Void> {
    final BalanceCallback balanceCallback;

    WhiteListCallback(BalanceCallback balanceCallback) {
        this.balanceCallback = balanceCallback;
    }

    @Override
    public void onResult(AlResult<Void> al) {
        if (al.success()) {
            // 检查白名单
            balanceCallback.orderCallback.manager.whiteListChecker.checkWhiteList(
                    new ConfirmCallback(WhiteListCallback.this));
        } else {
            if (AppChecker.isActivityAlive(balanceCallback.orderCallback.activity)) {
                balanceCallback.orderCallback.dialog.dismiss();
            }
            balanceCallback.orderCallback.manager.onRechargeResult(
                    new AlResult<Void>(5, false, al.message())
            );
        }
    }
}
