/*
 * Converts a payment order to and from one row of the order table. from builds a record from a
 * PayOrder plus the current user and game settings, toValues flattens it into an array by
 * position, and fromCursor reads it back by column name. Because toValues works by position and
 * fromCursor by name, the field order, the array order and the column names must all stay in step.
 * Two values change form on the way: supportExcess is stored as 1 or 0, and createAt as a decimal
 * string.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;
import android.support.annotation.NonNull;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

/**
 * One row of the order table, in the schema's column order.
 */
public class OrderRecord {
    public String userId;
    public String userName;
    public String serverId;
    public String gameName;
    public String gameUnion;
    public int money;
    public String commodity;
    public String mark;
    public String passThrough;
    public boolean supportExcess;
    public String channelId;
    public int payable;
    public String payId;
    public String couponId;
    public String couponName;
    public int couponAmount;
    public long createAt;
    public int status;
    public int deliverState;

    /**
     * Reads the user, server and game name from the singletons at the moment of the call, not from
     * the order. deliverState is never set here, so a new record always starts with 0.
     */
    static OrderRecord from(PayOrder order) {
        OrderRecord record = new OrderRecord();
        SdkProvider provider = SdkProvider.getInstance();
        UserModel user = provider.getUser();
        record.userId = user.uid;
        record.userName = user.name;
        record.serverId = user.server;
        record.gameName = provider.getRuntimeConfig().basic.name;
        record.gameUnion = RechargeManager.getInstance().getPayConfig().gameUnion;
        record.money = order.origin.money();
        record.commodity = String.valueOf(order.resolvePrice().getCommodityName());
        record.mark = order.getMark();
        // passThrough takes the mark of the original order, while mark above takes the order's own
        // getMark.
        record.passThrough = order.origin.mark();
        record.supportExcess = order.origin.supportExcess();
        record.channelId = order.getChannelId();
        record.payable = order.getPayAmount();
        record.payId = order.getPayId();
        Coupon coupon = order.getCoupon();
        // Without a coupon, couponId and couponName stay null and couponAmount stays 0.
        if (coupon != null) {
            record.couponId = coupon.id;
            record.couponName = coupon.name;
            record.couponAmount = coupon.quota;
        }
        record.createAt = order.getCreateAt();
        record.status = order.getStatus();
        return record;
    }

    /**
     * Element i must match column i of the table, so a new field has to go in the same place here,
     * in fromCursor and in the schema. The boolean becomes 1 or 0 and createAt becomes a string:
     * createAt 42 is stored as "42".
     */
    Object[] toValues() {
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity,
                mark, passThrough, supportExcess ? 1 : 0, channelId, payable, payId, couponId,
                couponName, couponAmount, String.valueOf(createAt), status, deliverState};
    }

    /**
     * The cursor must already be on a row. Each column is looked up by name, so a cursor without
     * one of these columns makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    static OrderRecord fromCursor(Cursor cursor) {
        OrderRecord record = new OrderRecord();
        record.userId = string(cursor, OrderColumns.userIdColumn);
        record.userName = string(cursor, OrderColumns.userNameColumn);
        record.serverId = string(cursor, OrderColumns.serverIdColumn);
        record.gameName = string(cursor, OrderColumns.gameNameColumn);
        record.gameUnion = string(cursor, OrderColumns.gameUnionColumn);
        record.money = integer(cursor, OrderColumns.moneyColumn);
        record.commodity = string(cursor, OrderColumns.commodityColumn);
        record.mark = string(cursor, OrderColumns.markColumn);
        record.passThrough = string(cursor, OrderColumns.passThroughColumn);
        // Any stored value other than 1 reads as false, which matches the 1 or 0 that toValues
        // writes.
        record.supportExcess = integer(cursor, OrderColumns.supportExcessColumn) == 1;
        record.channelId = string(cursor, OrderColumns.channelIdColumn);
        record.payable = integer(cursor, OrderColumns.payableColumn);
        record.payId = string(cursor, OrderColumns.payIdColumn);
        record.couponId = string(cursor, OrderColumns.couponIdColumn);
        record.couponName = string(cursor, OrderColumns.couponNameColumn);
        record.couponAmount = integer(cursor, OrderColumns.couponAmountColumn);
        String createAt = string(cursor, OrderColumns.createAtColumn);
        // A null createAt becomes 0. A string that is not a number makes parseLong throw
        // NumberFormatException.
        record.createAt = createAt == null ? 0 : Long.parseLong(createAt);
        record.status = integer(cursor, OrderColumns.statusColumn);
        record.deliverState = integer(cursor, OrderColumns.deliverStateColumn);
        return record;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the fields that identify the order and its state, and leaves out the user and
        // coupon fields.
        return "OrderRecord{payId='" + payId + "', mark='" + mark + "', money=" + money
                + ", commodity='" + commodity + "', status=" + status + ", deliverState="
                + deliverState + '}';
    }
}
