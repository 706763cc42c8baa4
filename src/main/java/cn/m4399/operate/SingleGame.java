/*
 * Holds only the delivery callback type. The private constructor keeps the class itself from being
 * instantiated.
 */
package cn.m4399.operate;

/**
 * Single-player games take their paid goods from the SDK instead of from a game server.
 */
public final class SingleGame {
    private SingleGame() {
    }

    /**
     * Told once per paid order, on the main thread.
     */
    public interface OnDeliveringGoodsListener {
        void onDeliveringGoods(String mark, int money, String commodity);
    }
}
