package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): one native express ad; it reports its exposure when on screen and its clicks.
 */
public class NativeExpressADView extends FrameLayout {
    private final String posId;
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.posId = posId;
        this.listener = listener;
        setContentDescription(posId);
        setOnClickListener(v -> listener.onADClicked(this));
        AdStubs.onShown(this, () -> listener.onADExposure(this));
    }

    public void render() {
        AdStubs.later(() -> {
            removeAllViews();
            addView(AdStubs.adView(getContext(), posId));
            listener.onRenderSuccess(this);
        });
    }

    /**
     * Ignored in this stub, so no video callback ever fires. The real view reports its video
     * events to this listener.
     */
    public void setMediaListener(NativeExpressMediaListener mediaListener) {
    }

    public BoundData getBoundData() {
        return new BoundData();
    }

    public void destroy() {
        removeAllViews();
    }

    /**
     * What the ad shows.
     */
    public static class BoundData {
        /**
         * @return 2 for a video ad; the stand-in's ads are not videos
         */
        public int getAdPatternType() {
            return 1;
        }
    }
}
