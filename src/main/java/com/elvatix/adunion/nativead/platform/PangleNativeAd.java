/*
 * Adapter for an express native ad SDK under com.bytedance. loadPlatformAd checks that two SDK
 * classes exist, creates a TTAdNative for the activity and requests one express ad sized from the
 * caller's NativeAdSize. The first returned ad gets its interaction and dislike listeners, plus a
 * download listener for one interaction type, and is then rendered. The ad counts as loaded only
 * in onRenderSuccess. Clicks, shows, render results and dislike choices go to the dispatcher, with
 * a dislike choice passed on as a close.
 */
package com.elvatix.adunion.nativead.platform;

import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.model.NativeAdSize;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

import java.util.List;

public class PangleNativeAd extends BaseNativeAd {
    private static final String TAG = "";
    private TTAdNative adNative;
    private TTNativeExpressAd expressAd;

    /**
     * Set just before render so onRenderSuccess can log the render time in milliseconds.
     */
    private long renderStartTime = 0;

    @Override
    protected void loadPlatformAd() {
        // The two SDK classes are checked separately, so the error names the one that is missing.
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdManager")) {
            dispatcher.onNativeAdError(AdErrorMessages.loadFailedMessage("Native",
                            AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdManager")));
            return;
        }
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdNative")) {
            dispatcher.onNativeAdError(AdErrorMessages.loadFailedMessage("Native",
                           AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdNative")));
            return;
        }
        TTAdManager adManager = TTAdSdk.getAdManager();
        // A new TTAdNative is created on every load.
        adNative = adManager.createAdNative(activity);
        loadExpressAd(position, adSize);
    }

    private void loadExpressAd(AdPosition position, NativeAdSize adSize) {
        // Width defaults to 350 and is replaced only by a positive value. Height is clamped at 0,
        // so a sentinel such as -2 becomes 0. For example, (-1, -2) gives 350 by 0, and (300, 200)
        // gives 300 by 200.
        float expressWidth = 350f;
        float expressHeight = 0f;
        if (adSize != null) {
            if (adSize.getWidth() > 0) {
                expressWidth = adSize.getWidth();
            }
            expressHeight = Math.max(adSize.getHeight(), 0);
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.positionId) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .build();
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                String errorMessage = AdErrorMessages.loadFailedWithCode("Native", code, message);
                LogUtils.debug(TAG, errorMessage);
                dispatcher.onNativeAdError(errorMessage);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list returns without any callback, so the caller gets neither
                // loaded nor error.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                expressAd = ads.get(0);
                // Listeners are bound before render so that render results reach the dispatcher.
                bindInteraction(expressAd);
                renderStartTime = System.currentTimeMillis();
                expressAd.render();
            }
        });
    }

    private void bindInteraction(TTNativeExpressAd expressAd) {
        expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                dispatcher.onNativeAdClicked();
            }

            @Override
            public void onAdShow(View view, int i) {
                dispatcher.onNativeAdExposure();
            }
            @Override
            public void onRenderFail(View view, String msg, int code) {
                // Render failure is reported as a load error carrying the SDK's code and message.
                String errorMessage = AdErrorMessages.loadFailedWithCode("Native", code, msg);
                LogUtils.debug(TAG, errorMessage);
                dispatcher.onNativeAdError(errorMessage);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - renderStartTime));
                // The rendered view, not the ad object, is handed on as the ad view.
                dispatcher.onNativeAdLoaded(view);
            }
        });

        // Dislike is bound for every ad, before the interaction type check that may return early.
        bindDislike();

        // Download listener is only attached for download-type ads
        if (expressAd.getInteractionType() != 4) {
            return;
        }
        // All download callbacks are empty.
        expressAd.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }
        });
    }

    /**
     * Uses the activity stored by loadAd. Choosing any dislike option dispatches a close, while
     * onShow and onCancel do nothing.
     */
    private void bindDislike() {
        expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                dispatcher.onNativeAdClosed();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void destroy() {
        if (expressAd != null) {
            expressAd.destroy();
        }
    }

}
