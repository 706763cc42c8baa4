/*
 * Second step of the order chain. Once the balance fetch returns, whatever its outcome, it loads
 * new-payment coupons for the order amount and passes control on to WhiteListCallback.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class BalanceCallback implements Callback<Double> {
    final OrderCallback orderCallback;

    BalanceCallback(OrderCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void onResult(AlResult<Double> al) {
        // 加载代金券
        orderCallback.manager.getCouponProvider().loadNewPayCoupon(
                orderCallback.order.money(), new WhiteListCallback(BalanceCallback.this));
    }
}
