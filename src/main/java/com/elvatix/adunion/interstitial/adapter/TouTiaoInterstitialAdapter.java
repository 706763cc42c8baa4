/*
 * Loads and shows a full-screen video ad from the bytedance openadsdk SDK as the interstitial.
 * requestAd checks that two SDK classes are present and creates a new TTAdNative from the activity
 * on each request. loadAdSlot then builds a slot for the position and reports the request before
 * loading. An arriving ad is stored and given an interaction listener, and loaded is reported once
 * its video is cached. show plays the stored ad once and then clears the field, so every show
 * needs a fresh load.
 */
package com.elvatix.adunion.interstitial.adapter;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

public class TouTiaoInterstitialAdapter extends BaseInterstitialAdapter {
    private static final String logTag = "";

    private TTAdNative adNative = null;
    private TTFullScreenVideoAd fullScreenAd;

    @Override
    protected void requestAd() {
        //判断是否添加了SDK
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdManager")) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdManager")));
            return;
        }

        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdNative")) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdNative")));
            return;
        }

        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadAdSlot(position);
    }

    private void loadAdSlot(AdPosition position) {
        // The request is reported before the slot is built or sent, so it is counted even if the
        // load then fails.
        AdEventReporter.reportRequest(position, "");
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.positionId)
                //期望模板广告view的size,单位dp
                .setExpressViewAcceptedSize(500, 500)
                .setSupportDeepLink(true)
                .build();
        //load full screen video ad
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                String error = AdErrorMessages.loadFailedWithCode("Interstitial", code, message);
                LogUtils.debug(new String[]{logTag, error});
                listener.onInterstitialLoadFailed(error);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Stored on arrival, before the cached callback, so show accepts the ad from this
                // point even though loaded has not yet been reported.
                fullScreenAd = ad;
                bindAdListener(fullScreenAd);
            }

            // The no-argument cached callback stays empty; only the overload that receives the ad
            // reports loaded.
            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                listener.onInterstitialLoaded();
            }
        });
    }

    private void bindAdListener(TTFullScreenVideoAd ad) {
        // Binds on the fullScreenAd field, which was just set to the same ad passed in as the
        // argument.
        fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                AdEventReporter.reportExposure(position, "3");

            }

            @Override
            public void onAdVideoBarClick() {
                // Clicks on the video bar are the only clicks forwarded to the listener.
                listener.onInterstitialClicked();

            }

            @Override
            public void onAdClose() {
                listener.onInterstitialClosed();
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onSkippedVideo() {

            }
        });
    }

    @Override
    public void show() {
        // A null ad covers both the case of no load yet and the case of an ad already shown,
        // because show clears the field.
        if (fullScreenAd == null || activity == null) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", "AD not ready now!"));
            return;
        }

        // Shown under the GAME_GIFT_BONUS scene with a null third argument.
        fullScreenAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
        fullScreenAd = null;
    }

    @Override
    public void destroy() {
        // Clears the caller's delegate through the base class, then drops the stored ad reference
        // without calling into the SDK.
        super.destroy();
        if (fullScreenAd != null) {
            fullScreenAd = null;
        }
    }
}
