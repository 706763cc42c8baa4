/*
 * Wraps the caller's interstitial listener so that every event is logged on the calling thread and
 * then delivered to the delegate on the main thread. The delegate is read inside each posted task,
 * so clearing it with setDelegate(null) also suppresses events that were posted but have not yet
 * run. Click events also report a click when reportEnabled is set, using the inherited position.
 */
package com.elvatix.adunion.interstitial.adapter;

import com.elvatix.adunion.strategy.AdEventDispatcher;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

/**
 * 保证回调在主线程执行
 */

public class MainThreadInterstitialListener extends AdEventDispatcher implements OnAuInterstitialAdListener {
    private OnAuInterstitialAdListener delegate;
    private static final String TAG = "au4399-interstitial";

    public void setDelegate(OnAuInterstitialAdListener delegate) {
        this.delegate = delegate;
    }

    public MainThreadInterstitialListener() {
    }

    /**
     * trackingEvent is passed to the parent dispatcher; BaseInterstitialAdapter constructs this
     * wrapper with true.
     */
    public MainThreadInterstitialListener(boolean trackingEvent) {
        super(trackingEvent);
    }

    @Override
    public void onInterstitialLoaded() {
        LogUtils.debug(TAG, "Interstitial ad loaded");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onInterstitialLoaded();
                }
            }
        });
    }

    @Override
    public void onInterstitialLoadFailed(final String message) {
        LogUtils.debug(TAG, message);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onInterstitialLoadFailed(message);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked() {
        LogUtils.debug(TAG, "Interstitial ad clicked");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The click report sits inside the null check, so once the delegate is cleared no
                // click is reported either.
                if (delegate != null) {
                    delegate.onInterstitialClicked();
                    if (reportEnabled)
                        AdEventReporter.reportClick(position, "3");
                }
            }
        });
    }

    @Override
    public void onInterstitialClosed() {
        LogUtils.debug(TAG, "Interstitial ad closed");
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onInterstitialClosed();
                }
            }
        });
    }
}
