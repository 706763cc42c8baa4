/*
 * Fans reward-video events out to one listener. Each method logs the event and posts the listener
 * call through ThreadUtils.runOnMainThread. The show, failure, click and close events are also
 * reported to AdEventReporter, using the inherited position and reportEnabled flag. The listener
 * is read when each posted task runs, so setListener(null) also drops queued events. A rewarded
 * flag, set on complete and cleared on close, decides whether a close is reported.
 */
package com.elvatix.adunion.rewardvideo.impl;

import com.elvatix.adunion.strategy.AdEventDispatcher;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p> 激励视频广告回调分发类.
 *
 */
public class RewardVideoCallbackDispatcher extends AdEventDispatcher implements OnAuRewardVideoAdListener {
    private OnAuRewardVideoAdListener listener;

    /**
     * True from onVideoAdComplete until the next onVideoAdClosed.
     */
    protected AtomicBoolean rewarded = new AtomicBoolean(false);

    /**
     * The no-argument form leaves the reporting setting at the base class default.
     */
    public RewardVideoCallbackDispatcher() {
    }

    public RewardVideoCallbackDispatcher(boolean shouldReport) {
        super(shouldReport);
    }

    public void setListener(OnAuRewardVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onVideoAdLoaded() {
        LogUtils.debug("au4399-reward-video", "video ad loaded");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdLoaded();
                }
            }
        });
    }

    @Override
    public void onVideoAdShow() {
        LogUtils.debug("au4399-reward-video", "video ad show");
        if (reportEnabled) {
            AdEventReporter.reportShow(position, "5");
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdShow();
                }
            }
        });
    }

    @Override
    public void onVideoAdFailed(final String message) {
        // The message is logged exactly as given and passed unchanged to the listener.
        LogUtils.debug("au4399-reward-video", message);

        if (reportEnabled) {
            AdEventReporter.reportFailure(position, "5");
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdFailed(message);
                }
            }
        });
    }

    @Override
    public void onVideoAdClicked() {
        LogUtils.debug("au4399-reward-video", "video ad clicked");
        if (reportEnabled) {
            AdEventReporter.reportClick(position, "5");
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdClicked();
                }
            }
        });
    }

    @Override
    public void onVideoAdClosed() {
        LogUtils.debug("au4399-reward-video", "video ad closed");
        // A close is reported only when no completion came first. Example: complete then close
        // sends no close report, while a close alone sends one. Either way the flag resets for the
        // next view.
        if (!rewarded.get() && reportEnabled) {
            AdEventReporter.reportClose(position, "5");
        }
        rewarded.set(false);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdClosed();
                }
            }
        });
    }

    @Override
    public void onVideoAdComplete() {
        LogUtils.debug("au4399-reward-video", "video ad complete");
        // Set before the listener task is posted, so a close handled afterwards sees it no matter
        // when that task runs.
        rewarded.set(true);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdComplete();
                }
            }
        });
    }
}
