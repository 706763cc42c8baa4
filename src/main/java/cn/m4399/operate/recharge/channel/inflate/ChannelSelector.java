/*
 * Dialog that lists channel ranks for the user to pick one; subclasses decide what a pick does
 * through onChannelSelected. Each row is dimmed when its rank is unsupported, and it carries a
 * state label chosen from maintenance, coupon and discount data. Picking an unsupported row does
 * nothing. Picking the rank whose first leaf is "0" while the balance is -1 queries the balance
 * first and does not select the rank.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.R;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

/**
 * Support showing account balance on the channel like YouBi.
 */
public abstract class ChannelSelector extends AbsDialog {
    /**
     * Rows in display order; the click position indexes this same list.
     */
    private final List<ChannelRank> channels;

    /**
     * The owner activity is set so the captcha dialog opened after a failed balance query can use
     * it.
     */
    public ChannelSelector(@NonNull Activity activity, List<ChannelRank> channels) {
        super(activity, new DialogParams().setLayout(R.layout.m4399_pay_channel_select_dialog).
                setWidthRes(R.dimen.m4399_dialog_width_large).setCancelable(true));
        setOwnerActivity(activity);
        this.channels = channels;
    }

    private static RechargeManager payManager() {
        return RechargeManager.getInstance();
    }

    protected abstract void onChannelSelected(ChannelRank channel);

    @Override
    protected void initViews() {
    }

