package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): a banner for one slot. loadAD answers from the slot (see AdStubs); the banner reports
 * its exposure when on screen and its clicks.
 */
public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setContentDescription(posId);
        setOnClickListener(v -> listener.onADClicked());
        AdStubs.onShown(this, listener::onADExposure);
    }

    /**
     * Ignored in this stub, so the banner never refreshes. The real SDK reloads it at this
     * interval.
     */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(posId)) {
                listener.onNoAD(new AdError(AdStubs.NO_AD, AdStubs.noAd(posId)));
                return;
            }
            removeAllViews();
            addView(AdStubs.adView(getContext(), posId));
            listener.onADReceive();
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
