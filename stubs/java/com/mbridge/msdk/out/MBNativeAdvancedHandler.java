package com.mbridge.msdk.out;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): a native (advanced) ad. load() answers from its unit id (see AdStubs) by filling
 * the ad view group, which reports its impression when on screen and its clicks.
 */
public class MBNativeAdvancedHandler {
    private final String unitId;
    private final MBridgeIds ids;
    private final FrameLayout adViewGroup;
    private NativeAdvancedAdListener listener;

    public MBNativeAdvancedHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
        adViewGroup = new FrameLayout(context);
        adViewGroup.setContentDescription(unitId);
        adViewGroup.setOnClickListener(v -> listener.onClick(ids));
        AdStubs.onShown(adViewGroup, () -> listener.onLogImpression(ids));
    }

    /**
     * This setter and the ones below it, up to onResume, do nothing in this stub. The real SDK
     * applies the size, close button, mute, looping and style to the ad.
     */
    public void setNativeViewSize(int width, int height) {
    }

    public void setCloseButtonState(MBMultiStateEnum state) {
    }

    public void setPlayMuteState(int state) {
    }

    public void autoLoopPlay(int state) {
    }

    public void setViewElementStyle(JSONObject style) {
    }

    public ViewGroup getAdViewGroup() {
        return adViewGroup;
    }

    public void setAdListener(NativeAdvancedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(unitId)) {
                listener.onLoadFailed(ids, AdStubs.noAd(unitId));
                return;
            }
            adViewGroup.removeAllViews();
            adViewGroup.addView(AdStubs.adView(adViewGroup.getContext(), unitId));
            listener.onLoadSuccessed(ids);
        });
    }

    public void onResume() {
    }

    public void release() {
        adViewGroup.removeAllViews();
    }
}
