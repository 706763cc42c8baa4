package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Pangle (ByteDance) ad SDK (an ad service, not rebuilt here): a loaded splash ad. Its view reports the show once on screen, its clicks, and the
 * time over after AdStubs.SPLASH_MILLIS.
 */
public class TTSplashAd {
    private static final int INTERACTION_TYPE = 2;

    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(Context context, String codeId) {
        view = AdStubs.adView(context, codeId);
        // The view has no skip button here, so onAdSkip is never called, unlike Pangle's splash
        // view.
        view.setOnClickListener(v -> listener.onAdClicked(v, INTERACTION_TYPE));
        AdStubs.onShown(view, () -> {
            listener.onAdShow(view, INTERACTION_TYPE);
            AdStubs.later(() -> listener.onAdTimeOver(), AdStubs.SPLASH_MILLIS);
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
