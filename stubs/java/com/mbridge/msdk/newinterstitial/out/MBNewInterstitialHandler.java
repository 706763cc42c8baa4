package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): an interstitial. load() answers from its unit id (see AdStubs); show plays the
 * loaded ad through and closes it.
 */
public class MBNewInterstitialHandler {
    private final String unitId;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(unitId)) {
                listener.onResourceLoadFail(ids, AdStubs.noAd(unitId));
                return;
            }
            ready = true;
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        AdStubs.later(() -> {
            listener.onAdShow(ids);
            listener.onVideoComplete(ids);
            listener.onAdClose(ids, new RewardInfo());
        });
    }
}
