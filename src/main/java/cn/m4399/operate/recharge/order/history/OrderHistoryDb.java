package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.PayOrder;

/**
 * The orders one player made in this game, kept a week for the history page.
 */
public class OrderHistoryDb {
    static final int EXPIRY_MILLIS = 7 * 24 * 3600 * 1000;

    private final OrderDatabase database;

    public OrderHistoryDb(String uid, String historyKey) {
        database = new OrderDatabase("m4399_pay_history_" + historyKey, "history_" + uid, EXPIRY_MILLIS);
    }

    public void add(PayOrder order) {
        database.insertModel(OrderRecord.from(order));
    }

    public OrderRecord[] findByMark(String mark) {
        return database.queryByMark(mark);
    }

    public OrderRecord[] records() {
        return database.queryAll();
    }
}
