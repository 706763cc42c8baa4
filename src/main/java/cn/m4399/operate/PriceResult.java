/*
 * Builds the display name of a purchase. The first term is either a named commodity or an amount
 * followed by the currency name from the pay config. The excess and then the discount are added as
 * extra terms, each only when positive.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * What the order buys, for display: the commodity name, or an amount of game currency, with the
 * excess paid above the order and the coupon bonus added on.
 */
public class PriceResult {
    private final String commodity;
    private final int amount;
    private int discount;
    private int excess;

    public PriceResult(String commodity) {
        this.commodity = commodity;
        this.amount = 0;
    }

    public PriceResult(int amount) {
        this.commodity = null;
        this.amount = amount;
    }

    public PriceResult withDiscount(int discount) {
        this.discount = discount;
        return this;
    }

    public PriceResult withExcess(int excess) {
        this.excess = excess;
        return this;
    }

    public CharSequence getCommodityName() {
        String unit = currencyName();
        // With unit coins, amount 100, excess 10 and discount 5, the name is 100coins + 10coins +
        // 5coins. A commodity name replaces the first term.
        StringBuilder name = new StringBuilder(commodity != null ? commodity : amount + unit);
        if (excess > 0) {
            name.append(" + ").append(excess).append(unit);
        }
        if (discount > 0) {
            name.append(" + ").append(discount).append(unit);
        }
        return name;
    }

    private static String currencyName() {
        GameUnionInfo info = RechargeManager.getInstance().getPayConfig();
        // No pay config, or no currency in it, gives an empty unit, so only the numbers show.
        return info == null || info.currency == null ? "" : info.currency.name;
    }
}
