/*
 * Adapts the imported TTAdNative full screen video SDK to the FullScreenAdapter contract.
 * requestAd checks that the SDK classes exist, builds an AdSlot from the stored position id and
 * orientation, and starts an asynchronous load. The loaded ad is kept in ttAd with an interaction
 * listener that maps show, click, close, completion and skip onto the inherited
 * MainThreadVideoListener. Loaded is signalled only when the video is cached, and every close
 * starts a new load so a fresh ad is kept ready.
 */
package com.elvatix.adunion.fullscreen.platform;

import android.app.Activity;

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
import com.elvatix.library.util.ThreadUtils;

public class TtFullScreenAdapter extends BaseFullScreenAdapter {
    private static final String TAG = "";

    private TTFullScreenVideoAd ttAd;
    private TTAdNative adNative;


    @Override
    protected void requestAd() {
        // The two classes are checked in turn; the first one missing produces the failure, and no
        // SDK call is made.
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdManager")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdManager")));
            return;
        }
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdNative")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdNative")));
            return;
        }
        // A new TTAdNative is created for each request, bound to the Activity stored by load.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        // Requests an image size of 1080 by 1920 with deep links on; the caller's orientation is
        // passed through unchanged.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.positionId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(orientation)
                .build();

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // SDK load errors become failures carrying the code and message, which makes the
                // loader fail over.
                String msg = AdErrorMessages.loadFailedWithCode("Full Screen Video", code, message);
                LogUtils.debug(TAG, msg);
                callback.onVideoAdFailed(msg);
            }

            // The no-argument cached callback is left empty; readiness is signalled by the
            // overload that receives the ad.
            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The ad is stored before caching completes, so show can reach it before the
                // loaded event arrives.
                ttAd = ad;
                ttAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        callback.onVideoAdShow();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        callback.onAdVideoBarClick();
                    }

                    @Override
                    public void onAdClose() {
                        callback.onVideoAdClosed();
                        // preload the next ad on the main thread
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                requestAd();
                                AdEventReporter.reportRequest(position, "");
                            }
                        });
                    }

                    @Override
                    public void onVideoComplete() {
                        callback.onVideoAdComplete(false);
                    }

                    @Override
                    public void onSkippedVideo() {
                        // A skip is passed as completion with skip true, which the listener relays
                        // but does not report.
                        callback.onVideoAdComplete(true);
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                callback.onVideoAdLoaded();
            }
        });
    }

    @Override
    public void show(Activity activity, AdPosition adPosition) {
        if (ttAd != null) {
            // Shows with the GAME_GIFT_BONUS scene and a null third argument; a null ttAd means no
            // ad has arrived yet.
            ttAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
        } else {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", "AD not ready now!"));
        }
    }

}
