/*
 * Groups pay channels that share one display entry into a single rank. The first channel supplies
 * the name, icon, rank and introduction, and merge adds further channel ids as leaves. A rank
 * counts as maintained only while every merged channel is, and as supported when the current order
 * can pay through any leaf. Ranks sort by rank number and bind their name and icon onto a chip
 * view.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.HashSet;
import java.util.Set;

/**
 * Store the same name channels with different id into the rank.
 */
class ChannelRank extends ViewHolder implements Comparable<ChannelRank> {
    public final String name;
    public final String url;
    public final int rank;
    public final String extra;
    /**
     * True when the first channel's id equals the default id passed in; merged leaves do not
     * change it.
     */
    final boolean defaultOne;
    final private String id;
    private final Set<String> leaves = new HashSet<>();
    boolean maintained;

    public ChannelRank(PayChannel channel, String defaultId) {
        this.id = channel.id;
        this.leaves.add(id);
        this.name = channel.shortName;
        this.url = channel.iconUrl;
        this.rank = channel.rank;
        this.extra = channel.introduction;
        this.maintained = channel.inMtState;
        this.defaultOne = id.equals(defaultId);
    }

    /**
     * The flags are ANDed, so a single merged channel outside maintenance clears the rank's
     * maintained state.
     */
    public void merge(PayChannel other) {
        leaves.add(other.id);
        this.maintained = this.maintained && other.inMtState;
    }

    public boolean hasLeaf(String id) {
        return leaves.contains(id);
    }

    public boolean isSupported() {
        for (String leaf : leaves) {
            if (isLeafSupported(leaf)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NonNull
    public String toString() {
        return "ChannelRank{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", rank=" + rank +
                ", inMtState=" + maintained +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }

    public boolean isMaintained() {
        return maintained;
    }

    private boolean isLeafSupported(String leaf) {
        return RechargeManager.getInstance().getOrder().canPay(leaf);
    }

    /**
     * Leaves live in a HashSet, so with more than one leaf the returned id follows hash order, not
     * insertion order.
     */
    public String getFirstLeaf() {
        return leaves.iterator().next();
    }

    @Override
    public int compareTo(@NonNull ChannelRank other) {
        // Lower rank numbers sort first.
        return rank - other.rank;
    }

    /**
     * Overrides the tagging step without calling super, so this method does not set the view's
     * tag.
     */
    @Override
    protected void bindTag(View tree) {
        TextView nameView = (TextView) tree.findViewById(R.id.m4399_pay_chip_name);
        nameView.setText(name);
        NetworkImageView icon = (NetworkImageView) tree.findViewById(R.id.m4399_pay_chip_ico);
        icon.setImageUrl(url);
    }
}
