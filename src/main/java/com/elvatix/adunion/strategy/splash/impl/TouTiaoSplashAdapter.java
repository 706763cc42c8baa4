/*
 * Loads a splash through TTAdNative. It checks both SDK classes, creates the native loader from
 * the activity, builds an AdSlot with the position id and image size, and requests it with a
 * timeout argument of 3000. A delivered ad's view replaces the container's contents, and its
 * interaction events are mapped onto the reporting proxy. Errors become load failures, while a
 * timeout, a skip and a time-over are all reported as a dismissal.
 */
package com.elvatix.adunion.strategy.splash.impl;

import android.support.annotation.MainThread;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

public class TouTiaoSplashAdapter extends BaseSplashAdapter {
    private static final String TAG = "";
    private TTAdNative adNative = null;

    @Override
    protected void doShow() {
        // Both classes are checked before TTAdSdk is touched. Each missing class reports its own
        // failure and returns.
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdManager")) {
            listenerProxy.onSplashLoadFailed(AdErrorMessages.loadFailedMessage("Splash", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdManager")));
            return;
        }
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdNative")) {
            listenerProxy.onSplashLoadFailed(AdErrorMessages.loadFailedMessage("Splash", AdErrorMessages.missingSdkClass("com.bytedance.sdk.openadsdk.TTAdNative")));
            return;
        }
        // Rebuilt on each doShow from the activity saved by BaseSplashAdapter.show, and
        // loadSplashAd depends on it being set.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadSplashAd(container, adPosition);
    }

    /**
     * container is final so the load callback can add the splash view to it.
     */
    private void loadSplashAd(final ViewGroup container, AdPosition adPosition) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPosition.positionId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            @MainThread
            public void onError(int code, String message) {
                String msg = AdErrorMessages.loadFailedWithCode("Splash", code, message);
                LogUtils.debug(new String[]{TAG, msg});
                listenerProxy.onSplashLoadFailed(msg);
            }

            @MainThread
            @Override
            public void onTimeout() {
                // A timeout is reported as a dismissal, not a failure, so SplashLoader neither
                // counts an attempt nor moves to another platform.
                listenerProxy.onSplashDismissed();
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad returns without any event reaching the listener.
                if (ad == null) {
                    return;
                }
                //get splashView
                View view = ad.getSplashView();
                // Clearing the container first leaves the splash view as its only child.
                container.removeAllViews();
                //add splashView
                container.addView(view);
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        listenerProxy.onSplashClicked();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        // Exposure is reported here, on show, not when the ad is loaded.
                        listenerProxy.onSplashExposure();
                    }

                    @Override
                    public void onAdSkip() {
                        // A skip and a time-over both reach the app as the same dismissed event.
                        listenerProxy.onSplashDismissed();
                    }

                    @Override
                    public void onAdTimeOver() {
                        listenerProxy.onSplashDismissed();
                    }
                });
            }
        } , 3000);
    }
}
