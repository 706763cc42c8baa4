/*
 * Base for the per-channel pay screens. Subclasses implement inflate and combine the protected
 * bind helpers. The helpers read the current order, user and pay config from the RechargeManager
 * and SdkProvider singletons on every call, so a rebind after the order changes shows the new
 * values.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavBar;

/**
 * To inflate the channel view tree.
 */
public abstract class ChannelInflater {
    public abstract void inflate(AbsActivity activity, View tree, ChannelChangeListener listener);

    protected void bindUserName(View tree) {
        TextView name = (TextView) tree.findViewById(R.id.m4399_tv_user_name);
        name.setText(getUser().name);
    }

    /**
     * The original assigned money is shown struck through only when a coupon is applied and
     * isAllowMoneyEnabled is false. In every other case the label is cleared, so a price from an
     * earlier bind does not stay on screen.
     */
    protected void bindOrderInfo(View tree) {
        PayOrder payOrder = getOrder();
        TextView payValue = (TextView) tree.findViewById(R.id.m4399_tv_payable_value);
        payValue.setText(String.valueOf(payOrder.getPayAmount()));

        // To tell the amount is changed if using coupon.
        TextView promotionFee = (TextView) tree.findViewById(R.id.m4399_tv_origin_fee);
        if (payOrder.hasCoupon()) {
            if (!payOrder.getChannel().isAllowMoneyEnabled()) {
                promotionFee.setText(ResourceUtils.formatStringById(
                        R.string.m4399_pay_order_origin_money, payOrder.getAssign()));
                // Replaces the paint flags outright, keeping anti-aliasing alongside the
                // strike-through.
                promotionFee.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                promotionFee.setText("");
            }
        } else {
            promotionFee.setText("");
        }

        TextView title = (TextView) tree.findViewById(R.id.m4399_pay_status_order_commodity);
        title.setText(payOrder.resolvePrice().getCommodityName());
    }

    /**
     * The back button defers to the activity's own back handling, so it behaves like the system
     * back key.
     */
    protected NavBar bindTopBar(final AbsActivity activity, View tree) {
        return new NavBar(tree).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    protected final PayOrder getOrder() {
        return RechargeManager.getInstance().getOrder();
    }

    protected final UserModel getUser() {
        return SdkProvider.getInstance().getUser();
    }

    protected final GameUnionInfo getChannelConfig() {
        return RechargeManager.getInstance().getPayConfig();
    }

    protected final CouponProvider getCouponProvider() {
        return RechargeManager.getInstance().getCouponProvider();
    }

    /**
     * A view missing from the tree is skipped without error, so layouts that lack the given id
     * still bind.
     */
    protected final void bindClick(View tree, int id, View.OnClickListener listener) {
        View view = tree.findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }
}
