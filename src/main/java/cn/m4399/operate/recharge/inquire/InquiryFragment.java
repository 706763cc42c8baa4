/*
 * Waits for the final pay status of the current order, then hands over to the status page.
 * checkState chooses the inquiry rule for the order's channel and builds a RuleInquiry only when
 * both a rule and an inquiry URL exist. initViews then starts a spinner, a countdown of retries
 * left that refreshes once a second, and the polling. RuleInquiry reports back through onResult,
 * which writes the code and message into the shared PayStatus, records it, and switches to
 * PayStatusFragment. Back presses are intercepted for the whole wait.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.component.progress.ProgressBarHelper;

/**
 * Polls the pay status of the current order and then shows the pay status view.
 */
public class InquiryFragment extends AbsFullScreenFragment implements Callback<Void> {

    private static final int POLL_INTERVAL_MS = 1000;

    private RuleInquiry inquiry;

    private PayStatus getPayOrder() {
        return RechargeManager.getInstance().getStatus();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_pay_order_inquiry_fragment;
    }

    /**
     * Returns false when the channel id has no entry in InquiryRuleFactory or the inquiry URL is
     * null or empty. initViews dereferences inquiry without a check, so it depends on this
     * returning true first.
     */
    @Override
    protected boolean checkState() {
        // 构造查询渠道特定的查询规则
        PayChannel channel = RechargeManager.getInstance().getOrder().getChannel();
        InquiryRule rule = InquiryRuleFactory.createRule(channel.id);

        String url = getPayOrder().getInquiryUrl();
        if (rule != null && !TextUtils.isEmpty(url)) {
            // inquiryTimeout is used as a retry count, and RuleInquiry waits 1000 ms per attempt.
            // A value of 30 therefore allows roughly 30 seconds of polling before the rule's
            // pending result is reported.
            inquiry = new RuleInquiry(channel.inquiryTimeout, url, rule, this);
        }

        // 如果查询规则、地址都存在，才支持查询
        return inquiry != null;
    }

    /**
     * Initialize the inquiry view and configure the polling
     */
    @Override
    protected void initViews() {
        ((ImageView) findView(R.id.m4399_nav_return)).setVisibility(View.INVISIBLE);

        ProgressBarHelper.start((ImageView) findView(R.id.m4399_progress_circle),
                ResourceUtils.getColorById(R.color.m4399_color_progress), 0);

        final TextView tipsView = (TextView) findView(R.id.m4399_pay_inquiry_tips);
        // The first run, at delay 0, shows the starting count. The runnable then reposts itself
        // every POLL_INTERVAL_MS, keeping pace with RuleInquiry's one-second attempts.
        tipsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipsView.setText(Strings.getHtmlString(R.string.m4399_pay_inquiry_tips_fmt,
                        inquiry.getRetriesLeft()));
                tipsView.postDelayed(this, POLL_INTERVAL_MS);
            }
        }, 0);
        inquiry.poll();
    }

    /**
     * RuleInquiry calls this from a main-looper handler, so updating the UI here needs no thread
     * switch.
     */
    @Override
    public void onResult(AlResult<Void> result) {
        // Record the final status and details
        getPayOrder().withCode(result.code())
                .withDetails(result.message());
        // Called after withCode and withDetails so that what gets recorded is the final code and
        // message.
        RechargeManager.getInstance().recordResult();
        // Switch to pay-stat view
        showFragment(new PayStatusFragment(), false);
    }

    @Override
    public boolean shouldInterceptBack() {
        // Inquiry can not be cancelled manually
        return true;
    }
}
