/*
 * Single shared coordinator for one recharge at a time. startRecharge loads the pay config if
 * needed. doRecharge then records the order and listener, sets recharging, validates, and sends
 * the pay-index request whose callback chain ends in openChannelPage, which picks a channel and
 * coupon and opens RechargeActivity. The recharging flag, order, status and listener are shared
 * state: notifyFinished, onRechargeResult and cancelPending report to the listener at most once
 * and clear the flag, so later reports are ignored. The session holds config, balance, coupons and
 * history.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderHistoryDb;
import cn.m4399.operate.recharge.order.history.OrderQueue;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Recharge manager
 */

public class RechargeManager {

    /**
     * Status code set by openChannelPage while the channel page is open and no payment result has
     * arrived.
     */
    public static final int STATUS_PROCESSING = -1;

    final RechargeSession session = new RechargeSession();
    final WhiteListChecker whiteListChecker = new WhiteListChecker();
    private final static RechargeManager INSTANCE = new RechargeManager();
    /**
     * True from doRecharge until a result is reported. It blocks a second startRecharge and
     * prevents duplicate listener calls.
     */
    private boolean recharging;
    private PayOrder order;
    private PayStatus status;
    private OperateCenter.OnRechargeFinishedListener rechargeListener;

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public OrderQueue getOrderHistory() {
        return session.orderQueue;
    }

    public void cancelPending() {
        // Acts only while a recharge is running. It reports code 1 with the cancelled details,
        // then drops status and order, so getStatus afterwards returns the null-status failure.
        if (recharging) {
            status = new PayStatus(1)
                    .withDetailsRes(R.string.m4399_pay_status_cancelled_details);
            notifyFinished();
            recharging = false;
            status = null;
            order = null;
        }
    }

    public double getBalance() {
        return session.balance().getBalance();
    }

    public OrderHistoryDb getHistoryCache() {
        // Reads historyDb under the session's monitor.
        synchronized (session) {
            return session.historyDb;
        }
    }

    public void reset() {
        session.unbindUser();
    }

    public boolean needVirtualRecharge() {
        // 该功能同时受开关和白名单的影响
        return getPayConfig().virtualRecharge && whiteListChecker.isWhiteListed();
    }

    public boolean isRechargeBlocked() {
        SdkProvider provider = SdkProvider.getInstance();

        // Blocked unless the SDK context is ready, an order with a chosen channel exists, the user
        // is valid, and the session has loaded its config.
        return !(provider.isContextReady()
                && order != null
                && order.getChannelId() != null
                && provider.getUser().isValid()
                && session.isReady());
    }

