/*
 * Relays native ad events from adapters and requests to one app listener, posting every callback
 * to the main thread. Each event is logged first. Exposure and click are also reported with the
 * current position when reportEnabled is set. The listener is read when the posted task runs, so
 * clearing it with setListener(null) drops events still waiting in the queue.
 */
package com.elvatix.adunion.nativead.platform;

import android.view.View;

import com.elvatix.adunion.strategy.AdEventDispatcher;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

public class NativeAdEventDispatcher extends AdEventDispatcher implements AuNativeAdListener {
    /**
     * Replaceable at any time; null is allowed and turns every callback into a no-op.
     */
    private AuNativeAdListener listener;

    public NativeAdEventDispatcher() {
        super();
    }

    /**
     * BaseNativeAd passes true, while NativeAdRequest uses the no-argument form.
     */
    public NativeAdEventDispatcher(boolean reportEnable) {
        super(reportEnable);
    }

    public void setListener(AuNativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNativeAdLoaded(final View adView) {
        LogUtils.debug("au4399-native", "native ad loaded");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task rather than before posting, so a release between posting
                // and running is honoured.
                if (listener != null) {
                    listener.onNativeAdLoaded(adView);
                }
            }
        });
    }

    @Override
    public void onNativeAdError(final String errorMessage) {
        LogUtils.debug("au4399-native", errorMessage);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdError(errorMessage);
                }
            }
        });
    }

    @Override
    public void onNativeAdExposure() {
        LogUtils.debug("au4399-native", "native ad exposure");
        if (reportEnabled) {
            // Reported on the calling thread before the listener is notified; position comes from
            // the inherited setPosition.
            AdEventReporter.reportExposure(position, "4");
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdExposure();
                }
            }
        });
    }

    @Override
    public void onNativeAdClicked() {
        LogUtils.debug("au4399-native", "native ad click");
        if (reportEnabled) {
            AdEventReporter.reportClick(position, "4");
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdClicked();
                }
            }
        });
    }

    @Override
    public void onNativeAdClosed() {
        LogUtils.debug("au4399-native", "native ad close");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdClosed();
                }
            }
        });
    }
}