    /**
     * All wiring happens here, and it runs again after a successful balance query. The rerun sets
     * a new adapter and click listener, so the rows redraw with the balance.
     */
    @Override
    protected void initEvents() {
        setClickListener(R.id.m4399_nav_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ListView channel = (ListView) findViewById(R.id.m4399_pay_channel_rank_list);
        channel.setAdapter(new ItemAdapter(channel, channels, ChannelItemHolder.class, R.layout.m4399_pay_channel_rank_item));
        channel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unsupported ranks are shown but ignore clicks.
                if (! channels.get(position).isSupported()) {
                    return;
                }
                // 0 is youbi channel's id.
                if (channels.get(position).getFirstLeaf().equals("0")
                        && payManager().getBalance() == -1d) {
                    // A balance of -1 means it has not been fetched yet. On success the list is
                    // rebuilt and the user must tap again. On failure a captcha dialog is shown.
                    // Neither outcome calls onChannelSelected.
                    payManager().queryBalance(new Callback<Double>() {
                        @Override
                        public void onResult(AlResult<Double> result) {
                            if (result.success()) {
                                initEvents();
                            } else {
                                new OrderCaptcha(getOwnerActivity()) {
                                    @Override
                                    protected void onResult(int resultCode) {

                                    }
                                }.show();
                            }
                        }
                    });
                } else {
                    onChannelSelected(channels.get(position));
                }
            }
        });
    }

    /**
     * Renders one rank row. Dimming and the state label depend on order, coupon and balance
     * lookups made each time a row is bound.
     */
    private static class ChannelItemHolder extends ItemHolder<ChannelRank> {
        NetworkImageView icon;
        TextView nameView;
        TextView stateView;

        @Override
        protected void initView(View convertView) {
            icon = (NetworkImageView) convertView.findViewById(R.id.m4399_pay_channel_ico);
            nameView = (TextView) convertView.findViewById(R.id.m4399_pay_channel_name);
            stateView = (TextView) convertView.findViewById(R.id.m4399_pay_channel_state);
        }

        @Override
        protected void bindData(int position, final ChannelRank channel) {
            final boolean supported = channel.isSupported();
            // Half opacity marks rows the order cannot pay through.
            icon.setAlpha(supported ? 1.0f : 0.5f);
            nameView.setAlpha(supported ? 1.0f : 0.5f);
            stateView.setAlpha(supported ? 1.0f : 0.5f);
            icon.setImageUrl(channel.url);

            // 0 is youbi channel's id.
            final String id = channel.getFirstLeaf();
            CharSequence name = id.equals("0") ? formatYoubiName(channel.name)
                    : channel.name;
            nameView.setText(name);

            // By default, it is shown. In the following, it might be hidden when there is
            // no coupon and extra info.
            stateView.setVisibility(View.VISIBLE);
            // Computed before the branches because both the supported and unsupported cases use
            // it.
            boolean hasCoupons = hasCoupon(id);
            // Maintenance takes precedence over everything else. A supported row then shows a
            // coupon label, the channel's introduction as a discount label, or no label at all. An
            // unsupported row says why it cannot be used.
            if (channel.maintained) {
                stateView.setText(R.string.m4399_pay_channel_state_maintained);
                stateView.setBackgroundResource(R.drawable.m4399_ope_pay_shape_channel_state_invalid);
            } else if (supported) {
                // Only ids accepted by StringUtils.isRetryCode get the coupon state labels.
                boolean isCaptchaChannel = StringUtils.isRetryCode(id);
                // Consider it also has discount state when the channel contains extra info.
                boolean hasDiscount = Strings.areNotEmpty(channel.extra);
                // When there are coupons, the captcha channel shows the coupon state, the
                // others show the discount state.
                if (hasCoupons) {
                    if (isCaptchaChannel) {
                        stateView.setText(R.string.m4399_pay_channel_state_coupon_applicable);
                        stateView.setBackgroundResource(R.drawable.m4399_ope_pay_shape_channel_state_available);
                    } else if (hasDiscount) {
                        stateView.setBackgroundResource(R.drawable.m4399_ope_pay_shape_channel_state_discount);
                        stateView.setText(channel.extra);
                    } else {
                        stateView.setVisibility(View.GONE);
                    }
                } else {
                    // Without a coupon for this channel, the captcha channel still tells about
                    // coupons usable for the order money.
                    if (isCaptchaChannel && hasMoneyCoupon()) {
                        stateView.setText(R.string.m4399_pay_channel_state_coupon_inapplicable);
                        stateView.setBackgroundResource(R.drawable.m4399_ope_pay_shape_channel_state_available);
                    } else if (hasDiscount) {
                        stateView.setBackgroundResource(R.drawable.m4399_ope_pay_shape_channel_state_discount);
                        stateView.setText(channel.extra);
                    } else {
                        stateView.setVisibility(View.GONE);
                    }
                }
            } else {
                // An unsupported row with a matching coupon shows the coupon-inapplicable text,
                // otherwise the money-inapplicable text; both use the invalid background.
                if (hasCoupons) {
                    stateView.setText(R.string.m4399_pay_channel_state_coupon_inapplicable);
                } else {
                    stateView.setText(R.string.m4399_pay_channel_state_money_inapplicable);
                }
                stateView.setBackgroundResource(R.drawable.m4399_ope_pay_shape_channel_state_invalid);
            }
        }

        /**
         * True when at least one coupon from the provider can be used on this channel id for the
         * current order.
         */
        private boolean hasCoupon(final String id) {
            return payManager().getCouponProvider()
                    .filter(new Predicate<Coupon>() {
                        @Override
                        public boolean test(Coupon instance) {
                            return payManager().getOrder().canUseCouponOn(id, instance);
                        }
                    }).size() > 0;
        }

        /**
         * Unlike hasCoupon, this ignores the channel and only asks whether any coupon fits the
         * original order money.
         */
        private boolean hasMoneyCoupon() {
            return payManager().getCouponProvider()
                    .filter(new Predicate<Coupon>() {
                        @Override
                        public boolean test(Coupon instance) {
                            return payManager().getOrder().isCouponUsable(
                                    payManager().getOrder().origin.money(), instance);
                        }
                    }).size() > 0;
        }

        /**
         * Formats the youbi channel name with the queried balance, or with a refresh hint
         * when the balance is unknown.
         *
         * @param channel the origin or default name
         * @return name of channel with balance amount
         */
        private CharSequence formatYoubiName(String channel) {
            // The balance is truncated to int before the -1 check. So -1.0 still selects the
            // refresh format, and a balance of 12.8 is shown as 12.
            int balance = (int) payManager().getBalance();
            return balance == -1 ?
                    Strings.getHtmlString(R.string.m4399_pay_channel_youbi_name_fmt_refresh, channel) :
                    Strings.getHtmlString(R.string.m4399_pay_channel_youbi_name_fmt, channel, balance);
        }
    }
}
