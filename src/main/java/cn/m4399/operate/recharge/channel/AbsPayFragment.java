/*
 * Base for full-screen pay pages that resolve their ChannelModel from the current order and
 * checking result at the right time. checkState loads the order from RechargeManager and builds
 * the channel for the fragment level passed in arguments. onResume asks the channel's PayHandler
 * to resume and check the result, but only while RechargeActivity is the top activity; otherwise
 * it polls again every two seconds until paused. onPayResult then moves to an inquiry page or the
 * status page.
 */
package cn.m4399.operate.recharge.channel;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayHandler;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;

public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    ChannelModel channel;
    PayOrder payInfo;
    /**
     * Main-thread handler and runnable that re-run onResume for the delayed retry. onPause removes
     * them so polling stops when the page leaves the foreground.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            onResume();
        }
    };

    protected void onPayResult(AlResult<?> result) {
        Logger.logDebug("*************: %s", result);

        String channelId = payInfo.getChannelId();
        // The inquiry page is shown only for a successful result whose channel id is neither "0"
        // nor "55". Failures and those two ids record the result and go straight to the status
        // page.
        boolean showInquiry = result.success() &&
                !"0".equals(channelId) &&
                !"55".equals(channelId);

        if (showInquiry) {
            showFragment(new InquiryFragment(), false);
        } else {
            RechargeManager.getInstance().recordResult();
            showFragment(new PayStatusFragment(), false);
        }
    }

    @Override
    protected boolean checkState() {
        payInfo = RechargeManager.getInstance().getOrder();
        // Returns false without an order or arguments, leaving channel unset.
        if (payInfo == null || getArguments() == null) {
            return false;
        }

        // With no level argument this defaults to LEVEL_ENTRY. A channel id with no mapping at
        // that level makes the factory return null and checkState fail.
        int fullParent = getArguments().getInt(KEY_FRAGMENT_LEVEL, ChmodFactory.LEVEL_ENTRY);
        channel = new ChmodFactory().createChannel(payInfo.getChannelId(), fullParent);
        return channel != null;
    }

    @Override
    public void onPause() {
        super.onPause();
        retryHandler.removeCallbacks(retryRunnable);

        PayHandler n = channel.getPayHandler();
        if (n != null) {
            // Pauses the handler's own work when the page is paused; onResume resumes it.
            n.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result is checked only when recharge isn't blocked and the activity is still alive;
        // otherwise the user gets a broken-state toast and no retry is scheduled.
        if (!RechargeManager.getInstance().isRechargeBlocked() &&
                AppChecker.isActivityAlive(getActivity())) {
            PayHandler n = channel.getPayHandler();
            if (n != null) {
                // Check the result only while the recharge page is on top, else retry later.
                ActivityManager am = (ActivityManager) getActivity().getSystemService(
                        Context.ACTIVITY_SERVICE);
                // Reads the top activity of the most recent task, which must be RechargeActivity
                // for the check to run.
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if (cn.getClassName().equals(RechargeActivity.class.getName())) {
                    n.resume(new Callback<PayStatus>() {
                        @Override
                        public void onResult(AlResult<PayStatus> result) {
                            AbsPayFragment.this.onPayResult(result);
                        }
                    });
                } else {
                    // Retries after 2000 ms by calling onResume again, which repeats this same
                    // check.
                    retryHandler.postDelayed(retryRunnable, 2000);
                }
            }
        } else {
            Logger.logErrorIfVisible("ERROR: sdk object destroyed or activity invalid...");
            ActivityUtils.showToastResource(R.string.m4399_error_broken_state);
        }
    }
}
