package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Pangle (ByteDance) ad SDK (an ad service, not rebuilt here): a loaded reward video; a show plays it through, grants the reward and closes it.
 */
public class TTRewardVideoAd {
    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        AdStubs.later(() -> {
            listener.onAdShow();
            listener.onVideoComplete();
            // The reward is always valid here, with amount 1 and an empty name; Pangle reports
            // what the slot is set up to give.
            listener.onRewardVerify(true, 1, "", 0, "");
            listener.onRewardArrived(true, 0, new Bundle());
            listener.onAdClose();
        });
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }
}
