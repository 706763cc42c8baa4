/*
 * Base for row holders: createView inflates a layout, lets the subclass find its child views in
 * initView, and stores the holder as the view's tag, where ItemAdapter looks for it when reusing
 * the row.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.Sdk;

public abstract class ItemHolder<M> {
    protected abstract void bindData(int position, M item);

    protected abstract void initView(View view);

    public View createView(int layout) {
        View view = Sdk.inflateView(layout);
        initView(view);
        view.setTag(this);
        return view;
    }
}
