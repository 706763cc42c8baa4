/*
 * Chooses and fills the status page layout. createStatusView returns the success view only for
 * code 0; every other code, 2 and 41 included, gets the abnormal view. The success view binds the
 * toolbar, loads a coupon for the order's mark into a ViewStub and schedules a VIP notice. The
 * abnormal view shows the PayStatus icon, subject, details and tip, the order id and commodity,
 * and help and hotline tools.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.coupon.VipNoticeHelper;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.NewPayCoupon;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.recharge.help.ServiceTelHelper;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Factory creating a payment completed view.
 */
class StatusViewFactory {

    /**
     * The view type is fixed when it is created; a later change to the status code does not switch
     * it.
     */
    static PayStatusView createStatusView() {
        return getRechargeManager().getStatus().code == 0 ?
                new SuccessStatusView() : new AbnormalStatusView();
    }

    private static RechargeManager getRechargeManager() {
        return RechargeManager.getInstance();
    }

    private static class SuccessStatusView extends PayStatusView {

        public SuccessStatusView() {
            this.layoutId = R.layout.m4399_pay_status_fragment_success;
        }

        @Override
        void bindView(final AbsActivity activity, final View rootView) {
            super.bindView(activity, rootView);

            // The coupon query is asynchronous, so the coupon area may fill in after the page is
            // bound.
            loadCoupon(rootView);

            new VipNoticeHelper().scheduleNotice(activity);
        }

        /**
         * A failed query or a null coupon leaves the stub uninflated, so no coupon area appears.
         * Type 2 uses the info layout, type 1 the receive layout, and any other type is ignored.
         */
        private void loadCoupon(final View rootView) {
            getRechargeManager().getCouponProvider().queryCoupon(
                    getPayOrder().getMark(), new Callback<NewPayCoupon>() {
                        @Override
                        public void onResult(AlResult<NewPayCoupon> result) {
                            if (!result.success()) {
                                return;
                            }
                            NewPayCoupon coupon = result.data();
                            if (coupon == null) {
                                return;
                            }

                            // A ViewStub can be inflated only once, so its layout is set right
                            // before the single inflate.
                            ViewStub plan = (ViewStub) rootView
                                    .findViewById(R.id.m4399_pay_status_coupon);
                            if (coupon.type == 2) {
                                // Newly received
                                plan.setLayoutResource(R.layout.m4399_pay_status_coupon_info);
                                plan.inflate();
                                showCouponInfo(rootView, coupon);
                            } else if (coupon.type == 1) {
                                // Not received
                                plan.setLayoutResource(R.layout.m4399_pay_status_coupon_receive);
                                plan.inflate();
                                showCouponReceive(rootView, coupon);
                            }
                        }
                    });
        }

