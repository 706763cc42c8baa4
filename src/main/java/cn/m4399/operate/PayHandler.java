/*
 * Implementations are called with pay first. resume gets its own callback and is the point where a
 * handler may report a status once the player is back.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.Callback;

/**
 * Drives the payment of one channel: pay starts it, pause and resume follow the cashier page while
 * the player pays in another app or page.
 */
public interface PayHandler {
    void pay(FragmentActivity activity, PayOrder order, Callback<PayStatus> callback);

    void pause();

    void resume(Callback<PayStatus> callback);
}
