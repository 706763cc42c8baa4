/*
 * Adapter for an express native ad SDK under com.qq.e. loadPlatformAd checks that the SDK class
 * exists, builds a NativeExpressAD sized from the caller's NativeAdSize and asks for one ad.
 * onADLoaded keeps the first view and renders it, and the ad is reported as loaded only when
 * rendering succeeds. This class serves as the load listener and, for one ad pattern, as the media
 * listener. It forwards exposure, click and close to the dispatcher.
 */
package com.elvatix.adunion.nativead.platform;

import android.widget.FrameLayout;

import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.model.NativeAdSize;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class GdtNativeAd extends BaseNativeAd implements NativeExpressAD.NativeExpressADListener,
        NativeExpressMediaListener {
    private NativeExpressAD nativeExpressAd;
    private NativeExpressADView expressAdView;

    /**
     * Defaults used when no size or the sentinel values are given. applySize overwrites them, and
     * the fields keep their values across loads on this instance.
     */
    private int adWidth = 340;
    private int adHeight = FrameLayout.LayoutParams.WRAP_CONTENT;

    @Override
    protected void loadPlatformAd() {
        // Abort when the platform SDK is not on the classpath
        if (ClassUtils.isClassMissing("com.qq.e.ads.nativ.NativeExpressAD")) {
            dispatcher.onNativeAdError(AdErrorMessages.loadFailedMessage("Native",
                            AdErrorMessages.missingSdkClass("com.qq.e.ads.nativ.NativeExpressAD")));
            return;
        }
        applySize(adSize);
        nativeExpressAd = new NativeExpressAD(activity, new ADSize(adWidth, adHeight),
                position.positionId, this);
        applyVideoOption();
        nativeExpressAd.loadAD(1);
        // Destroys the view still held from an earlier load, if any; a new one is only set in
        // handleLoaded.
        destroyView();
    }

    private void applySize(NativeAdSize size) {
        if (size == null) {
            return;
        }

        // A width of -1 or a height of -2 keeps the value already in the field. For example, (300,
        // -2) on first use gives 300 wide and the default WRAP_CONTENT height.
        if (size.getWidth() != -1) {
            adWidth = size.getWidth();
        }
        if (size.getHeight() != -2) {
            adHeight = size.getHeight();
        }
    }

    private void applyVideoOption() {
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build();
        nativeExpressAd.setVideoOption(videoOption);
    }

    @Override
    public void onNoAD(AdError adError) {
        // A null error still produces a load-failure callback, with an empty detail.
        if (adError != null) {
            String errorMessage = AdErrorMessages.loadFailedWithCode("Native", adError.getErrorCode(), adError.getErrorMsg());
            LogUtils.debug("GdtNativeExpressAd", errorMessage);
            dispatcher.onNativeAdError(errorMessage);
        } else {
            dispatcher.onNativeAdError(AdErrorMessages.loadFailedMessage("Native", ""));
        }
    }


    @Override
    public void destroy() {
        destroyView();
    }

    private void destroyView() {
        if (expressAdView != null) {
            expressAdView.destroy();
        }
    }

    private void handleLoaded(List<NativeExpressADView> adList) {
        // An empty list dispatches nothing, so the caller hears neither success nor failure for
        // this load.
        if (adList.size() > 0) {
            if (expressAdView != null) {
                // Only one view is held at a time; the previous one is destroyed before it is
                // replaced.
                expressAdView.destroy();
            }
            expressAdView = adList.get(0);
            if (expressAdView.getBoundData().getAdPatternType() == 2) {
                expressAdView.setMediaListener(this);
            }
            // Loading is not reported here. Success waits for onRenderSuccess, and failure for
            // onRenderFail.
            expressAdView.render();
        }
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        handleLoaded(adList);
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
        String error = AdErrorMessages.loadFailedMessage("Native", "native ad render fail");
        LogUtils.debug("GdtNativeExpressAd", error);
        dispatcher.onNativeAdError(error);
    }

    @Override
    public void onRenderSuccess(final NativeExpressADView adView) {
        if (adView != null) {
            dispatcher.onNativeAdLoaded(adView);
        }
    }

    @Override
    public void onADExposure(final NativeExpressADView adView) {
        dispatcher.onNativeAdExposure();
    }

    @Override
    public void onADClicked(final NativeExpressADView adView) {
        dispatcher.onNativeAdClicked();
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        dispatcher.onNativeAdClosed();
        // The view is destroyed after the close is dispatched.
        adView.destroy();
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

    }

    /**
     * Video callbacks reach this class only for views given this media listener in handleLoaded,
     * and all of them are empty.
     */
    @Override
    public void onVideoInit(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoLoading(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {
    }

    @Override
    public void onVideoStart(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoPause(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoComplete(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
    }

    @Override
    public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoCached(NativeExpressADView nativeExpressADView) {
    }
}
