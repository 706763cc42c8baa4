/*
 * Loads and shows a rewarded video through the ad SDK's TTAdNative and forwards its events to the
 * inherited callback. doLoad checks that the SDK classes are present, creates the native loader
 * from the activity, and hands off to loadRewardVideo, which builds an AdSlot and requests an ad.
 * The delivered ad is kept in rewardVideoAd, where show picks it up. Closing the ad posts a fresh
 * load for the same position to the main thread and reports a new request, so the adapter tries to
 * keep one ad loaded after each viewing.
 */
package com.elvatix.adunion.rewardvideo.impl;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

public class RewardVideoAdapter extends BaseRewardVideoAd {
    private static final String TAG = "";
    private TTAdNative ttAdNative = null;
    /**
     * Stays null until the first load delivers an ad, and show depends on that. It is only ever
     * replaced, never cleared, so after a close it still refers to the previous ad until the
     * reload delivers a new one.
     */
    private TTRewardVideoAd rewardVideoAd;

    @Override
    protected void doLoad() {
        // Both class checks run before TTAdSdk is touched, because referencing an absent SDK class
        // fails at runtime. Each missing class reports one failure and returns without loading.
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdManager")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdManager")));
            return;
        }
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdNative")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdNative")));
            return;
        }
        // ttAdNative must be assigned here before loadRewardVideo uses it. It is rebuilt on every
        // doLoad call from the current activity.
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadRewardVideo(position);
    }

    /**
     * position is final so that the close listener can reload the same slot later without doLoad.
     */
    private void loadRewardVideo(final AdPosition position) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.positionId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("user123")
                .build();

        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load error is logged and passed on with the SDK's code and message folded into
                // one failure string.
                String string = AdErrorMessages.loadFailedWithCode("Reward Video", code, message);
                LogUtils.debug(new String[]{TAG, string});
                callback.onVideoAdFailed(string);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Storing the ad makes it showable, but the loaded notification waits for
                // onRewardVideoCached(ad) further down.
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        callback.onVideoAdShow();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        callback.onVideoAdClicked();
                    }

                    @Override
                    public void onAdClose() {
                        // The close is forwarded first. The reload is then posted to the main
                        // thread, and it runs again through loadRewardVideo, reusing the
                        // ttAdNative from the last doLoad.
                        callback.onVideoAdClosed();
                        // 关闭后重新加载下一条广告
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadRewardVideo(position);
                                AdEventReporter.reportRequest(position, "");
                            }
                        });
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {
                        // A playback error reaches the callback through the same failure path as a
                        // load error.
                        String s = AdErrorMessages.loadFailedMessage("Reward Video", "Video Error");
                        LogUtils.debug(new String[]{TAG, s});
                        callback.onVideoAdFailed(s);
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle rewardBundle) {
                        // Only a valid reward counts as completion. onRewardVerify and
                        // onVideoComplete are left empty, so they never signal it.
                        if (isRewardValid) {
                            callback.onVideoAdComplete();
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                // Loaded is announced only from this cached variant that carries the ad. The
                // no-argument variant above does nothing.
                callback.onVideoAdLoaded();
            }
        });
    }

    @Override
    public void show(Activity activity, AdPosition position) {
        // Showing before any ad has arrived reports a failure instead of calling the SDK. The
        // activity passed here is used for display, not the one from loading.
        if (rewardVideoAd != null) {
            rewardVideoAd.showRewardVideoAd(activity);
        } else {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video" , "AD not ready now!"));
        }
    }

}
