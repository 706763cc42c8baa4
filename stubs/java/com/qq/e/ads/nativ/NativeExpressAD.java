package com.qq.e.ads.nativ;

import android.app.Activity;
import android.content.Context;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): native express ads for one slot. loadAD answers from the slot (see AdStubs) with
 * the ad views, which render themselves on render().
 */
public class NativeExpressAD {
    private final Context context;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Activity activity, ADSize size, String posId, NativeExpressADListener listener) {
        this.context = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    /**
     * This stub always delivers exactly count views (an empty list for zero) when the slot has an
     * ad. The real SDK asks the network and may return fewer.
     */
    public void loadAD(final int count) {
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(posId)) {
                listener.onNoAD(new AdError(AdStubs.NO_AD, AdStubs.noAd(posId)));
                return;
            }
            List<NativeExpressADView> views = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                views.add(new NativeExpressADView(context, posId, listener));
            }
            listener.onADLoaded(views);
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> views);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);
    }
}
