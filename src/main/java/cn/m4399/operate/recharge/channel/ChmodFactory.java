/*
 * Maps an order's channel id and a page level to a ChannelModel that supplies layout, view
 * inflater, button text and click behaviour. At LEVEL_ENTRY most ids pay directly from the entry
 * page. Ids that need another step get a "next step" button that opens a ChannelFragment at
 * LEVEL_CHANNEL, where the second table picks a card entry model. For example, "161" gives
 * NextStepChannel at entry; its button opens a page whose checkState asks for "161" at
 * LEVEL_CHANNEL and gets MaintainedChannel.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.CardInflater;
import cn.m4399.operate.recharge.channel.inflate.CarrierCardInflater;
import cn.m4399.operate.recharge.channel.inflate.CouponEntry;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

public class ChmodFactory {
    public static final int LEVEL_ENTRY = 0;
    public static final int LEVEL_CHANNEL = 1;

    /**
     * Entry-level table. Every id that also appears in CHANNEL_ALIASES maps to NextStepChannel
     * here, so each two-step id needs an entry in both tables.
     */
    private static final ChannelModelAlias ENTRY_ALIASES = new ChannelModelAlias().chain(
            "0", EntryChannel.class
    ).chain(
            "39", EntryChannel.class
    ).chain(
            "54", EntryChannel.class
    ).chain("55", EntryChannel.class
    ).chain("77", EntryChannel.class
    ).chain("126", EntryChannel.class
    ).chain("136", EntryChannel.class
    ).chain("222", NextStepChannel.class
    ).chain("160", NextStepChannel.class
    ).chain("161", NextStepChannel.class
    ).chain("162", NextStepChannel.class
    ).chain("163", NextStepChannel.class);

    /**
     * Second-level table, used for any level other than LEVEL_ENTRY. An id missing here gives no
     * mapped class at that level.
     */
    private static final ChannelModelAlias CHANNEL_ALIASES = new ChannelModelAlias().chain(
            "222", CardChannel.class
    ).chain("160", CardChannel.class
    ).chain("161", MaintainedChannel.class
    ).chain("162", MaintainedChannel.class
    ).chain("163", MaintainedChannel.class);

    /**
     * Overrides chain only to return ChannelModelAlias, so the static chained initializers keep
     * this type.
     */
    private static class ChannelModelAlias
            extends ChainedMap<String, Class<? extends ChannelModel>> {
        @Override
        public ChannelModelAlias chain(String orderChannel, Class<? extends ChannelModel> channelFragment) {
            super.chain(orderChannel, channelFragment);
            return this;
        }
    }

    @Nullable
    public ChannelModel createChannel(String channelId, int fragmentLevel) {
        // Only LEVEL_ENTRY selects the entry table; any other int, not just LEVEL_CHANNEL, selects
        // the channel table.
        ChannelModelAlias cmodAliases =
                fragmentLevel == LEVEL_ENTRY ? ENTRY_ALIASES : CHANNEL_ALIASES;
        // Unmapped ids give a null class, and the method may then return null, as its annotation
        // allows.
        Class<? extends ChannelModel> alias = cmodAliases.opt(channelId, null);

        ChannelModel cmod = (ChannelModel) FragmentFactory.newInstance(alias);
        if (cmod != null) {
            // Each new model records the id it was created for.
            cmod.setChannelId(channelId);
        }

        return cmod;
    }


    /**
     * Default model: entry layout, coupon inflater and confirm text, with a click that pays at
     * once through the handler. Subclasses run this constructor first and then overwrite only the
     * fields they change.
     */
    private static class EntryChannel extends ChannelModel {
        public EntryChannel() {
            layoutRes = R.layout.m4399_pay_entry_fragment;
            inflater = new CouponEntry();
            buttonTextRes = R.string.m4399_pay_confirm;
            onButtonClickListener = new ChannelModel.OnButtonClickListener() {
                @Override
                public void onClick(AbsActivity activity, View rootView,
                        PayOrder order, Callback<PayStatus> callback) {
                    proceedPay(activity, order, callback);
                }
            };
        }

        /**
         * Shared pay step. Card models reach it through super after copying card inputs into the
         * order.
         */
        protected void proceedPay(FragmentActivity activity,
                PayOrder order, Callback<PayStatus> callback) {
            payHandler.pay(activity, order, callback);
        }
    }

    /**
     * Keeps the entry layout and inflater, but the button text and click open the second-level
     * page instead of paying.
     */
    private static class NextStepChannel extends EntryChannel {
        public NextStepChannel() {
            buttonTextRes = R.string.m4399_pay_next_step;
            onButtonClickListener = new ChannelModel.OnButtonClickListener() {
                @Override
                public void onClick(AbsActivity activity, View rootView,
                        PayOrder order, Callback<PayStatus> callback) {
                    Bundle bundle = new Bundle();
                    // This level makes the new ChannelFragment's checkState use CHANNEL_ALIASES.
                    bundle.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, LEVEL_CHANNEL);
                    AbsFragment fragment = AbsFragment.create(ChannelFragment.class, bundle);
                    if (fragment == null) {
                        // If the fragment cannot be created, the recharge is failed with the
                        // channel-create error.
                        RechargeManager.getInstance().failWithCode(
                                activity, R.string.m4399_pay_channel_create_error);
                    } else {
                        activity.replaceFragment(fragment, true);
                    }
                }
            };
        }
    }

    /**
     * Card entry model; it keeps the confirm button text from EntryChannel.
     */
    private static class CardChannel extends EntryChannel {
        /**
         * Set once the user chooses to go on in the warning dialog, so later clicks skip it. It is
         * cleared again whenever the card serial text changes.
         */
        private boolean warningAccepted;

        public CardChannel() {
            layoutRes = R.layout.m4399_pay_card_fragment;
            inflater = new CardInflater();
            onButtonClickListener = new ChannelModel.OnButtonClickListener() {
                private void showWarning(final AbsActivity activity,
                        final View rootView, final PayOrder order,
                        final Callback<PayStatus> callback) {
                    // The positive button only dismisses; continuing is on the negative button,
                    // which accepts the warning and pays.
                    new ConfirmDialog(
                            activity,
                            new AbsDialog.DialogParams().setMessage(
                                    R.string.m4399_ope_warning).setPositiveButton(
                                    R.string.m4399_action_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setNegativeButton(R.string.m4399_action_goon,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            warningAccepted = true;
                                            bindCardInputs(activity, rootView, order,
                                                    callback);
                                            dialogInterface.dismiss();
                                        }
                                    }), R.string.m4399_pay_card_confirm_message
                    ).show();
                }

                @Override
                public void onClick(AbsActivity activity, View rootView,
                        PayOrder order, Callback<PayStatus> callback) {
                    if (!warningAccepted) {
                        showWarning(activity, rootView, order, callback);
                    } else {
                        bindCardInputs(activity, rootView, order, callback);
                    }
                }
            };
        }

        private void bindCardInputs(final AbsActivity activity, final View rootView,
                        PayOrder order,Callback<PayStatus> callback) {
            // Each call adds a watcher that clears warningAccepted on any edit of the serial, so
            // editing the serial brings the warning back on the next click.
            EditText cardSerialInput = (EditText) rootView.findViewById(R.id.m4399_pay_card_serial);
            cardSerialInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    warningAccepted = false;
                }
            });

            // Stores the live Editable contents of the serial and code fields as order extras
            // under "kastr" and "kapwd" before paying.
            order.putExtra("kastr", cardSerialInput.getText());
            order.putExtra("kapwd",
                    ((EditText) rootView.findViewById(R.id.m4399_pay_card_code)).getText());

            super.proceedPay(activity, order, callback);
        }
    }

    /**
     * Carrier card model with the plural card layout. Its listener replaces CardChannel's, so it
     * never shows the card warning and goes straight to bindCardInputs unless the channel is under
     * maintenance. The cast to CardChannel is needed because bindCardInputs is private and so is
     * not a member of this subclass.
     */
    private static class MaintainedChannel extends CardChannel {
        public MaintainedChannel() {
            layoutRes = R.layout.m4399_pay_card_fragment_plural;
            inflater = new CarrierCardInflater();
            onButtonClickListener = new ChannelModel.OnButtonClickListener() {
                @Override
                public void onClick(AbsActivity activity, View rootView,
                        PayOrder order, Callback<PayStatus> callback) {
                    // When the order's channel is in maintenance, only the notice is shown and
                    // nothing is paid.
                    if (order.getChannel().inMtState) {
                        // Show the alert dialog to notify that the carrier of the channel is currently unavailable.
                        new ConfirmDialog(activity, new AbsDialog.DialogParams().setMessage(
                                R.string.m4399_pay_card_phone_state_maintained
                        ).setPositiveButton(R.string.m4399_action_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                            int which) {
                                        // Remove the dialog
                                        dialogInterface.dismiss();
                                    }
                                }), order.getChannel().maintainNotice).show();
                    } else {
                        ((CardChannel) MaintainedChannel.this).bindCardInputs(activity, rootView, order, callback);
                    }
                }
            };
        }
    }
}
