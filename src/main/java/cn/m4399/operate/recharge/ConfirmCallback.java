/*
 * Last step of the order chain, fed by the white-list check. It reaches the original OrderCallback
 * through the chained references and closes the progress dialog if the activity is still alive. It
 * then opens the channel page on success, or ends the recharge with code 5 and the check's
 * message.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;

class ConfirmCallback implements Callback<Boolean> {
    final WhiteListCallback whiteListCallback;

    ConfirmCallback(WhiteListCallback whiteListCallback) {
        this.whiteListCallback = whiteListCallback;
    }

    @Override
    public void onResult(AlResult<Boolean> al) {
        OrderCallback cb = whiteListCallback.balanceCallback.orderCallback;

        if (AppChecker.isActivityAlive(cb.activity)) {
            cb.dialog.dismiss();
        }

        if (al.success()) {
            cb.manager.openChannelPage(cb.activity);
        } else {
            cb.manager.onRechargeResult(
                    new AlResult<Void>(5, false, al.message()));
        }
    }
}
