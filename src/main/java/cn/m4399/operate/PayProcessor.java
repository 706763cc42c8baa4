/*
 * Shared flow for the concrete pay handlers. pay submits the order; on success it stores the
 * server's pay id, marks the shared recharge status with code 2 and records the order, then hands
 * off to the subclass through onSubmitted. Every status report goes through toStatus, which writes
 * into the one PayStatus owned by RechargeManager. launchTime ties a launch made by a subclass to
 * resume, which reports once per launch.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.post.PayOrderSubmitter;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

import org.json.JSONObject;

/**
 * Base of the pay handlers: submits the order to the pay server, keeps the order in the history
 * and the delivery queue, then hands off to the channel's way of paying (state 2 while the player
 * pays elsewhere). When the player comes back, the result is polled.
 */
public abstract class PayProcessor implements PayHandler {
    /**
     * Zero until the pay app or page is launched, and again once the return is reported.
     */
    protected long launchTime;

    @Override
    public void pay(final FragmentActivity activity, final PayOrder order,
                    final Callback<PayStatus> callback) {
        // The coupon goes to the server as the coupon_id extra, so it must be set before
        // submitOrder sends the order.
        if (order.hasCoupon()) {
            order.putExtra("coupon_id", order.getCouponId());
        }
        new PayOrderSubmitter().submitOrder(activity, order, new Callback<ConfigResponse>() {
            @Override
            public void onResult(AlResult<ConfigResponse> result) {
                // A submission failure reaches the caller as a status built from the submit
                // result, and nothing is recorded.
                if (!result.success()) {
                    callback.onResult(toStatus(result));
                    return;
                }
                JSONObject reply = result.data().getJson();
                order.setPayId(reply.optString("porder"));
                // The state and the record are written before the install check, so the order
                // stays in history even when checkInstalled fails.
                setState(2);
                record(order);

                String url = reply.optString("pay_url");
                // The default checkInstalled always succeeds. Handlers that need an app override
                // it, and a failed result becomes the status passed back.
                AlResult<Void> installed = checkInstalled(url);
                if (installed.success()) {
                    onSubmitted(activity, url, callback);
                } else {
                    callback.onResult(toStatus(installed));
                }
            }
        });
    }

    /**
     * The order is on the pay server under its pay id; url is where the player pays, if anywhere.
     */
    protected abstract void onSubmitted(FragmentActivity activity, String url,
                                        Callback<PayStatus> callback);

    @Override
    public void pause() {
    }

    @Override
    public void resume(Callback<PayStatus> callback) {
        // launchTime is cleared before the callback, so a second resume after one launch reports
        // nothing. While launchTime is 0, resume stays silent.
        if (launchTime > 0) {
            launchTime = 0;
            // Reports code 2 with the processing details message, wrapped as a successful result.
            callback.onResult(toStatus(new AlResult<Void>(2, true,
                    R.string.m4399_pay_status_processing_details)));
        }
    }

    protected AlResult<Void> checkInstalled(String url) {
        return AlResult.OK;
    }

    void setState(int state) {
        RechargeManager.getInstance().getStatus().withCode(state);
    }

    /**
     * Mutates and returns the shared status object, so each call overwrites the code and details
     * written by the call before.
     */
    AlResult<PayStatus> toStatus(AlResult<?> result) {
        PayStatus status = RechargeManager.getInstance().getStatus()
                .withCode(result.code()).withDetails(result.message());
        return new AlResult<>(result, status);
    }

    /**
     * Sends an event with code 3 under the action key. The intent and the exception go through
     * String.valueOf, so a null shows as the text null.
     */
    void reportError(Exception e, Intent intent, String action) {
        new EventBuilder()
                .key(action)
                .url(String.valueOf(intent))
                .detail(String.valueOf(e))
                .code(3)
                .report();
    }

    /**
     * Either store may be absent, and each is written only when RechargeManager has it.
     */
    private static void record(PayOrder order) {
        RechargeManager manager = RechargeManager.getInstance();
        if (manager.getHistoryCache() != null) {
            manager.getHistoryCache().add(order);
        }
        if (manager.getOrderHistory() != null) {
            manager.getOrderHistory().append(order);
        }
    }
}
