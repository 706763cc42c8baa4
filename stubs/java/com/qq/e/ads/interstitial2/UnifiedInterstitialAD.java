package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): an interstitial or full-screen ad for one slot. A load answers from the slot
 * (see AdStubs); a show plays the ad through (opened, exposure, video start and end) and closes it.
 */
public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private UnifiedInterstitialMediaListener mediaListener;
    private boolean valid;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAD() {
        fetch();
    }

    public void loadFullScreenAD() {
        fetch();
    }

    private void fetch() {
        valid = false;
        AdStubs.later(() -> {
            if (!AdStubs.hasAd(posId)) {
                listener.onNoAD(new AdError(AdStubs.NO_AD, AdStubs.noAd(posId)));
                return;
            }
            valid = true;
            listener.onADReceive();
            listener.onVideoCached();
            listener.onRenderSuccess();
        });
    }

    public boolean isValid() {
        return valid;
    }

    public void show() {
        play();
    }

    public void showFullScreenAD(Activity activity) {
        play();
    }

    /**
     * Nothing appears on screen in this stub. It only fires the open, exposure, video and close
     * callbacks, even with no ad loaded, where the real SDK displays the ad until the user closes
     * it.
     */
    private void play() {
        valid = false;
        AdStubs.later(() -> {
            listener.onADOpened();
            listener.onADExposure();
            if (mediaListener != null) {
                mediaListener.onVideoStart();
                mediaListener.onVideoComplete();
            }
            listener.onADClosed();
        });
    }

    public void destroy() {
        valid = false;
    }
}
