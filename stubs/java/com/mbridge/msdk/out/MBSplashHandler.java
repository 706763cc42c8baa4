package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): a splash ad. loadAndShow answers from its unit id (see AdStubs): it puts the ad
 * into the container, shows it and dismisses it after AdStubs.SPLASH_MILLIS.
 */
public class MBSplashHandler {
    private static final int LOAD_AND_SHOW = 1;
    private static final int TIME_OVER = 2;

    private final String unitId;
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;

    public MBSplashHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    /**
     * Ignored in this stub, so a load never times out, unlike the real SDK, which gives up after
     * this many seconds.
     */
    public void setLoadTimeOut(long seconds) {
    }

    /**
     * Ignored in this stub, so no logo is shown beside the ad as the real SDK does.
     */
    public void setLogoView(View logo, int width, int height) {
    }

    public void setSplashLoadListener(MBSplashLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setSplashShowListener(MBSplashShowListener showListener) {
        this.showListener = showListener;
    }

    public void loadAndShow(final ViewGroup container) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(unitId)) {
                loadListener.onLoadFailed(ids, AdStubs.noAd(unitId), LOAD_AND_SHOW);
                return;
            }
            loadListener.onLoadSuccessed(ids, LOAD_AND_SHOW);
            View view = AdStubs.adView(container.getContext(), unitId);
            view.setOnClickListener(v -> showListener.onAdClicked(ids));
            container.addView(view);
            showListener.onShowSuccessed(ids);
            AdStubs.later(() -> showListener.onDismiss(ids, TIME_OVER), AdStubs.SPLASH_MILLIS);
        });
    }
}
