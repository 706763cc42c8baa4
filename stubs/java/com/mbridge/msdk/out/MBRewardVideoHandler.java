package com.mbridge.msdk.out;

import android.content.Context;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): a reward video. load() answers from its unit id (see AdStubs); show plays a loaded
 * video through and closes it, and fails when none is loaded.
 */
public class MBRewardVideoHandler {
    private final String unitId;
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(unitId)) {
                listener.onVideoLoadFail(ids, AdStubs.noAd(unitId));
                return;
            }
            ready = true;
            listener.onLoadSuccess(ids);
            listener.onVideoLoadSuccess(ids);
        });
    }

    /**
     * No video plays in this stub. The show, complete and close callbacks come in one go with an
     * empty RewardInfo, where the real SDK plays the video first.
     */
    public void show(String rewardId) {
        AdStubs.later(() -> {
            if (!ready) {
                listener.onShowFail(ids, "no ad loaded");
                return;
            }
            ready = false;
            listener.onAdShow(ids);
            listener.onVideoComplete(ids);
            listener.onAdClose(ids, new RewardInfo());
        });
    }
}
