/*
 * Fetches and shows an interstitial through the com.qq.e SDK's UnifiedInterstitialAD. requestAd
 * checks that the SDK class is present, creates the ad object once and reuses it on later loads,
 * then applies video options, starts the load and reports the request. The SDK callbacks forward
 * results to the shared listener. adReady, set only when rendering succeeds, gates show, and each
 * show attempt clears it, so a new load is needed before the next show.
 */
package com.elvatix.adunion.interstitial.adapter;

import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.atomic.AtomicBoolean;

public class GdtInterstitialAdapter extends BaseInterstitialAdapter {
    private static final String logTag = "";

    private UnifiedInterstitialAD ad;
    /**
     * Set true only in onRenderSuccess; cleared on each new request, on load or render failure,
     * and after every show attempt, so one render allows at most one show.
     */
    private AtomicBoolean adReady = new AtomicBoolean(false);

    @Override
    protected void requestAd() {
        //判断是否添加了SDK
        if (ClassUtils.isClassMissing("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", AdErrorMessages.missingSdkClass("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
            return;
        }

        // Reset before loading so that show refuses the ad while a new load is in flight.
        adReady.set(false);
        // The ad and its callback are created on the first request only, using that request's
        // activity and position id; later requests call loadAD again on the same instance.
        if (ad == null) {
            ad = new UnifiedInterstitialAD(activity, position.positionId, new UnifiedInterstitialADListener() {
                @Override
                public void onADReceive() {

                }

                @Override
                public void onVideoCached() {

                }

                @Override
                public void onNoAD(AdError adError) {
                    // A null error still clears adReady but sends nothing to the listener.
                    if (adError != null) {
                        String error = AdErrorMessages.loadFailedWithCode("Interstitial", adError.getErrorCode(), adError.getErrorMsg());
                        LogUtils.debug(new String[]{logTag, error});
                        listener.onInterstitialLoadFailed(error);
                    }
                    adReady.set(false);
                }

                @Override
                public void onADOpened() {

                }

                @Override
                public void onADExposure() {
                    AdEventReporter.reportExposure(position, "3");
                }

                @Override
                public void onADClicked() {
                    listener.onInterstitialClicked();
                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {
                    listener.onInterstitialClosed();
                }

                @Override
                public void onRenderSuccess() {
                    // Loaded is reported on render success rather than onADReceive, so the caller
                    // hears of the ad only once it has rendered.
                    listener.onInterstitialLoaded();
                    adReady.set(true);
                }

                @Override
                public void onRenderFail() {
                    String error = AdErrorMessages.loadFailedMessage("Interstitial", "Render Fail");
                    LogUtils.debug(new String[]{logTag, error});
                    listener.onInterstitialLoadFailed(error);
                    adReady.set(false);
                }
            });
        }

        configureVideo();
        ad.loadAD();
        AdEventReporter.reportRequest(position, "");
    }

    private void configureVideo() {
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(false)
                .setAutoPlayPolicy(0)
                .build();
        ad.setVideoOption(videoOption);
        ad.setMaxVideoDuration(30);
    }

    @Override
    public void show() {
        if (ClassUtils.isClassMissing("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", AdErrorMessages.missingSdkClass("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
            return;
        }

        // An ad that has not rendered since the last request or show is refused with a not-ready
        // message.
        if (ad == null || !adReady.get()) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", "AD not ready now!"));
            return;
        }
        // A rendered ad that the SDK no longer reports as valid produces a failure callback
        // instead of being shown.
        if (ad != null && ad.isValid()) {
            ad.show();
        } else {
            String error = AdErrorMessages.loadFailedMessage("Interstitial", "");
            LogUtils.debug(new String[]{logTag, error});
            listener.onInterstitialLoadFailed(error);
        }
        // Cleared whether or not show succeeded, so a second show needs another load.
        adReady.set(false);
    }

    @Override
    public void destroy() {
        // Releases the SDK ad object if one was ever created.
        if (ad != null) {
            ad.destroy();
        }
    }

}
