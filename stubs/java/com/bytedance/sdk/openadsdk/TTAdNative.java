/*
 * Every load runs later through AdStubs.later and ends in onError with AdStubs.NO_AD or in the
 * matching load callback. Nothing is fetched here, unlike Pangle, which requests its ads over the
 * network.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Pangle (ByteDance) ad SDK (an ad service, not rebuilt here): loads ads; each load answers from the slot's code id (see AdStubs).
 */
public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener);
    }

    private void loadExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(slot.codeId)) {
                listener.onError(AdStubs.NO_AD, AdStubs.noAd(slot.codeId));
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            // Builds exactly slot.adCount ads locally, rather than ads served by Pangle, and an
            // empty list when adCount is zero or less.
            for (int i = 0; i < slot.adCount; i++) {
                ads.add(new TTNativeExpressAd(context, slot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(slot.codeId)) {
                listener.onError(AdStubs.NO_AD, AdStubs.noAd(slot.codeId));
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            // No video is downloaded, so both cached callbacks fire straight after the load
            // callback, in this order.
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(slot.codeId)) {
                listener.onError(AdStubs.NO_AD, AdStubs.noAd(slot.codeId));
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * @param timeout the stand-in answers at once and never times out
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(slot.codeId)) {
                listener.onError(AdStubs.NO_AD, AdStubs.noAd(slot.codeId));
                return;
            }
            listener.onSplashAdLoad(new TTSplashAd(context, slot.codeId));
        });
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
