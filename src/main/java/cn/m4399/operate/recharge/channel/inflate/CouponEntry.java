/*
 * Builds the coupon pane and the channel chip row of the payment entry screen for the current
 * order, and keeps them in step as the user changes choices. inflate binds the views once, works
 * out the coupon pane's look from the order, then asks CouponApi in the background whether to show
 * an obtain-coupon button. Picking a coupon, choosing a channel, or closing the coupon list dialog
 * can each write a new channel or coupon id into the PayOrder from getOrder(). After such a write
 * the code re-runs bindOrderInfo and refreshCouponState, so the views read the updated order. The
 * listeners are static nested classes that hold the CouponEntry, activity and root view they act
 * on.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.CouponApi;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.StatsTracker;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.coupon.CouponSelector;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CouponEntry extends ChannelInflater {
    @Override
    public void inflate(final AbsActivity host, final View contentView, ChannelChangeListener listener) {
        // The help tool passes true to replaceFragment, which swaps in a HelpFragment over this
        // screen.
        bindTopBar(host, contentView)
                .setTitle(R.string.m4399_pay_action)
                .addTool(
                        R.layout.m4399_pay_entry_fragment_tools,
                        v -> host.replaceFragment(new HelpFragment(), true));

        bindOrderInfo(contentView);
        bindUserName(contentView);

        bindChipGroup(host, contentView, listener);

        // The coupon state depends on the order's channel and coupon, so it is computed after the
        // order views are bound. obtainCoupon comes last because its result arrives later through
        // a callback.
        refreshCouponState(host, contentView);

        obtainCoupon(host, contentView);
    }

    /**
     * Picks one of the five display states, checking in this order: virtual recharge mode, then an
     * empty coupon provider, then a coupon already on the order, then how many coupons fit the
     * current channel.
     */
    private void refreshCouponState(final Activity activity, final View contentView) {
        final PayOrder order = getOrder();
        final int state;

        if (RechargeManager.getInstance().needVirtualRecharge()) {
            state = 5;
            displayState(state, contentView,
                    ResourceUtils.getStringById(R.string.m4399_pay_coupon_disabled_bz_mode));
            // Returning here skips installing the click listener. The pane is disabled by state 5
            // in any case.
            return;
        } else if (!getCouponProvider().hasCoupons()) {
            state = 4;
            displayState(state, contentView,
                    ResourceUtils.getStringById(R.string.m4399_pay_coupon_none_available));
        } else if (order.hasCoupon()) {
            // Coupon selected.
            Coupon coupon = order.getCoupon();
            // Only a non-empty iconTitle leads to state 1, which shows the corner mark; a null or
            // empty title gives state 2.
            boolean vip = !TextUtils.isEmpty(coupon.iconTitle);
            state = vip ? 1 : 2;

            displayState(state, contentView, ResourceUtils.formatStringById(
                    R.string.m4399_pay_coupon_selected, coupon.quota));
            TextView mark = contentView.findViewById(R.id.m4399_ope_coupon_corner_mark);
            mark.setText(coupon.iconTitle);
            // An iconType of 1 picks the exclusive shape; any other value picks the vip shape.
            mark.setBackgroundResource(coupon.iconType == 1
                    ? R.drawable.m4399_ope_coupon_shape_icon_available_exclusive
                    : R.drawable.m4399_ope_coupon_shape_icon_available_vip);
        } else {
            // Counts the provider's coupons that canUseCouponOn accepts for the order's current
            // channel id. For example, 2 matches give state 3 and a text formatted with 2.
            int availables = getCouponProvider().filter(c -> order.canUseCouponOn(order.getChannelId(), c)).size();
            boolean canUse = availables > 0;

            // With no channel, or a channel whose allow-money option is off, the channel-based
            // count alone decides between state 3 and state 4.
            if (order.getChannel() == null || !order.getChannel().isAllowMoneyEnabled()) {
                state = canUse ? 3 : 4;

                displayState(state, contentView, canUse
                        ? ResourceUtils.formatStringById(R.string.m4399_pay_coupon_available_fmt, availables)
                        : ResourceUtils.getStringById(R.string.m4399_pay_coupon_none_available));
            } else {
                // When allow-money is on but the order's origin supports excess, the outcome is
                // the same as in the branch above.
                if (order.origin.supportExcess()) {
                    state = canUse ? 3 : 4;

                    displayState(state, contentView, canUse
                            ? ResourceUtils.formatStringById(R.string.m4399_pay_coupon_available_fmt, availables)
                            : ResourceUtils.getStringById(R.string.m4399_pay_coupon_none_available));
                } else {
                    // Otherwise canUse is recomputed against the order's assign value, and the
                    // channel count is ignored. If any coupon passes, the pane goes to state 5
                    // with the money-unavailable text rather than offering a selection.
                    canUse = getCouponProvider().filter(c -> order.isCouponUsable(order.getAssign(), c)).size() > 0;
                    state = canUse ? 5 : 4;

                    displayState(state, contentView, ResourceUtils.getStringById(
                            canUse ? R.string.m4399_pay_coupon_money_unavailable
                                    : R.string.m4399_pay_coupon_none_available));
                }
            }
        }

        // Set again on each refresh, so the newest listener replaces the old one. In state 5 the
        // pane is disabled, and Android does not deliver clicks to a disabled view.
        contentView.findViewById(R.id.m4399_pay_coupon_content)
                .setOnClickListener(createCouponClickListener(activity, contentView));
    }

    // States: 1 selected with corner mark, 2 selected, 3 available, 4 none available, 5 disabled.
    private void displayState(int state, View contentView, String description) {
        // The views are looked up on every call, so the method works on whatever root view the
        // caller passes in.
        View paneView = contentView.findViewById(R.id.m4399_pay_coupon_content);
        TextView markView = contentView.findViewById(R.id.m4399_ope_coupon_corner_mark);
        TextView descView = contentView.findViewById(R.id.m4399_pay_coupon_name);
        ImageView arrow = contentView.findViewById(R.id.m4399_pay_coupon_arrow);
        descView.setText(description);

        // A state outside 1 to 5 changes only the text and leaves the colours, arrow and mark as
        // they were.
        switch (state) {
            case 1:
                paneView.setEnabled(true);
                descView.setTextColor(ResourceUtils.getColorById(R.color.m4399_ope_color_ff5b45));
                arrow.setImageResource(R.drawable.m4399_ope_pay_coupon_arrow_red);
                arrow.setVisibility(View.VISIBLE);
                markView.setVisibility(View.VISIBLE);
                break;
            case 2:
                paneView.setEnabled(true);
                descView.setTextColor(ResourceUtils.getColorById(R.color.m4399_ope_color_ff5b45));
                arrow.setImageResource(R.drawable.m4399_ope_pay_coupon_arrow_red);
                arrow.setVisibility(View.VISIBLE);
                markView.setVisibility(View.GONE);
                break;
            case 3:
                paneView.setEnabled(true);
                descView.setTextColor(ResourceUtils.getColorById(R.color.m4399_rec_color_blue_33bdfc));
                arrow.setImageResource(R.drawable.m4399_ope_pay_coupon_arrow_blue);
                arrow.setVisibility(View.VISIBLE);
                markView.setVisibility(View.GONE);
                break;
            case 4:
                paneView.setEnabled(true);
                descView.setTextColor(ResourceUtils.getColorById(R.color.m4399_rec_color_disabled));
                arrow.setImageResource(R.drawable.m4399_ope_pay_coupon_arrow_grey);
                arrow.setVisibility(View.VISIBLE);
                markView.setVisibility(View.GONE);
                break;
            case 5:
                // State 5 is the only case that disables the pane and hides the arrow.
                paneView.setEnabled(false);
                descView.setTextColor(ResourceUtils.getColorById(R.color.m4399_rec_color_disabled));
                arrow.setImageResource(R.drawable.m4399_ope_pay_coupon_arrow_grey);
                arrow.setVisibility(View.GONE);
                markView.setVisibility(View.GONE);
                break;
        }
    }

    private View.OnClickListener createCouponClickListener(final Activity activity, final View layout) {
        // A fresh listener is made on each refresh. It captures this entry and the given views.
        return new CouponClickListener(this, activity, layout);
    }

    @SuppressWarnings("unused")
    static class CouponClickListener implements View.OnClickListener {
        final CouponEntry couponEntry;
        final Activity activity;
        final View rootView;

        CouponClickListener(CouponEntry couponEntry, Activity activity, View rootView) {
            this.couponEntry = couponEntry;
            this.activity = activity;
            this.rootView = rootView;
        }

        @Override
        public void onClick(View v) {
            // Records a stats event before the selector opens.
            StatsTracker.record(51);

            // The current coupon id is passed both as the pre-selected id and as the initial id.
            // It may be null or empty when no coupon is set.
            String initial = couponEntry.getOrder().getCouponId();
            new CouponSelectDialog(this, activity,
                    couponEntry.getOrder().getAssign(), initial, initial).show();
        }
    }

    @SuppressWarnings("unused")
    static class CouponSelectDialog extends CouponSelector {
        final CouponEntry.CouponClickListener clickListener;
        /**
         * Kept so that onCouponSelected can tell whether the user re-picked the coupon that was
         * selected when the dialog opened.
         */
        final String initialCouponId;

        CouponSelectDialog(CouponEntry.CouponClickListener clickListener, Activity host,
                           int assign, String preSelectedCouponId, String initialCouponId) {
            super(host, assign, preSelectedCouponId);
            this.clickListener = clickListener;
            this.initialCouponId = initialCouponId;
        }

        @Override
        public void onCouponSelected(String couponId) {
            // The extra stats event fires only when the chosen id equals a non-empty initial id.
            if (!TextUtils.isEmpty(initialCouponId) && initialCouponId.equals(couponId)) {
                StatsTracker.record(53);
            }

            // The order is updated first because refreshCouponState and bindOrderInfo both read
            // it.
            clickListener.couponEntry.getOrder().setCouponId(couponId);

            clickListener.couponEntry.refreshCouponState(clickListener.activity,
                    clickListener.rootView);
            clickListener.couponEntry.bindOrderInfo(clickListener.rootView);
        }
    }

    final void obtainCoupon(Activity activity, View rootView) {
        // Called from inflate, after a channel change that alters the pay amount, and after
        // coupons are reloaded. Each call sends a new request.
        CouponApi.obtain(activity, new CouponObtainCallback(this, rootView, activity));
    }

    static class CouponObtainCallback implements Callback<CouponApi.CouponObtainResult> {
        final CouponEntry couponEntry;
        final View rootView;
        final Activity activity;

        CouponObtainCallback(CouponEntry couponEntry, View rootView, Activity activity) {
            this.couponEntry = couponEntry;
            this.rootView = rootView;
            this.activity = activity;
        }

        @Override
        public void onResult(AlResult<CouponApi.CouponObtainResult> alResult) {
            // On failure the button is left as it was: hidden, or showing an earlier result.
            if (!alResult.success()) {
                return;
            }

            TextView btn = rootView.findViewById(R.id.m4399_pay_coupon_obtain);
            btn.setText(alResult.data().label);
            btn.setVisibility(alResult.data().visible ? View.VISIBLE : View.GONE);
            // The result is stored in the click listener so its couponId is read when the button
            // is pressed.
            btn.setOnClickListener(new CouponObtainCallback.CouponObtainClickListener(this, alResult));
        }

        static class CouponObtainClickListener implements View.OnClickListener {
            final CouponObtainCallback callback;
            final AlResult result;

            CouponObtainClickListener(
                    CouponObtainCallback callback, AlResult result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void onClick(View v) {
                // Records a stats event before opening the coupon list.
                StatsTracker.record(41);

                // The user id comes from the SDK runtime config. The cast is needed because the
                // listener holds a raw AlResult.
                CouponListDialog dialog = new CouponListDialog(callback.activity,
                        SdkProvider.getInstance().getRuntimeConfig().switches.userId,
                        ((CouponApi.CouponObtainResult) result.data()).couponId);
                dialog.show();
                // The dismiss listener is attached after show(). When the dialog closes, it
                // reloads coupons and refreshes the pane.
                callback.couponEntry.bindDismissListener(callback.activity, callback.rootView, dialog);
            }
        }
    }

    private void bindDismissListener(
            Activity activity, View rootView, CouponListDialog dialog) {
        dialog.setOnDismissListener(new CouponEntry.CouponDismissListener(this, rootView, activity));
    }

    static class CouponDismissListener implements DialogInterface.OnDismissListener {
        final CouponEntry couponEntry;
        final View rootView;
        final Activity activity;

        CouponDismissListener(CouponEntry couponEntry, View rootView, Activity activity) {
            this.couponEntry = couponEntry;
            this.rootView = rootView;
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Reloads coupons for the order's assign value. The screen is changed only inside the
            // callback, and only if loading succeeds.
            CouponProvider provider = RechargeManager.getInstance().getCouponProvider();
            provider.loadCoupons(couponEntry.getOrder().getAssign(),
                    new CouponEntry.CouponProviderCallback(this, provider));
        }
    }

    static class CouponProviderCallback implements Callback<Void> {
        final CouponEntry.CouponDismissListener dismissListener;
        final CouponProvider provider;

        CouponProviderCallback(CouponEntry.CouponDismissListener dismissListener,
                               CouponProvider provider) {
            this.dismissListener = dismissListener;
            this.provider = provider;
        }

        @Override
        public void onResult(AlResult<Void> alResult) {
            if (!alResult.success()) {
                return;
            }
            // Runs only when the reloaded list is non-empty and an order exists. In that case a
            // coupon is re-chosen for the current channel, which replaces any earlier pick, and
            // then the order info, coupon state and obtain button are all refreshed. With an empty
            // list the pane keeps its old state.
            if (provider.getCouponList().size() > 0 && dismissListener.couponEntry.getOrder() != null) {
                String couponId = RechargeManager.getInstance()
                        .chooseCoupon(dismissListener.couponEntry.getOrder().getChannelId());
                dismissListener.couponEntry.getOrder().setCouponId(couponId);
                dismissListener.couponEntry.bindOrderInfo(dismissListener.rootView);
                dismissListener.couponEntry.refreshCouponState(dismissListener.activity,
                        dismissListener.rootView);

                dismissListener.couponEntry.obtainCoupon(dismissListener.activity, dismissListener.rootView);
            }
        }
    }

    private void bindChipGroup(
            Activity activity, View rootView, ChannelChangeListener listener) {
        // Chip data is built from the order's current channel id, so the matching chip starts
        // selected.
        final ChannelChipData chipData = new ChannelChipData(getOrder().getChannelId());
        ChipGroup chips = rootView.findViewById(R.id.m4399_pay_chip_group);
        // The display items may include a selected overflow node appended at the end. In that case
        // getDisplayItems also moves selectedIndex to that last slot.
        chips.bindItems(chipData.getDisplayItems(),
                chipData.selectedIndex,
                chipData.getDisplayCount());
        chips.setItemClickListener(
                new ChipClickListener(this, activity, chipData, chips, rootView, listener));
    }

    @SuppressWarnings({"InnerClassMayBeStatic", "unused"})
    class ChannelChipData {
        final List<ChannelRank> visibleItems = new ArrayList<>();
        final List<ChannelRank> overflowItems = new ArrayList<>();
        ChannelRank selectedItem;
        int selectedIndex = -1;

        ChannelChipData(String preSelectedLeaf) {
            // Walks the configured channels in order and merges runs of adjacent channels that
            // share a rank into one ChannelRank. Only the previous node is compared, so equal
            // ranks that are not adjacent form separate nodes.
            final int maxVisible = getChannelConfig().getMaxVisible();
            final List<PayChannel> channels = getChannelConfig().getChannels();
            ChannelRank node = null;
            for (int i = 0; i < channels.size(); ++i) {
                PayChannel channel = channels.get(i);
                if (node != null && channel.rank == node.rank) {
                    // Same rank node, merge.
                    node.merge(channel);
                    // A merged channel may be the pre-selected leaf, so the index is updated here
                    // too, but only while the node is one of the visible items.
                    if (visibleItems.contains(node) && node.hasLeaf(preSelectedLeaf)) {
                        selectedIndex = visibleItems.indexOf(node);
                    }
                } else {
                    // Create a new rank node.
                    node = new ChannelRank(channel, preSelectedLeaf);

                    // A new node goes to overflow once maxVisible visible nodes exist, or when it
                    // is not supported. For example, with maxVisible 2 and ranks 1, 1, 2, 3, the
                    // first two channels form one visible node, rank 2 is visible, and rank 3
                    // overflows.
                    if (visibleItems.size() >= maxVisible || !node.isSupported()) {
                        overflowItems.add(node);
                    } else {
                        visibleItems.add(node);
                        if (node.hasLeaf(preSelectedLeaf)) {
                            selectedIndex = visibleItems.indexOf(node);
                        }
                    }
                }
            }

            // Record the selected item in overflow items.
            if (TextUtils.isEmpty(preSelectedLeaf)) {
                // With an empty pre-selected leaf, no overflow node becomes the selected item.
                return;
            }
            // Takes the first overflow node that holds the leaf. That node is later appended to
            // the chips by getDisplayItems.
            for (ChannelRank it : overflowItems) {
                if (it.hasLeaf(preSelectedLeaf)) {
                    selectedItem = it;
                    break;
                }
            }
        }

        boolean selectItem(ChannelRank channel) {
            // Counts as a change when nothing is selected yet or the rank differs. The new node is
            // stored only in that case, and the caller adds a chip only when true is returned.
            boolean differ = selectedItem == null || selectedItem.rank != channel.rank;
            if (differ)
                selectedItem = channel;

            return differ;
        }

        int getDisplayCount() {
            return visibleItems.size() + 2;
        }

        List<ChannelRank> getDisplayItems() {
            // Builds a new list on each call and sets selectedIndex to its last index. For
            // example, 3 visible nodes plus a selected overflow node give 4 items and
            // selectedIndex 3. Without a selected node, the live visibleItems list is returned.
            if (selectedItem != null) {
                final List<ChannelRank> listOf3 = new ArrayList<>(visibleItems);
                listOf3.add(selectedItem);
                selectedIndex = listOf3.size() - 1;
                return listOf3;
            } else {
                return visibleItems;
            }
        }

        List<ChannelRank> getOverflowItems() {
            return overflowItems;
        }
    }

    static class ChipClickListener implements ChipGroup.OnChipClickListener {
        final CouponEntry couponEntry;
        final Activity activity;
        final ChannelChipData chipData;
        final ChipGroup group;
        final View rootView;
        final ChannelChangeListener listener;

        ChipClickListener(CouponEntry couponEntry, Activity activity,
                          ChannelChipData chipData, ChipGroup group,
                          View rootView, ChannelChangeListener listener) {
            this.couponEntry = couponEntry;
            this.activity = activity;
            this.chipData = chipData;
            this.group = group;
            this.rootView = rootView;
            this.listener = listener;
        }

        @Override
        public void onChipClick(ChipGroup parent, View view, int position) {
            // Every chip except the select-entry view maps its position onto getDisplayItems. The
            // select-entry view opens a dialog over the overflow nodes instead.
            if (view.getId() != R.id.m4399_pay_chip_select_entry) {
                // The list is rebuilt on each click, so positions include the appended selected
                // node.
                ChannelRank node = chipData.getDisplayItems().get(position);
                couponEntry.onChannelChosen(activity, rootView, node, listener);
                return;
            }

            // Overflow items.
            new ChannelSelectDialog(this, activity, chipData.getOverflowItems()).show();
        }
    }

    static class ChannelSelectDialog extends ChannelSelector {
        private final ChipClickListener clickListener;

        ChannelSelectDialog(ChipClickListener listener, Activity host, List items) {
            super(host, items);
            clickListener = listener;
        }

        @Override
        protected void onChannelSelected(ChannelRank channel) {
            // Choosing a rank that already holds the order's channel id changes nothing and only
            // closes the dialog.
            if (!channel.hasLeaf(clickListener.couponEntry.getOrder().getChannelId())) {
                // A chip is added only when selectItem reports a different rank. This avoids
                // adding the same selected node twice.
                if (clickListener.chipData.selectItem(channel)) {
                    clickListener.group.addItem(channel);
                }
                clickListener.couponEntry.onChannelChosen(clickListener.activity, clickListener.rootView,
                        channel, clickListener.listener);
            }

            dismiss();
        }
    }

    final void onChannelChosen(Activity activity, View rootView, ChannelRank channel,
                               ChannelChangeListener listener) {
        // The old amount is read before the channel and coupon change, so a price change can be
        // detected afterwards. For example, 100 before and 95 after triggers a new obtain request.
        final int oldAmount = getOrder().getPayAmount();
        getOrder().setChannelId(channel.getFirstLeaf());

        // Choose a coupon again for the new channel.
        String couponId = RechargeManager.getInstance().chooseCoupon(channel.getFirstLeaf());
        getOrder().setCouponId(couponId);

        // Order info is bound before the coupon state, in the same order that
        // CouponProviderCallback uses.
        bindOrderInfo(rootView);

        refreshCouponState(activity, rootView);
        if (oldAmount != getOrder().getPayAmount()) {
            // Pay amount changed, obtain coupons again.
            obtainCoupon(activity, rootView);
        }

        // The outside listener is told last, after the order and views already reflect the new
        // channel.
        listener.onChannelChanged(channel.getFirstLeaf());
    }

}
