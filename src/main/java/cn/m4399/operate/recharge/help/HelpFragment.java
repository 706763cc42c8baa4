/*
 * Builds the full-screen pay help page from the pay config held by the RechargeManager singleton.
 * The page lists each pay channel with its help text, shows the service phone, and shows a QQ
 * entry. The navigation bar's back button leaves the page, and its tool button opens the order
 * history. ServiceTelHelper formats the phone number for display and dials it when tapped. Tapping
 * the QQ entry copies its text to the clipboard.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.NavBar;

import java.util.List;

/**
 * Shows help for the pay channels, the service phone and the support QQ.
 */
public class HelpFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.m4399_pay_help_fragment;
    }

    /**
     * Assumes getPayConfig() returns a loaded config, since getChannels() and ServiceTelHelper
     * both dereference it with no null check.
     */
    @Override
    protected void initViews() {
        new NavBar(findView(R.id.m4399_navigation_bar))
                .setTitle(R.string.m4399_pay_help_fragment_title)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                })
                .addTool(R.layout.m4399_pay_status_fragment_abnormal_tools, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragment(new HistoryFragment(), true);
                    }
                });

        // Show pay channels in the ListView
        List<PayChannel> mChannels = RechargeManager.getInstance().getPayConfig()
                .getChannels();
        ListView channelListView = (ListView) findView(R.id.m4399_pay_help_channel_list);
        // ItemAdapter renders one m4399_pay_help_channel_item row per channel, in list order, and
        // binds each row through ChannelItemHolder. An empty channel list gives an empty list
        // view.
        channelListView.setAdapter(new ItemAdapter<>(channelListView, mChannels,
                ChannelItemHolder.class, R.layout.m4399_pay_help_channel_item));

        // Show service phone
        TextView serviceTelView = (TextView) findView(R.id.m4399_pay_help_tel);
        // The shown text has each comma replaced by the forwarding wording. The dial action
        // further down still uses the raw number with its commas.
        serviceTelView.setText(ServiceTelHelper.getServiceTelDisplay());

        setClickListener(R.id.m4399_pay_help_tel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceTelHelper.dialService(getActivity());
            }
        });

        // The view is final so the click listener can read it. Whatever text the layout gives it
        // at click time is copied, and then a toast confirms the copy.
        final TextView qqView = (TextView) findView(R.id.m4399_pay_help_qq);
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Strings.copyToClipboard(qqView.getText().toString());
                ActivityUtils.showToastResource(R.string.m4399_ope_copy_qq_success);
            }
        });
    }

    /**
     * initView caches the row's two text views once, and bindData fills them with the channel's
     * name and helpContent for every position. The index is not used.
     */
    private static class ChannelItemHolder extends ItemHolder<PayChannel> {
        TextView nameView;
        TextView contentView;

        @Override
        protected void initView(View root) {
            nameView = (TextView) root.findViewById(R.id.m4399_pay_help_item_name);
            contentView = (TextView) root.findViewById(R.id.m4399_rec_help_item_content);
        }

        @Override
        protected void bindData(int index, PayChannel channel) {
            nameView.setText(channel.name);
            contentView.setText(channel.helpContent);
        }
    }
}
