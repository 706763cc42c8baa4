/*
 * Holds the column names of the order history table; OrderDatabase builds its WHERE, ORDER BY,
 * delete and update clauses from these constants.
 */
package cn.m4399.operate.recharge.order.history;

import android.provider.BaseColumns;

/**
 * The create statement in OrderDatabase writes these names as literals, so renaming a constant
 * here needs the same change there, or queries will name a column the table lacks.
 */
final class OrderColumns implements BaseColumns {
    static final String userIdColumn = "userId";
    static final String userNameColumn = "userName";
    static final String serverIdColumn = "serverId";
    static final String gameNameColumn = "gameName";
    static final String gameUnionColumn = "gameUnion";
    static final String moneyColumn = "money";
    static final String commodityColumn = "commodity";
    static final String markColumn = "mark";
    static final String passThroughColumn = "passThrough";
    static final String supportExcessColumn = "supportExcess";
    static final String channelIdColumn = "channelId";
    static final String payIdColumn = "payId";
    static final String payableColumn = "payable";
    static final String couponIdColumn = "couponId";
    static final String couponNameColumn = "couponName";
    static final String couponAmountColumn = "couponAmount";
    static final String createAtColumn = "createAt";
    static final String statusColumn = "status";
    static final String deliverStateColumn = "deliverState";
}
