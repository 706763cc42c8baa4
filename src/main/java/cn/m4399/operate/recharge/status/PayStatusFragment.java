/*
 * Shows the current payment status page. checkState chooses the view from the manager's status;
 * statusView stays null until then, and getLayoutId and bindStatusView depend on it. Retrying or
 * pressing back tells the manager the flow has finished, and back also closes the activity.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment {
    PayStatusView statusView;

    @Override
    protected int getLayoutId() {
        return statusView.layoutId;
    }

    @Override
    protected boolean checkState() {
        statusView = StatusViewFactory.createStatusView();

        return super.checkState();
    }

    @Override
    protected void bindStatusView() {
        statusView.bindView((AbsActivity) getActivity(), rootView);
    }

    @Override
    public void onRetry() {
        RechargeManager.getInstance().notifyFinished();
    }

    @Override
    public boolean onBackPressed() {
        // Leaving the status page reports its status to the game.
        onRetry();
        closeActivity();
        return true;
    }
}
