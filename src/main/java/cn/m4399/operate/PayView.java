/*
 * Declares the callbacks a payment view implements: showing and hiding, loading and retry,
 * receiving payment info, results and errors, and telling whether it is active.
 */
package cn.m4399.operate;

interface PayView {
    void onShow2();

    void onHide();

    void setLoading(boolean isLoading);

    void onRetry();

    void onPayInfo(FloatConfig.FloatEvent configReport);

    void onPayResult(FloatConfig.FloatEvent cbInfo, FloatConfig.FloatState state);

    void onPayError(FloatConfig.FloatCallback error);

    boolean isActive();
}
