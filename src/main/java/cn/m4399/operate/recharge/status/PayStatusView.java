/*
 * Base for status pages. Subclasses set layoutId in their constructors and extend bindView, which
 * first sets up the navigation bar. The bar's back button goes through the activity's back
 * handling, and its tool replaces the page with the order history. Status and order are read from
 * RechargeManager on every call, never cached.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavBar;

/**
 * Base class of pay status views, binding the common toolbar with its history tool.
 */
abstract class PayStatusView {

    /**
     * Must be set by the subclass constructor; the fragments return it from getLayoutId.
     */
    int layoutId;

    /**
     * The title is fixed, and the one added tool opens HistoryFragment in place of the current
     * page.
     */
    private void showToolbar(final AbsActivity activity, final View root) {
        new NavBar(root)
                .setTitle(R.string.m4399_pay_status)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                })
                .addTool(
                        R.layout.m4399_pay_status_fragment_abnormal_tools,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.replaceFragment(new HistoryFragment(), true);
                            }
                        });
    }

    void bindView(AbsActivity activity, View rootView) {
        showToolbar(activity, rootView);
    }

    /**
     * Read from the manager each time, so values written by withCode elsewhere are visible here.
     */
    protected final PayStatus getPayStatus() {
        return RechargeManager.getInstance().getStatus();
    }

    protected final PayOrder getPayOrder() {
        return RechargeManager.getInstance().getOrder();
    }
}
