/*
 * Binds a list of share-channel items to a grid or list view, creating each row from the given
 * holder class and item layout.
 */
package cn.m4399.operate.share;

import android.widget.AbsListView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;

import java.util.List;

class ChannelAdapter extends ItemAdapter<ShareModel.ItemEntity> {
    ChannelAdapter(AbsListView list, List<ShareModel.ItemEntity> items, Class<? extends ItemHolder<ShareModel.ItemEntity>> holder, int resource) {
        super(list, items, holder, resource);
    }
}
