package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.FrameLayout;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): a banner. load() answers from its unit id (see AdStubs); the banner reports its
 * impression when on screen and its clicks.
 */
public class MBBannerView extends FrameLayout {
    private String unitId;
    private MBridgeIds ids;
    private BannerAdListener listener;

    public MBBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(ids);
            }
        });
        AdStubs.onShown(this, () -> {
            if (listener != null) {
                listener.onLogImpression(ids);
            }
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
        setContentDescription(unitId);
    }

    /**
     * This and setRefreshTime are ignored in this stub. The real banner shows a close button when
     * allowed and refreshes itself on the given interval.
     */
    public void setAllowShowCloseBtn(boolean allow) {
    }

    public void setRefreshTime(int seconds) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(unitId)) {
                listener.onLoadFailed(ids, AdStubs.noAd(unitId));
                return;
            }
            removeAllViews();
            addView(AdStubs.adView(getContext(), unitId));
            listener.onLoadSuccessed(ids);
        });
    }

    public void release() {
        removeAllViews();
    }
}
