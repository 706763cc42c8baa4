/*
 * Holds a payment order's selections (channel, coupon and currency) over a source Order and
 * derives the amount to pay and the price to display. create picks ExcessOrderModel when the order
 * supports excess and DefaultOrderModel otherwise. setChannelId resolves assign from the channel
 * config and clears extra; the price methods then combine assign with the currency ratio and
 * offset, so setCurrency must come before them. Channels and coupons are looked up by id from
 * RechargeManager on every call, so results follow the current config and wallet.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

import java.util.HashMap;
import java.util.Map;

public abstract class PayOrder {
    public static final String KEY_MAIN = "kastr";
    public static final String KEY_PWD = "kapwd";

    protected Currency currency;

    protected String channelId; // Selected channel id
    protected int assign; // Amount resolved for the selected channel
    private String couponId; // Selected coupon id

    private String payId;
    private String mark;
    /**
     * Stamped with the current time whenever setPayId runs.
     */
    private long createAt; // Timestamp when pay id was set

    /**
     * Cleared on every channel change, so extras must be put after setChannelId.
     */
    public final Map<String, String> extra = new HashMap<>();
    public final Order origin;

    /**
     * Create an instance of PayOrder.
     * @param order source order
     */
    protected PayOrder(Order order) {
        origin = order;
    }

    public static PayOrder create(Order order) {
        return order.supportExcess()
                ? new ExcessOrderModel(order) : new DefaultOrderModel(order);
    }

    public void setMark(String pointId) {
        mark = pointId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
        createAt = System.currentTimeMillis();
    }

    final protected PayChannel findChannel(String channelId) {
        return RechargeManager.getInstance().getPayConfig().getChannel(channelId);
    }

    final protected Coupon findCoupon(String couponId) {
        return RechargeManager.getInstance().getCouponProvider().find(couponId);
    }

    // Basic Getters and Setters
    public int getAssign() {
        return assign;
    }

    public void setAssign(int assign) {
        this.assign = assign;
    }

    public String getChannelId() {
        return channelId;
    }

    public PayChannel getChannel() {
        // Looked up on every call; returns whatever the pay config holds for the current id.
        return findChannel(channelId);
    }

    public String getCouponId() {
        return couponId;
    }

    public Coupon getCoupon() {
        return RechargeManager.getInstance().getCouponProvider().find(couponId);
    }

    public String getMark() {
        return mark;
    }

    public String getPayId() {
        return payId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public int getStatus() {
        return RechargeManager.getInstance().getStatus().code;
    }

    public boolean canPay(String channelId) {
        PayChannel channel = findChannel(channelId);
        // An id unknown to the config gives false instead of reaching the subclass check.
        return null != channel && canUseChannel(channel);
    }

    protected abstract PriceResult computePrice();

    protected abstract PriceResult resolveCouponPrice(Coupon coupon);

    public PriceResult resolvePrice() {
        Coupon coupon = findCoupon(couponId);
        // With no coupon found for the current id, the plain computed price is used.
        return null == coupon ? computePrice() : resolveCouponPrice(coupon);
    }

    public int getPayAmount() {
        // Example: assign 100 with a coupon of quota 20 returns 80, unless the channel has
        // allow-money enabled, in which case 100 is returned.
        if (!hasCoupon()) return assign;
        Coupon coupon = getCoupon();
        if (getChannel().isAllowMoneyEnabled()) {
            return assign;
        }
        return assign - coupon.quota;
    }

    public boolean hasCoupon() {
        // Needs both a non-empty id and a coupon still present in the provider.
        return !TextUtils.isEmpty(couponId) && null != getCoupon();
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
        // assign comes from the channel resolving the original money with the excess and commodity
        // flags, so the channel id must exist in the pay config.
        assign = RechargeManager.getInstance().getPayConfig().getChannel(channelId).resolveMoney(
                origin.money(), origin.supportExcess(), origin.hasCommodity());
        // Reset extra fields.
        extra.clear();
    }

    public PayOrder putExtra(String key, CharSequence value) {
        // String.valueOf turns a null value into the text "null".
        extra.put(key, String.valueOf(value));
        return this;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Determine whether the selected coupon is usable or not.
     *
     * @param money  original amount purposed to pay.
     * @param coupon selected coupon
     */
    public boolean isCouponUsable(int money, Coupon coupon) {
        // Example: money 100, minRecharge 50 and quota 20 give true; money 20 with quota 20 gives
        // false because money must exceed the quota.
        return null != coupon && coupon.isValid()
                && money >= coupon.minRecharge && money > coupon.quota;
    }

    public abstract boolean canUseChannel(PayChannel channel);

    public abstract boolean canUseCouponOn(String channelId, Coupon coupon);

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    /**
     * Whether the coupon can be used on the selectedChannel or not.
     *
     * @param channelId selected channel id
     * @param couponId   selected coupon id
     */
    public boolean canUseCoupon(String channelId, String couponId) {
        Coupon coupon = findCoupon(couponId);
        return null != coupon && canUseCouponOn(channelId, coupon);
    }

    @NonNull
    @Override
    public String toString() {
        // getStatus queries RechargeManager, so the text reflects the status at the time of the
        // call.
        return "OrderModel{" +
                "extra=" + extra +
                ", origin=" + origin +
                ", currency=" + currency +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", couponId='" + couponId + '\'' +
                ", payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + getStatus() +
                '}';
    }

    private static class DefaultOrderModel extends PayOrder {
        protected DefaultOrderModel(Order order) {
            super(order);
        }

        /**
         * Whether the channel is permitted to be used or not.
         *
         * @param channel checked channel
         */
        @Override
        public boolean canUseChannel(PayChannel channel) {
            // A channel qualifies when it is not inMtState and allows the order's original money.
            return !channel.inMtState && channel.isMoneyAllowed(origin.money());
        }

        /**
         * Computed purposed price.
         */
        @Override
        public PriceResult computePrice() {
            // Example: without a commodity, assign 10 with ratio 10 and offset 0 prices at 100.
            return origin.hasCommodity()
                    ? new PriceResult(origin.commodity())
                    : new PriceResult(assign * currency.ratio + currency.offset);
        }

        /**
         * Whether the selectedCoupon is usable on the selectedChannel or not.
         *
         * @param channelId selected channel id
         * @param coupon     coupon in wallet
         */
        @Override
        public boolean canUseCouponOn(String channelId, Coupon coupon) {
            PayChannel channel = findChannel(channelId);
            // Channels with allow-money enabled never take a coupon here; otherwise the reduced
            // amount is checked, so money 100 with quota 20 tests 80.
            if (null == channel || channel.inMtState || !isCouponUsable(origin.money(), coupon)
                    || channel.isAllowMoneyEnabled()) {
                return false;
            }
            return channel.isMoneyAllowed(origin.money() - coupon.quota);
        }

        /**
         * Resolve price using coupon.
         *
         * @param coupon selected coupon
         */
        @Override
        public PriceResult resolveCouponPrice(Coupon coupon) {
            // Only retry-code channels get the discount, computed from the quota with the same
            // ratio and offset; others pay the plain price.
            if (StringUtils.isRetryCode(channelId)) {
                final PriceResult origin = this.computePrice();
                return origin.withDiscount(coupon.quota * currency.ratio + currency.offset);
            }
            return this.computePrice();
        }
    }

    private static class ExcessOrderModel extends PayOrder {
        protected ExcessOrderModel(Order order) {
            super(order);
        }

        /**
         * Whether the channel is permitted to be used or not.
         *
         * @param channel checked channel
         */
        @Override
        public boolean canUseChannel(PayChannel channel) {
            // Payability is checked with the excess and commodity flags as well as the amount.
            return !channel.inMtState && channel.isPayable(
                    origin.money(), origin.supportExcess(), origin.hasCommodity());
        }

        /**
         * Computed purposed price.
         */
        @Override
        public PriceResult computePrice() {
            if (origin.hasCommodity()) {
                final String commodity = origin.commodity();
                // Example: assign 120 on money 100 gives excess 20, shown as 20 times ratio plus
                // offset on top of the commodity.
                int excess = assign - origin.money();
                return excess > 0
                        ? new PriceResult(commodity)
                        .withExcess(excess * currency.ratio + currency.offset) : new PriceResult(commodity);
            }

            return new PriceResult(assign * currency.ratio + currency.offset);
        }

        /**
         * Whether the selectedCoupon is usable on the selectedChannel or not.
         *
         * @param channelId selected channel id
         * @param coupon     coupon in wallet
         */
        @Override
        public boolean canUseCouponOn(String channelId, Coupon coupon) {
            // For a skip-code channel the coupon counts if any of channels "161", "162" or "163"
            // accepts it, tried in that order.
            if (StringUtils.isSkipCode(channelId)) {
                return checkCouponOn("161", coupon)
                        || checkCouponOn("162", coupon)
                        || checkCouponOn("163", coupon);
            }
            return checkCouponOn(channelId, coupon);
        }

        /**
         * Resolve price using coupon.
         *
         * @param coupon selected coupon
         */
        @Override
        public PriceResult resolveCouponPrice(Coupon coupon) {
            if (StringUtils.isRetryCode(channelId)) {
                final PriceResult origin = this.computePrice();
                return origin.withDiscount(coupon.quota * currency.ratio + currency.offset);

            } else if (origin.hasCommodity()) {
                return new PriceResult(origin.commodity());
            }
            // Outside retry-code channels, a price without a commodity uses the original money,
            // not assign.
            return new PriceResult(origin.money() * currency.ratio + currency.offset);
        }

        /**
         * Whether the selectedCoupon is usable on the selectedChannel or not.
         *
         * @param channelId selected channel id
         * @param coupon    coupon in wallet
         */
        private boolean checkCouponOn(String channelId, Coupon coupon) {
            final PayChannel channel = findChannel(channelId);
            if (null == channel || channel.inMtState) return false;

            final int origin_ = origin.money();
            final boolean supportExcess = origin.supportExcess();
            final boolean hasCommodity = origin.hasCommodity();

            // Allow-money channels test the coupon against the amount resolved from assign; other
            // channels test it against the original money and require the reduced amount to be
            // payable.
            if (channel.isAllowMoneyEnabled()) {
                if (!channel.isPayable(assign, supportExcess, hasCommodity)) {
                    return false;
                }
                final int user = channel.resolveMoney(assign, supportExcess, hasCommodity);
                return isCouponUsable(user, coupon);
            }

            return isCouponUsable(origin_, coupon)
                    && channel.isPayable(origin_ - coupon.quota, supportExcess, hasCommodity);
        }
    }
}
