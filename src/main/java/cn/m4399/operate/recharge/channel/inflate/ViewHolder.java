/*
 * Items bound onto views; by default a holder tags the view with itself.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

public abstract class ViewHolder {
    protected void bindTag(View view) {
        view.setTag(this);
    }
}
