/*
 * Extends the card pay screen with a grid of card channels that share the current channel's rank,
 * so the user can switch which card channel the order uses. After the parent's bindings run, the
 * grid is filled with those channel ids. The id equal to the order's channel id is checked, and a
 * click writes the picked id back to the order.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CarrierCardInflater extends CardInflater {
    /**
     * Label lookup for card channel ids. Any id not listed falls back to the label of the last
     * entry.
     */
    private static final ChainedMap<String, Integer> carrierNames = new ChainedMap<String, Integer>()
            .chain("161", R.string.m4399_pay_card_YiDong)
            .chain("162", R.string.m4399_pay_card_LianTong)
            .chain("163", R.string.m4399_pay_card_DianXin);

    private void bindCardGrid(View view) {
        GridView cardGrid = (GridView) view.findViewById(R.id.m4399_pay_card_grid);
        final List<String> cards = getCarrierCards();
        final ItemAdapter adapter = new ItemAdapter<>(cardGrid, cards, CarrierItemHolder.class,
                R.layout.m4399_pay_card_item);
        cardGrid.setAdapter(adapter);
        cardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.checkItem(position);
                // Only the order's channel id changes here; amount and coupon views are not
                // rebound.
                getOrder().setChannelId(cards.get(position));
            }
        });

        adapter.checkFirstMatch(new Predicate<String>() {
            @Override
            public boolean test(String instance) {
                return TextUtils.equals(instance, getOrder().getChannelId());
            }
        });
    }

    @Override
    public void inflate(AbsActivity activity, View view, ChannelChangeListener listener) {
        super.inflate(activity, view, listener);
        bindCardGrid(view);
    }

    /**
     * Collects, in pay-config order, the ids of every channel whose rank equals the current
     * channel's rank. This includes the current channel's own id when the config lists it.
     */
    private List<String> getCarrierCards() {
        int rank = getOrder().getChannel().rank;
        List<String> cards = new ArrayList<>();
        for (PayChannel channel : getChannelConfig().getChannels()) {
            if (channel.rank == rank) {
                cards.add(channel.id);
            }
        }
        return cards;
    }

    static class CarrierItemHolder extends ItemHolder<String> {
        TextView nameView;

        @Override
        protected void initView(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.m4399_pay_card_name);
        }

        @Override
        protected void bindData(int position, String carrier) {
            // An unknown id shows the fallback label rather than leaving the view empty.
            int name = carrierNames.opt(carrier, R.string.m4399_pay_card_DianXin);
            nameView.setText(name);
        }
    }
}
