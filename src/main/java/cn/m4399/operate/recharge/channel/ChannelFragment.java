/*
 * Pay page whose layout, inflated content and confirm button all come from the channel resolved in
 * checkState. initViews lets the channel's inflater fill the root view, then wires the confirm
 * button. Clicks hand the order to the channel's click listener, and results go through
 * onPayResult. When the channel changes, the confirm button is rebound to the new channel.
 */
package cn.m4399.operate.recharge.channel;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsActivity;

public class ChannelFragment extends AbsPayFragment implements ChannelChangeListener {
    @Override
    protected int getLayoutId() {
        return channel.getLayoutRes();
    }

    @Override
    protected void initViews() {
        AbsActivity activity = (AbsActivity) getActivity();

        // Passing this lets inflated views report channel changes through onChannelChanged.
        channel.getInflater().inflate(activity, rootView, this);

        bindConfirmButton();
    }

    protected void bindConfirmButton() {
        TextView confirmButton = (TextView) findView(R.id.m4399_pay_tv_confirm);
        confirmButton.setText(channel.getButtonTextRes());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            long lastClickTime;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Clicks within 2000 ms of the previous click are ignored. lastClickTime is
                // updated even for ignored clicks, so taps at 0, 1500 and 3000 ms pay only once.
                // The first click passes because lastClickTime starts at 0.
                if (now - lastClickTime > 2000) {
                    AbsActivity activity = (AbsActivity) getActivity();
                    channel.getOnButtonClickListener().onClick(activity, rootView, payInfo, new Callback<PayStatus>() {
                        @Override
                        public void onResult(AlResult<PayStatus> result) {
                            onPayResult(result);
                        }
                    });
                }
                lastClickTime = now;
            }
        });
    }

    @Override
    public void onChannelChanged(String channelId) {
        // Rebuilds the channel at entry level from the order's current channel id, then rebinds
        // the button so its text and click handler follow that channel.
        channel = new ChmodFactory().createChannel(payInfo.getChannelId(), ChmodFactory.LEVEL_ENTRY);

        bindConfirmButton();
    }
}
