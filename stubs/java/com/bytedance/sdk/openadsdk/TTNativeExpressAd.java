package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Pangle (ByteDance) ad SDK (an ad service, not rebuilt here): one express (banner or native) ad. render() makes its view, which reports its
 * exposure when on screen and its clicks.
 */
public class TTNativeExpressAd {
    /**
     * The stand-in's ads open a page; they are not downloads (TTAdConstant.INTERACTION_TYPE_DOWNLOAD).
     */
    private static final int INTERACTION_TYPE = 2;

    private final Context context;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setSlideIntervalTime(int millis) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The callback is dropped here, so no dislike choice is ever reported; Pangle calls it when
     * the user picks one.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    public int getInteractionType() {
        return INTERACTION_TYPE;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /**
     * Rendering never fails here, so onRenderFail is never called; Pangle reports a failed render
     * through it.
     */
    public void render() {
        AdStubs.later(() -> {
            final View view = AdStubs.adView(context, slot.codeId);
            view.setOnClickListener(v -> listener.onAdClicked(v, INTERACTION_TYPE));
            AdStubs.onShown(view, () -> listener.onAdShow(view, INTERACTION_TYPE));
            listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
        });
    }

    public void destroy() {
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
