/*
 * A channel model is configured by setChannelId; the cashier then reads the layout, inflater,
 * button text, click listener and pay handler through getters. The nested handlers differ only in
 * onSubmitted, which runs after an order is submitted and gets the url returned for it.
 * Server-charged channels report a status at once, page channels open the url, and WeChat channels
 * launch WeChat.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.ChannelInflater;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.WechatMpFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * What the cashier shows and does for one channel: layout, inflater, button and the pay handler,
 * which setChannelId picks by the channel id.
 */
public class ChannelModel {
    protected int layoutRes;
    protected ChannelInflater inflater;
    protected int buttonTextRes;
    protected OnButtonClickListener onButtonClickListener;
    protected PayHandler payHandler;

    public ChannelModel() {
    }

    /**
     * Checks run in order. CODE_54 gives the H5 WeChat handler and CODE_55 the mini-program one.
     * CODE_0 or any retry code gives the server handler, with balance set only for CODE_0. Every
     * other id gets the page handler, and each call replaces the previous handler.
     */
    public void setChannelId(String channelId) {
        if (StringUtils.CODE_54.equals(channelId)) {
            payHandler = new WechatH5Handler();
        } else if (StringUtils.CODE_55.equals(channelId)) {
            payHandler = new WechatMpHandler();
        } else if (StringUtils.CODE_0.equals(channelId) || StringUtils.isRetryCode(channelId)) {
            payHandler = new ServerPayHandler(StringUtils.CODE_0.equals(channelId));
        } else {
            payHandler = new PagePayHandler();
        }
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    public ChannelInflater getInflater() {
        return inflater;
    }

    public int getButtonTextRes() {
        return buttonTextRes;
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public PayHandler getPayHandler() {
        return payHandler;
    }

    public interface OnButtonClickListener {
        void onClick(AbsActivity activity, View rootView, PayOrder order, Callback<PayStatus> callback);
    }

    /**
     * Youbi balance and cards: the pay server charges them itself. Youbi is charged at once; a
     * card is charged later, so its result is polled.
     */
    static class ServerPayHandler extends PayProcessor {
        /**
         * True only for CODE_0; it decides between the immediate success status and the processing
         * status.
         */
        private final boolean balance;

        ServerPayHandler(boolean balance) {
            this.balance = balance;
        }

        @Override
        protected void onSubmitted(FragmentActivity activity, String url, Callback<PayStatus> callback) {
            if (balance) {
                RechargeManager.getInstance().refreshBalance();
                callback.onResult(toStatus(new AlResult<Void>(0, true,
                        R.string.m4399_pay_status_success_details)));
            } else {
                callback.onResult(toStatus(new AlResult<Void>(2, true,
                        R.string.m4399_pay_status_processing_details)));
            }
        }
    }

    /**
     * Channels paid on the pay page the server returns, opened in the browser.
     */
    static class PagePayHandler extends PayProcessor {
        @Override
        protected void onSubmitted(FragmentActivity activity, String url, Callback<PayStatus> callback) {
            // An empty url gets no intent. Both an empty url and a start the system refuses end in
            // code 3 with the unknown-failure text.
            Intent intent = TextUtils.isEmpty(url) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (TextUtils.isEmpty(url) || !ActivityUtils.startActivityWithTransition(activity, intent)) {
                callback.onResult(toStatus(new AlResult<Void>(3, false,
                        R.string.m4399_pay_status_failed_details_unknown)));
                return;
            }
            // launchTime is set only after the browser has started, so a failed start leaves it
            // unchanged.
            launchTime = System.currentTimeMillis();
        }
    }

    /**
     * WeChat pay through the weixin:// link of the order.
     */
    static class WechatH5Handler extends WechatPayProcessor {
        @Override
        protected void onSubmitted(FragmentActivity activity, String url, Callback<PayStatus> callback) {
            launchWechat(activity, url, callback);
        }
    }

    /**
     * WeChat mini-program pay: after the launch the status page itself asks for the result each
     * time the player comes back.
     */
    static class WechatMpHandler extends WechatPayProcessor {
        @Override
        protected void onSubmitted(FragmentActivity activity, String url, Callback<PayStatus> callback) {
            launchWechat(activity, url, callback);
            // launched is set by launchWechat. Only when WeChat has started is launchTime cleared
            // and the status fragment shown. The activity must be an AbsActivity, or the cast
            // throws ClassCastException.
            if (launched) {
                launchTime = 0;
                ((AbsActivity) activity).replaceFragment(new WechatMpFragment(), false);
            }
        }
    }
}
