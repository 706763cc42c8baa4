/*
 * Status page for a payment whose result may still be pending. On each resume with status code 2
 * it polls UrlInquiry with the order's pay id. The reply's code and message are written into the
 * shared PayStatus and recorded. Unless the code is still 2, the page is replaced by
 * PayStatusFragment. The refreshing flag and progress dialog stop overlapping polls. Back only
 * closes the activity and, unlike PayStatusFragment, does not notify the manager.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.UrlInquiry;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

public class WechatMpFragment extends OperateFragment {
    PayStatusView statusView;

    private boolean refreshing;
    private ProgressDialog refreshDialog;

    @Override
    protected int getLayoutId() {
        return statusView.layoutId;
    }

    /**
     * Overwrites code and details in place, so the status view created next sees the new code.
     */
    private void onInquiryResult(AlResult<Void> result) {
        RechargeManager manager = RechargeManager.getInstance();
        manager.getStatus()
                .withCode(result.code())
                .withDetails(result.message());

        manager.recordResult();
    }

    private void queryPayResult() {
        // Skips a poll while a previous one is still running.
        if (refreshing) {
            return;
        }

        showRefreshDialog();

        PayOrder order = RechargeManager.getInstance().getOrder();

        new UrlInquiry(3, order.getPayId(), new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                onInquiryResult(result);

                dismissRefreshDialog();
                // Code 2 keeps this page, so the next resume polls again; nothing is shown if the
                // activity has gone.
                if (AppChecker.isActivityAlive(getActivity())
                        && result.code() != 2) {
                    showFragment(new PayStatusFragment(), false);
                }
            }
        }).poll();
    }

    /**
     * The flag is cleared before dismissing, so a failed dismiss cannot block later polls.
     */
    private void dismissRefreshDialog() {
        refreshing = false;

        try {
            if (refreshDialog != null && refreshDialog.isShowing()) {
                refreshDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        closeActivity();
        return true;
    }

    /**
     * The flag is set before the dialog appears; dismissRefreshDialog clears it when the poll
     * returns.
     */
    protected final void showRefreshDialog() {
        refreshing = true;
        refreshDialog =
                ProgressDialog.show(getActivity(), R.string.m4399_pay_status_refreshing);
        if (!refreshDialog.isShowing()) {
            refreshDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polls only while the payment is still processing (code 2).
        if (RechargeManager.getInstance().getStatus().code == 2) {
            queryPayResult();
        }
    }
}
