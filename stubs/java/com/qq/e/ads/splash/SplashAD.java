package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): a splash ad for one slot. fetchAndShowIn answers from the slot (see AdStubs): it puts
 * the ad into the container, presents it and dismisses it after AdStubs.SPLASH_MILLIS.
 */
public class SplashAD {
    private final String posId;
    private final SplashADListener listener;

    public SplashAD(Activity activity, String posId, SplashADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(posId)) {
                listener.onNoAD(new AdError(AdStubs.NO_AD, AdStubs.noAd(posId)));
                return;
            }
            View view = AdStubs.adView(container.getContext(), posId);
            view.setOnClickListener(v -> listener.onADClicked());
            container.addView(view);
            listener.onADLoaded(SystemClock.elapsedRealtime() + AdStubs.SPLASH_MILLIS);
            listener.onADPresent();
            listener.onADExposure();
            // Unlike the real SDK, this stub never calls onADTick during the countdown. It only
            // dismisses after AdStubs.SPLASH_MILLIS.
            AdStubs.later(listener::onADDismissed, AdStubs.SPLASH_MILLIS);
        });
    }
}