        /**
         * On this path the coupon type is always 1, so the receive button shows. A tap disables it
         * to block repeat requests. It is re-enabled only after a network error, so a refusal from
         * the server leaves it disabled. A toast shows the message either way.
         */
        private void showCouponReceive(View rootView, final NewPayCoupon newPayCoupon) {
            showCouponInfo(rootView, newPayCoupon);

            // Not received
            final TextView receiveTv = (TextView) rootView
                    .findViewById(R.id.m4399_pay_coupon_receive_tv);
            receiveTv.setVisibility(newPayCoupon.type == 1 ? View.VISIBLE : View.GONE);
            receiveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receiveTv.setEnabled(false);

                    newPayCoupon.fetchNewPay(new Callback<ConfigResponse>() {
                        @Override
                        public void onResult(AlResult<ConfigResponse> result) {
                            if (result.isNetworkError()) {
                                receiveTv.setEnabled(true);
                            }

                            ActivityUtils.showToast(result.message());
                        }
                    });
                }
            });

        }

        /**
         * minRecharge and expireTime are inserted into format strings before display. Each line
         * appears only if its view exists in the inflated layout.
         */
        private void showCouponInfo(View rootView, NewPayCoupon coupon) {
            // Tips
            setTextIfPresent(rootView, R.id.m4399_ope_id_tv_tip, coupon.tips);

            // Quota
            setTextIfPresent(rootView, R.id.m4399_ope_id_tv_quota, coupon.quota);

            // Condition
            setTextIfPresent(rootView, R.id.m4399_ope_id_tv_condition,
                    ResourceUtils.formatStringById(
                            R.string.m4399_ope_message_pay_success_condition,
                            new Object[]{coupon.minRecharge}));

            // Period
            setTextIfPresent(rootView, R.id.m4399_ope_coupon_expired,
                    ResourceUtils.formatStringById(
                            R.string.m4399_ope_message_pay_success_period,
                            new Object[]{coupon.expireTime}));
        }

        /**
         * Only ever shows a view. Empty text or a missing view leaves the layout's own visibility
         * unchanged.
         */
        private void setTextIfPresent(View root, int id, String text) {
            TextView tv = (TextView) root.findViewById(id);
            if (!TextUtils.isEmpty(text) && tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(text);
            }
        }
    }

    private static class AbnormalStatusView extends PayStatusView {

        /**
         * Picks the portrait or landscape layout from the config at construction.
         */
        public AbnormalStatusView() {
            this.layoutId = OperateCenter.getInstance().getConfig().isPortrait() ?
                    R.layout.m4399_pay_status_fragment_abnormal_port :
                    R.layout.m4399_pay_status_fragment_abnormal;
        }

        /**
         * An empty pay id hides the whole pid container rather than showing a blank value.
         */
        private void showOrderInfo(View rootView) {
            PayOrder order = getPayOrder();
            String pid = order.getPayId();

            // Pid.
            TextView pidTv = (TextView) rootView.findViewById(R.id.m4399_pay_status_order_pid);
            if (!TextUtils.isEmpty(pid)) {
                pidTv.setText(pid);
            } else {
                rootView.findViewById(R.id.m4399_pay_pid_container).setVisibility(View.GONE);
            }

            // Commodity.
            TextView commodityTv = (TextView) rootView.findViewById(R.id.m4399_pay_status_order_commodity);
            commodityTv.setText(order.resolvePrice().getCommodityName());
        }

        /**
         * Help replaces the page with HelpFragment. The hotline label shows the service number,
         * and a tap dials it.
         */
        private void bindTools(final AbsActivity activity, View rootView) {
            // Help
            rootView.findViewById(R.id.m4399_pay_status_tool_help)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.replaceFragment(new HelpFragment(), true);
                        }
                    });

            // Call
            TextView hotline = (TextView) rootView.findViewById(R.id.m4399_pay_status_tool_hotline);
            hotline.setText(ServiceTelHelper.getServiceTelDisplay());
            hotline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceTelHelper.dialService(activity);
                }
            });
        }

        @Override
        void bindView(AbsActivity activity, View rootView) {
            super.bindView(activity, rootView);

            showStatus(rootView);
            showOrderInfo(rootView);
            bindTools(activity, rootView);
        }

        /**
         * Details use the same color as the subject and may be null if never set. The warm tip
         * shows only for code 2 with a non-empty tip and is hidden otherwise.
         */
        private void showStatus(View rootView) {
            final PayStatus status = getPayStatus();

            ImageView icon = (ImageView) rootView.findViewById(R.id.m4399_pay_status_iv);
            icon.setImageResource(status.icon);

            TextView subjectTv = (TextView) rootView
                    .findViewById(R.id.m4399_pay_status_subject);
            subjectTv.setTextColor(ResourceUtils.getColorById(status.color));
            subjectTv.setText(status.subject);

            TextView detailTv = (TextView) rootView
                    .findViewById(R.id.m4399_pay_status_details);
            detailTv.setTextColor(ResourceUtils.getColorById(status.color));
            detailTv.setText(getPayStatus().details);

            TextView warmTipTv = (TextView) rootView
                    .findViewById(R.id.m4399_pay_status_warm_tip);
            if (getPayStatus().code == 2 &&
                    !TextUtils.isEmpty(status.tip)) {
                warmTipTv.setVisibility(View.VISIBLE);
                warmTipTv.setText(status.tip);
            } else {
                warmTipTv.setVisibility(View.GONE);
            }
        }
    }
}
