/*
 * Shared base for interstitial ad adapters. loadAd stores the caller's listener, the position and
 * the activity, then either reports a cooling-down failure or hands off to the subclass's
 * requestAd. Subclasses send their events through the shared main-thread listener wrapper, which
 * forwards them to whatever delegate is set, and destroy clears that delegate.
 */
package com.elvatix.adunion.interstitial.adapter;

import android.app.Activity;

import com.elvatix.adunion.ads.interstitial.api.InterstitialAdapter;
import com.elvatix.adunion.core.base.AdBase;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.adunion.message.AdErrorMessages;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 插屏广告的抽象类
 */

public abstract class BaseInterstitialAdapter extends AdBase implements InterstitialAdapter {
    /**
     * Built with tracking on and kept for the adapter's lifetime; only its delegate and position
     * change on each loadAd call.
     */
    protected MainThreadInterstitialListener listener = new MainThreadInterstitialListener(true);
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    protected Activity activity;
    protected AdPosition position;

    @Override
    public void loadAd(final Activity context, AdPosition position, OnAuInterstitialAdListener onAuInterstitialAdListener) {
        listener.setDelegate(onAuInterstitialAdListener);

        this.listener.setPosition(position);

        this.position = position;
        this.activity = context;

        // The cooling-down failure goes straight to the caller's listener, not through the
        // wrapper, so it arrives on the calling thread and requestAd is never reached.
        if (isCoolingDown(position.coolingTime)) {
            onAuInterstitialAdListener.onInterstitialLoadFailed(AdErrorMessages.tooFrequentMessage(position.coolingTime));
            return;
        }

        requestAd();
    }

    @Override
    public void destroy() {
        listener.setDelegate(null);
    }

    abstract protected void requestAd();
}
