package com.qq.e.ads.rewardvideo;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): a reward video for one slot. loadAD answers from the slot (see AdStubs); showAD
 * plays the video through (show, exposure, complete, reward) and closes it.
 */
public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;

    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(posId)) {
                listener.onError(new AdError(AdStubs.NO_AD, AdStubs.noAd(posId)));
                return;
            }
            loaded = true;
            shown = false;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return loaded;
    }

    public boolean hasShown() {
        return shown;
    }

    /**
     * Nothing plays in this stub. All callbacks come at once with an empty reward map, where the
     * real SDK shows the video full screen before rewarding.
     */
    public void showAD(Activity activity) {
        shown = true;
        AdStubs.later(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onVideoComplete();
            listener.onReward(new HashMap<String, Object>());
            listener.onADClose();
        });
    }
}
