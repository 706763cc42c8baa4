/*
 * Describes one recharge order: the amount and mark are fixed at construction, while commodity and
 * supportExcess are set through chained calls that change this object and return it.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * The order a game hands to the recharge: amount in yuan, a pass-through mark, an optional
 * commodity name and whether the player may pay more than the amount.
 */
public class Order {
    /**
     * The mark is stored and sent as a VARCHAR(32).
     */
    public static final int MARK_MAX_LENGTH = 32;
    /**
     * Neither this set nor MARK_MAX_LENGTH is applied by Order; the constructor only turns a null
     * mark into an empty one.
     */
    public static final String MARK_CHARSETS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-|";

    /**
     * The amount in whole yuan; no range is checked here.
     */
    private final int money;
    private final String mark;
    private String commodity;
    private boolean supportExcess;

    public Order(int money, String mark) {
        this.money = money;
        this.mark = mark == null ? "" : mark;
    }

    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public boolean hasCommodity() {
        // False for both a null and an empty name.
        return !TextUtils.isEmpty(commodity);
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', supportExcess=" + supportExcess + '}';
    }
}
