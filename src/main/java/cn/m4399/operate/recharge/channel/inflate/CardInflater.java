/*
 * Builds the pay screen for card channels from the order held by RechargeManager. inflate binds
 * the top bar, order info, user name, confirm button, amount grid and coupon entry in that order.
 * The confirm button stays disabled until both the card serial field and the code field hold text.
 * Picking an amount writes it to the order as the assigned money, asks for a coupon for the
 * current channel id, and rebinds the coupon entry and order info so both follow the new choice.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.Currency;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel inflater for the card channels, paid with a card serial and code.
 */
public class CardInflater extends ChannelInflater {
    /**
     * Subclasses call this first and then add their own views, so every binding here runs before
     * theirs.
     */
    @Override
    public void inflate(AbsActivity activity, View tree, ChannelChangeListener listener) {

        // The navigation bar.
        this.bindTopBar(activity, tree).setTitle(getOrder().getChannel().shortName);
        // The pay amount and payment.
        this.bindOrderInfo(tree);
        // The user info part.
        this.bindUserName(tree);
        // The confirm button.
        this.bindConfirmButton(tree);
        // The pane of handy money.
        this.bindHandyMoneyGrid(tree);
        // Which shows and switch the coupons.
        this.bindCouponEntry(tree);
    }

    /**
     * The button starts disabled. One watcher is shared by both fields and re-checks after every
     * edit, so the button turns on only when serial and code are both non-empty and turns off
     * again if either is cleared.
     */
    protected final void bindConfirmButton(View tree) {
        final TextView confirm = (TextView) tree.findViewById(R.id.m4399_pay_tv_confirm);
        confirm.setEnabled(false);
        final EditText serialView = (EditText) tree.findViewById(R.id.m4399_pay_card_serial);
        final EditText codeView = (EditText) tree.findViewById(R.id.m4399_pay_card_code);

        SimpleTextWatcher watcher = new SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirm.setEnabled(Strings.areNotEmpty(serialView.getText(), codeView.getText()));
            }
        };

        serialView.addTextChangedListener(watcher);
        codeView.addTextChangedListener(watcher);
    }

    /**
     * Shows the coupon quota next to its value in the config currency. For example, a quota of 5
     * with a ratio of 10 shows 5 and 50 with the currency name.
     */
    protected final void bindCouponEntry(View view) {
        View entry = view.findViewById(R.id.m4399_pay_coupon_entry);
        final TextView nameView = (TextView) entry.findViewById(R.id.m4399_pay_coupon_name);

        // Show the chosen coupon, or hide the entry when there is none.
        if (getOrder().hasCoupon()) {
            Coupon coupon = getOrder().getCoupon();
            Currency currency = getChannelConfig().currency;
            entry.setVisibility(View.VISIBLE);
            nameView.setText(ResourceUtils.formatStringById(
                    R.string.m4399_pay_coupon_equal_currency, coupon.quota,
                    coupon.quota * currency.ratio, currency.name));
        } else {
            entry.setVisibility(View.GONE);
        }
    }

    protected final void bindHandyMoneyGrid(final View tree) {
        // The original order decides whether an amount larger than its money may be paid.
        final Order curOrder = getOrder().origin;
        final List<Integer> choices;

        // Calculate the choices.
        if (curOrder.supportExcess()) {
            choices = getOrder().getChannel().getHandyMoney();
        } else {
            choices = new ArrayList<>();
            choices.add(curOrder.money());
        }

        GridView moneyGrid = (ExpandedGridView) tree.findViewById(R.id.m4399_pay_handy_money_grid);
        final ItemAdapter adapter = new ItemAdapter<>(moneyGrid, choices,
                MoneyItemHolder.class, R.layout.m4399_pay_handy_money_item);

        // Presets below the original money are filtered out. With money 30 and presets 10, 30 and
        // 50, only 30 and 50 are offered.
        adapter.setFilter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer instance) {
                // Only the amount that is equal or bigger than the origin.
                return instance >= curOrder.money();
            }
        });

        moneyGrid.setAdapter(adapter);
        // A click marks the item and stores its amount as the order's assigned money. It then asks
        // RechargeManager for a coupon for the channel id and stores it on the order. Only after
        // that are the coupon entry and totals rebound, so the views follow the new amount.
        moneyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.checkItem(position);
                PayOrder order = getOrder();
                order.setAssign(choices.get(position));
                String channelId = order.getChannelId();
                // To update the order which knows the coupon.
                order.setCouponId(RechargeManager.getInstance().chooseCoupon(channelId));
                bindCouponEntry(tree);
                bindOrderInfo(tree);
            }
        });

        // Initially marks the first amount that matches the order's assigned money, so an earlier
        // choice stays checked when the screen is rebuilt.
        adapter.checkFirstMatch(new Predicate<Integer>() {
            @Override
            public boolean test(Integer instance) {
                return getOrder().getAssign() == instance;
            }
        });
    }

    /**
     * Unlike the base version, card channels show no struck-through original price; only the
     * payable amount and commodity name are set.
     */
    @Override
    protected void bindOrderInfo(View tree) {
        PayOrder payOrder = getOrder();
        TextView payValue = (TextView) tree.findViewById(R.id.m4399_tv_payable_value);
        payValue.setText(String.valueOf(payOrder.getPayAmount()));

        TextView title = (TextView) tree.findViewById(R.id.m4399_pay_status_order_commodity);
        title.setText(payOrder.resolvePrice().getCommodityName());
    }

    /**
     * Grid cell that shows one amount followed by a unit string from resources.
     */
    static class MoneyItemHolder extends ItemHolder<Integer> {
        TextView amountView;

        @Override
        protected void initView(View convertView) {
            amountView = (TextView) convertView.findViewById(R.id.m4399_item_view_container);
        }

        @Override
        protected void bindData(int position, Integer money) {
            String amount = money + ResourceUtils.getStringById(R.string.m4399_ope_yuan);
            amountView.setText(amount);
        }
    }
}
