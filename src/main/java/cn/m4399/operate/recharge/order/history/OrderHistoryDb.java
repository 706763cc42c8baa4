/*
 * Per-player order history kept in OrderDatabase: the store is named from the game's history key,
 * the table from the uid, and rows expire after a week.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.PayOrder;

/**
 * The orders one player made in this game, kept a week for the history page.
 */
public class OrderHistoryDb {
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which still fits in an int.
     */
    static final int EXPIRY_MILLIS = 7 * 24 * 3600 * 1000;

    private final OrderDatabase database;

    public OrderHistoryDb(String uid, String historyKey) {
        database = new OrderDatabase("m4399_pay_history_" + historyKey, "history_" + uid, EXPIRY_MILLIS);
    }

    /**
     * An order added before keeps its row, which takes the order's latest status.
     */
    public void add(PayOrder order) {
        OrderRecord record = OrderRecord.from(order);
        database.insertModel(record);
        database.updateStatus(record.payId, record.status, record.deliverState);
    }

    public OrderRecord[] records() {
        return database.queryAll();
    }
}
