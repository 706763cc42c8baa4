/*
 * Full-screen page that lists the bound player's stored order records. It reads OrderHistoryDb
 * from RechargeManager once, when the views are built, copies the records into a list for the
 * adapter, and shows the empty view when there are none; RecordHolder turns each record into text.
 * Orders recorded while the page is open appear only after the page is built again.
 */
package cn.m4399.operate.recharge.order.history;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.NavBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's orders of the last week, newest first.
 */
public class HistoryFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.m4399_pay_history_fragment;
    }

    @Override
    protected void initViews() {
        new NavBar(findView(R.id.m4399_navigation_bar))
                .setTitle(R.string.m4399_pay_history_title)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });

        // Null when no user is bound; the page then shows the empty state.
        OrderHistoryDb history = RechargeManager.getInstance().getHistoryCache();
        // Copied into an ArrayList so the adapter gets its own list instead of the fixed-size view
        // that Arrays.asList returns.
        List<OrderRecord> records = history == null ? new ArrayList<OrderRecord>()
                : new ArrayList<>(Arrays.asList(history.records()));
        ListView list = (ListView) findView(R.id.m4399_pay_history_list);
        list.setAdapter(new ItemAdapter<>(list, records, RecordHolder.class,
                R.layout.m4399_pay_history_item));
        // The empty view is visible exactly when no record was found.
        setViewVisibility(R.id.m4399_pay_history_empty, records.isEmpty());
    }

    private static class RecordHolder extends ItemHolder<OrderRecord> {
        TextView commodityView;
        TextView moneyView;
        TextView timeView;
        TextView statusView;
        TextView payIdView;

        @Override
        protected void initView(View root) {
            commodityView = (TextView) root.findViewById(R.id.m4399_pay_history_commodity);
            moneyView = (TextView) root.findViewById(R.id.m4399_pay_history_money);
            timeView = (TextView) root.findViewById(R.id.m4399_pay_history_time);
            statusView = (TextView) root.findViewById(R.id.m4399_pay_history_status);
            payIdView = (TextView) root.findViewById(R.id.m4399_pay_history_pid);
        }

        @Override
        protected void bindData(int position, OrderRecord record) {
            commodityView.setText(record.commodity);
            moneyView.setText(String.valueOf(record.payable));
            // createAt is shown as year-month-day hour:minute.
            timeView.setText(Strings.formatDate(record.createAt, "yyyy-MM-dd HH:mm"));
            // PayStatus maps the numeric status to the text shown in the history.
            statusView.setText(new PayStatus(record.status).historyStatus);
            payIdView.setText(record.payId);
        }
    }
}
