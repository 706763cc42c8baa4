/*
 * Relays full screen video events to one replaceable caller listener on the main thread and logs
 * each event. When the inherited reportEnabled flag is set, it also reports show, failure, click
 * and unskipped completion against the inherited position under the key "6". Loaded and closed
 * events are only logged and relayed. Reports are made on the calling thread before the relay is
 * posted.
 */
package com.elvatix.adunion.fullscreen.platform;

import com.elvatix.adunion.strategy.AdEventDispatcher;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

public class MainThreadVideoListener extends AdEventDispatcher implements OnAuFullScreenVideoAdListener {

    /**
     * Read when each posted Runnable runs, not when it is posted, so setListener(null) in between
     * drops the event.
     */
    private OnAuFullScreenVideoAdListener listener;

    public MainThreadVideoListener() {
        super();
    }

    /**
     * The flag goes to AdEventDispatcher; BaseFullScreenAdapter uses this form with true,
     * PositionVideoLoader the no-argument form.
     */
    public MainThreadVideoListener(boolean enabled) {
        super(enabled);
    }

    public void setListener(OnAuFullScreenVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onVideoAdLoaded() {
        LogUtils.debug("au4399-fullscreen-video", "full screen video ad loaded");
        // Each relay is posted through ThreadUtils.runOnMainThread so the caller's listener is
        // invoked on the main thread.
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
        LogUtils.debug("au4399-fullscreen-video", "full screen video ad show");
        if (reportEnabled) {
            AdEventReporter.reportShow(position, "6");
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
    public void onVideoAdFailed(final String errorMsg) {
        LogUtils.debug("au4399-fullscreen-video", "full screen :" + errorMsg);
        if (reportEnabled) {
            AdEventReporter.reportFailure(position, "6");
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdFailed(errorMsg);
                }
            }
        });
    }

    @Override
    public void onAdVideoBarClick() {
        LogUtils.debug("au4399-fullscreen-video", "full screen video ad clicked");
        if (reportEnabled) {
            AdEventReporter.reportClick(position, "6");
        }

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }
        });
    }

    @Override
    public void onVideoAdClosed() {
        LogUtils.debug("au4399-fullscreen-video", "full screen video ad closed");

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
    public void onVideoAdComplete(final boolean skip) {

        LogUtils.debug("au4399-fullscreen-video", "full screen video ad complete (" + skip + ")");

        // A skipped video, as sent by onSkippedVideo in TtFullScreenAdapter, is relayed but never
        // reported as complete.
        if (!skip && reportEnabled) {
            AdEventReporter.reportComplete(position, "6");
        }

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdComplete(skip);
                }
            }
        });
    }


}
