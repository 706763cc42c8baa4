/*
 * Adapts a list of items to an AbsListView, creating an ItemHolder for each new row view and
 * finding it again in the view's tag when a row is recycled. An optional filter decides which rows
 * are enabled: disabled rows are dimmed, and checkFirstMatch never checks them. The parent list's
 * checked position drives the selected state of each row's container view.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.Predicate;

import java.util.List;

public class ItemAdapter<M> extends BaseAdapter {
    private final List<M> items;
    private final AbsListView listView;
    private final Class<? extends ItemHolder<M>> holderClass;
    private final int layoutRes;
    private Predicate<M> filter;

    public ItemAdapter(AbsListView listView, List<M> items,
                       Class<? extends ItemHolder<M>> holderClass, int layoutRes) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    public void checkItem(int position) {
        listView.setItemChecked(position, true);
        // Refreshing makes getView run again, so each row's container picks up its new selected
        // state.
        notifyDataSetChanged();
    }

    public void setFilter(Predicate<M> filter) {
        this.filter = filter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder<M> holder;
        if (null == convertView) {
            holder = FragmentFactory.newInstance(holderClass);
            if (null != holder) {
                convertView = holder.createView(layoutRes);
            }
        } else {
            Object tag = convertView.getTag();
            // A recycled view whose tag is not a holder of this class gives no holder, and the
            // view is returned without being rebound.
            holder = holderClass.isInstance(tag) ? holderClass.cast(tag) : null;
        }
        if (null != holder) {
            // Rows the filter rejects are drawn at 0.8 alpha and disabled.
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.8f);
            convertView.setEnabled(isEnabled(position));

            AbsListView parentList = (AbsListView) parent;
            // Compares against the list's single checked position, so this reflects single-choice
            // mode.
            boolean selected = parentList.getCheckedItemPosition() == position;
            View container = convertView.findViewById(R.id.m4399_item_view_container);
            if (null != container) {
                container.setSelected(selected);
            }

            holder.bindData(position, getItem(position));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Without a filter every row is enabled.
        return filter == null || filter.test(getItem(position));
    }

    public void checkFirstMatch(Predicate<M> p) {
        for (int i = 0; i < items.size(); ++i) {
            M item = items.get(i);
            // Checks the first item that passes both the filter and p; if none match, the checked
            // state stays as it was, and unlike checkItem no refresh is requested.
            if ((filter == null || filter.test(item)) && p.test(item)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void addItems(List<M> newItems) {
        // Appends to the same list passed to the constructor, so the caller's list changes too.
        items.addAll(newItems);
        notifyDataSetChanged();
    }
}