    public synchronized void notifyFinished() {
        Logger.logDebug("*****************>>>>>: %s, %s, %s, %s", recharging, order, status, rechargeListener == null);
        if (recharging) {
            // A coupon on an order that was not paid is unlocked before the listener hears the
            // result.
            if (!status.isPaid() && order.hasCoupon()) {
                getCouponProvider().unlockCoupon(order.getCouponId(), order.getCoupon().quota, order.getCoupon().key);
            }

            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(status.isPaid(), status.code, status.details);
                // The listener is cleared after one call, so a later onRechargeResult or
                // notifyFinished finds none to call.
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    /**
     * Where a submitted order's result arrives: its history row takes the status, and a paid (or
     * still processing) order's channel becomes the latest and the order joins the delivery queue.
     */
    public void recordResult() {
        // Nothing is recorded until the order has a pay id.
        if (order == null || order.getPayId() == null) {
            return;
        }
        // getStatus never returns null, so a missing status counts as a code-9 status here.
        if (getStatus().isPaid()) {
            PayChannelPrefs.saveLatestChannel(order.getChannelId());
            if (getOrderHistory() != null) {
                getOrderHistory().append(order);
            }
        }
        // Every recorded order goes into the history cache, whether it was paid or not.
        if (getHistoryCache() != null) {
            getHistoryCache().add(order);
        }
    }

    public PayOrder getOrder() {
        return order;
    }

    public void refreshBalance() {
        session.balance().reset();
    }

    public PayStatus getStatus() {
        // A null status reads as code 9 with the null-failure details instead of null.
        return status == null ?
                new PayStatus(9)
                        .withDetailsRes(R.string.m4399_pay_status_failed_details_null) :
                status;
    }

    private String findAvailableChannel() {
        List<PayChannel> channels = getPayConfig().getChannels();

        // Try to fast pay if the user had paid a time
        String memoChannel = PayChannelPrefs.getLatestChannel(channels.get(0).id);
        // syncChannels may store an empty value. An empty result skips straight to the scan in
        // list order.
        if (!TextUtils.isEmpty(memoChannel) && order.canPay(memoChannel)) {
            return memoChannel;
        }

        for (PayChannel payChannel : channels) {
            if (order.canPay(payChannel.id)) {
                return payChannel.id;
            }
        }

        // Returns null when the order can pay on no channel, and openChannelPage then ends the
        // recharge with code 5.
        return null;
    }

    public CouponProvider getCouponProvider() {
        return session.couponProvider();
    }

    public void setDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        session.setDeliveringGoodsListener(listener);
    }

    public void startRecharge(final Activity activity, final Order order,
                              final OperateCenter.OnRechargeFinishedListener callback) {
        Logger.logDebug("*****************: %s, %s", recharging, order);
        // Without a listener there is nobody to report to, so the call is only logged and dropped.
        if (callback == null) {
            Logger.logErrorIfVisible("Game SDK: recharge callback CANNOT be null!");
            return;
        }
        // Block repeated calls while a recharge is running
        if (recharging) {
            callback.onRechargeFinished(false, 5, ResourceUtils.getStringById(R.string.m4399_pay_error_repeat_call));
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        // Config loads on first use. A failed load reports code 5 straight to this call's
        // listener, because recharging is not yet set.
        if (!session.isReady()) {
            session.loadConfig(new Callback<GameUnionInfo>() {
                @Override
                public void onResult(AlResult<GameUnionInfo> al) {
                    if (al.success()) {
                        doRecharge(activity, dialog, order, callback);
                    } else {
                        dialog.dismiss();
                        callback.onRechargeFinished(false, 5, al.message());
                    }
                }
            });
        } else {
            doRecharge(activity, dialog, order, callback);
        }
    }

    public void doRecharge(final Activity activity, ProgressDialog dialog,
                           final Order order, final OperateCenter.OnRechargeFinishedListener callback) {
        // State is set before validation so that validation failures, reported through
        // onRechargeResult, reach this listener and clear the flag.
        this.order = PayOrder.create(order);
        this.rechargeListener = callback;
        this.recharging = true;

        // Runs before any channel is chosen, so a remembered channel cleared here falls back to
        // the first configured one in findAvailableChannel.
        PayChannelPrefs.syncChannels(session.gameUnion);

        if (!new OrderValidator().validate(order, getPayConfig(), activity)) {
            dialog.dismiss();
            return;
        }

        // The PayOrder kept here takes the currency and mark, while the pay-index request and the
        // callback chain receive the caller's Order.
        this.order.setCurrency(getPayConfig().currency);
        this.order.setMark(order.mark());
        new PayIndexRequest().requestPay(order, new OrderCallback(this, order, activity, dialog));
    }

    void openChannelPage(Activity activity) {
        String channelId = findAvailableChannel();
        if (channelId == null) {
            this.status = new PayStatus(5)
                    .withDetailsRes(R.string.m4399_pay_error_no_available_channel);
            notifyFinished();
            return;
        }

        order.setChannelId(channelId);
        // The coupon is picked for the channel just set. An empty id means no coupon.
        order.setCouponId(chooseCoupon(channelId));
        this.status = new PayStatus(STATUS_PROCESSING)
                .withDetailsRes(R.string.m4399_pay_status_processing_details)
                .withTipRes(R.string.m4399_pay_status_processing_tips);

        // 渠道界面是充值主页面，所有的 fragment 都基于此挂载实现，如果主动关闭此页面，则意味着充值终止
        AbsActivity
                .createBuilder(activity, RechargeActivity.class)
                .setEntryFragment(ChannelFragment.class)
                .start();
    }

    public String chooseCoupon(final String payChannelId) {
        // Virtual recharge takes no coupon, so the id is empty.
        if (needVirtualRecharge()) return "";

        List<Coupon> available = getCouponProvider().filter(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                // Keeps only coupons the order may use on the given channel.
                return order.canUseCouponOn(payChannelId, coupon);
            }
        });

        // 可用的逐条排序，按抵扣额 || 抵扣比率(抵扣/面额) 越大越优，再按过期时间越早越优。
        Collections.sort(available, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon lhs, Coupon rhs) {
                // Usability is rechecked against the order's current channel. openChannelPage sets
                // that channel to the same id just before calling this.
                PayOrder order = RechargeManager.getInstance().getOrder();
                boolean lUsable = order.canUseCouponOn(order.getChannelId(), lhs);
                boolean rUsable = order.canUseCouponOn(order.getChannelId(), rhs);
                if (lUsable ^ rUsable) {
                    return lUsable ? -1 : 1;
                }

                if (lUsable) {
                    // Larger quota sorts first: quotas 10 and 5 give a difference of 5, negated to
                    // -5, so the 10 comes first.
                    int largerQuota = lhs.quota - rhs.quota;
                    if (0 != largerQuota) {
                        return -largerQuota;
                    } else {
                        // 抵用率(抵用/面额)
                        double rateDiff = (double) rhs.quota / (double) rhs.minRecharge -
                                (double) lhs.quota / (double) lhs.minRecharge;
                        if (.0 == rateDiff) {
                            long diff = lhs.expireAt - rhs.expireAt;
                            return 0 == diff ? 0 : diff < 0 ? -1 : 1;
                        } else {
                            return rateDiff < 0 ? -1 : 1;
                        }
                    }
                }
                // 都无可用，不排序
                return 0;
            }
        });

        // The best coupon is first after sorting, and an empty list yields no coupon.
        return available.size() > 0 ? available.get(0).id : "";
    }

    /**
     * Passes an AlResult straight to the listener. It acts only while recharging, so failures that
     * arrive after a cancel or a finished report are dropped.
     */
    synchronized void onRechargeResult(AlResult<Void> al) {
        Logger.logDebug("+++++++++++++++++>>>>>: %s, %s, %s", recharging, order, al, rechargeListener == null);
        if (recharging) {
            if (rechargeListener != null) {
                // dispatch listener
                rechargeListener.onRechargeFinished(al.success(), al.code(), al.message());
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    public boolean checkBrokenState(FragmentActivity activity) {
        if (isRechargeBlocked()) {
            Context context = Sdk.getAppContext();
            // The app context may be null, so a fixed text stands in for the resource.
            String tip = context != null ? context.getString(R.string.m4399_error_broken_state) :
                    "Game SDK: state broken";
            ActivityUtils.showToast(tip);
            status = new PayStatus(5).withDetails(tip);
            if (AppChecker.isActivityAlive(activity)) {
                activity.finish();
            }

            return true;
        }

        return false;
    }

    public void failWithCode(FragmentActivity activity, int code) {
        ActivityUtils.showToastResource(code);
        // The code is both the toast's string resource and the result's message resource. The
        // listener hears code 3 before the activity closes, so the cancel triggered by finishing
        // finds recharging already false.
        onRechargeResult(new AlResult<Void>(3, false, code));
        if (AppChecker.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    public GameUnionInfo getPayConfig() {
        return session.gameUnion;
    }

    public void queryBalance(Callback<Double> queryCb) {
        session.balance().fetchBalance(queryCb);
    }
}
