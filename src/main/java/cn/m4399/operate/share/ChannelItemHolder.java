/*
 * Fills one share-channel cell: initView looks up the icon and label views once, then bindData
 * copies an item's icon and name into them on every bind.
 */
package cn.m4399.operate.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ItemHolder;

class ChannelItemHolder extends ItemHolder<ShareModel.ItemEntity> {
    private TextView nameView;
    private ImageView iconView;

    @Override
    protected void initView(View itemView) {
        iconView = (ImageView) itemView.findViewById(R.id.m4399_ope_share_item_iv);
        nameView = (TextView) itemView.findViewById(R.id.m4399_ope_share_item_tv);
    }

    @Override
    protected void bindData(int position, ShareModel.ItemEntity data) {
        // icon is a drawable id chosen in ItemEntity.parse from the item's func; it stays 0 when
        // func matched no known channel.
        iconView.setImageResource(data.icon);
        nameView.setText(data.name);
    }
}
