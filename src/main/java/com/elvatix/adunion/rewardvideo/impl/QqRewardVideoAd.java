/*
 * Wraps RewardVideoAD, with this class acting as its own SDK listener. doLoad builds a new
 * RewardVideoAD for each load and calls loadAD, and the SDK callbacks are mapped onto the
 * dispatcher. Loaded is signalled when the video is cached rather than when the ad loads, a
 * finished view comes from onReward, and exposure maps to show. After a close the same ad object
 * loads again on the main thread and a new request is reported.
 */
package com.elvatix.adunion.rewardvideo.impl;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * <p> 腾讯广点通激励视频广告.
 *
 */
public class QqRewardVideoAd extends BaseRewardVideoAd implements RewardVideoADListener {
    private static final String logTag = "";

    private RewardVideoAD rewardVideoAd;

    @Override
    public void show(Activity activity, AdPosition position) {
        // show checks three things in order: an ad exists, it is still valid, and it has not been
        // shown; an ad that has already been shown is skipped without any callback.
        if (rewardVideoAd == null) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", "AD not ready now!"));
            return;
        }

        if (!rewardVideoAd.isValid()) {
            // An invalid ad reports the load-failure format with an empty detail.
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", ""));
            return;
        }

        if (!rewardVideoAd.hasShown()) {
            rewardVideoAd.showAD(activity);
        }
    }

    @Override
    protected void doLoad() {
        if (ClassUtils.isClassMissing("com.qq.e.ads.rewardvideo.RewardVideoAD")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", AdErrorMessages.missingSdkClass("com.qq.e.ads.rewardvideo.RewardVideoAD")));
            return;
        }

        // Each doLoad replaces the previous RewardVideoAD, so show always uses the most recent
        // one.
        rewardVideoAd = new RewardVideoAD(activity, position.positionId, this);
        rewardVideoAd.loadAD();
    }

    @Override
    public void onADLoad() {

    }

    @Override
    public void onVideoCached() {
        // The loaded event waits for the cache callback rather than onADLoad.
        callback.onVideoAdLoaded();
    }

    @Override
    public void onADShow() {

    }

    @Override
    public void onADExpose() {
        callback.onVideoAdShow();
    }

    @Override
    public void onReward(Map<String, Object> map) {
        // onReward, not onVideoComplete, drives the complete event and so sets the dispatcher's
        // rewarded flag.
        callback.onVideoAdComplete();
    }

    @Override
    public void onADClick() {
        callback.onVideoAdClicked();
    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onADClose() {
        callback.onVideoAdClosed();
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (rewardVideoAd != null) {
                    rewardVideoAd.loadAD();
                    AdEventReporter.reportRequest(position, "");
                }
            }
        });
    }

    @Override
    public void onError(AdError adError) {
        String message;
        // With an error object the message carries its code and text; a null error becomes a fixed
        // no-fill message. Both go to onVideoAdFailed and count as one failed attempt in the
        // loader.
        if (adError != null) {
            message = AdErrorMessages.loadFailedWithCode("Reward Video", adError.getErrorCode(), adError.getErrorMsg());
            LogUtils.debug(logTag, message);
        } else {
            message = "no ad filling";
        }
        callback.onVideoAdFailed(message);
    }
}
