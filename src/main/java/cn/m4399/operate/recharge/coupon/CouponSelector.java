/*
 * Dialog that lists the shared coupon list and reports the coupon the player taps. The adapter's
 * filter asks the current PayOrder, through RechargeManager, whether each coupon is usable for the
 * assign value and on the order's channel. The preselected id is checked when the dialog opens,
 * and a tap on an enabled row passes that coupon's id to onCouponSelected and closes the dialog.
 * Subclasses decide what the selection does.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Lists the wallet's coupons for the cashier; only those usable on the order's channel can be
 * picked, and the preselected one is checked.
 */
public abstract class CouponSelector extends AbsDialog {
    private final int assign;
    private final String preSelectedCouponId;

    public CouponSelector(Activity host, int assign, String preSelectedCouponId) {
        super(host, new DialogParams().setLayout(R.layout.m4399_pay_coupon_select_dialog)
                .setWidthRes(R.dimen.m4399_dialog_width_large).setCancelable(true));
        // Passed unchanged to PayOrder.isCouponUsable for every coupon.
        this.assign = assign;
        this.preSelectedCouponId = preSelectedCouponId;
    }

    public abstract void onCouponSelected(String couponId);

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
        setClickListener(R.id.m4399_nav_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The provider's own list, so the dialog shows whatever the last coupon load left in it.
        final List<Coupon> coupons = RechargeManager.getInstance().getCouponProvider().getCouponList();
        ListView list = (ListView) findViewById(R.id.m4399_pay_coupon_list);
        final ItemAdapter<Coupon> adapter = new ItemAdapter<>(list, coupons,
                CouponItemHolder.class, R.layout.m4399_pay_coupon_item);
        adapter.setFilter(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                // The order is fetched on every test, so the filter always uses the order
                // RechargeManager holds at that moment.
                PayOrder order = RechargeManager.getInstance().getOrder();
                return order.isCouponUsable(assign, coupon)
                        && order.canUseCouponOn(order.getChannelId(), coupon);
            }
        });
        list.setAdapter(adapter);
        // Only the first coupon whose id equals preSelectedCouponId is checked; an id that matches
        // no coupon checks nothing.
        adapter.checkFirstMatch(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                return TextUtils.equals(coupon.id, preSelectedCouponId);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on rows the adapter reports as disabled are ignored, so a coupon that fails
                // the filter cannot be picked.
                if (adapter.isEnabled(position)) {
                    // The id is read from the provider's list at the tapped position, and
                    // onCouponSelected runs before the dialog is dismissed.
                    onCouponSelected(coupons.get(position).id);
                    dismiss();
                }
            }
        });
    }

    static class CouponItemHolder extends ItemHolder<Coupon> {
        TextView quotaView;
        TextView nameView;
        TextView conditionView;

        @Override
        protected void initView(View view) {
            quotaView = (TextView) view.findViewById(R.id.m4399_pay_coupon_item_quota);
            nameView = (TextView) view.findViewById(R.id.m4399_pay_coupon_item_name);
            conditionView = (TextView) view.findViewById(R.id.m4399_pay_coupon_item_condition);
        }

        @Override
        protected void bindData(int position, Coupon coupon) {
            quotaView.setText(String.valueOf(coupon.quota));
            nameView.setText(coupon.name);
            // The condition line fills the format string with the coupon's minimum recharge.
            conditionView.setText(ResourceUtils.formatStringById(
                    R.string.m4399_ope_message_pay_success_condition, coupon.minRecharge));
        }
    }
}
