/*
 * Adapts the imported UnifiedInterstitialAD, used in full screen mode, to the FullScreenAdapter
 * contract. requestAd builds and configures the SDK ad for the stored Activity and position id.
 * The SDK's listener callbacks map onto the inherited MainThreadVideoListener: a cached video
 * means loaded and exposure means shown, while click, close and completion map directly. No fill
 * and video errors become failures. After each close it requests a new ad at once, so a preloaded
 * one can serve the next show.
 */
package com.elvatix.adunion.fullscreen.platform;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

public class GdtFullScreenAdapter extends BaseFullScreenAdapter
    implements UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {

  private UnifiedInterstitialAD gdtAd;

  @Override
  protected void requestAd() {
    // The class is checked by name first, so an app without this SDK gets a failure callback
    // instead of constructing the class.
    if (ClassUtils.isClassMissing("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
      callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", AdErrorMessages.missingSdkClass("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
      return;
    }
    // Each request replaces gdtAd with a new SDK object that has this adapter as its listener.
    gdtAd = new UnifiedInterstitialAD(activity, position.positionId, this);
    configureVideo();
    gdtAd.loadFullScreenAD();
  }


  private void configureVideo() {

    VideoOption videoOption = new VideoOption.Builder()
        .setAutoPlayMuted(false)
        .setAutoPlayPolicy(0) // WIFI 环境下可自动播放视频
        .build();
    gdtAd.setVideoOption(videoOption);

    gdtAd.setMaxVideoDuration(30);
  }

  @Override
  public void show(Activity activity, AdPosition adPosition) {
    if (ClassUtils.isClassMissing("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
      callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", AdErrorMessages.missingSdkClass("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
      return;
    }
    if (gdtAd == null) {
      callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", "AD not ready now!"));
      return;
    }
    // An ad the SDK no longer reports as valid is not shown; the caller gets a failure with an
    // empty detail.
    if (gdtAd.isValid()) {
      gdtAd.showFullScreenAD(activity);
    } else {
      callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Full Screen Video", ""));
    }
  }

  @Override
  public void onADReceive() {
    // Video events such as caching and completion reach this adapter only after this point, when
    // the media listener is attached.
    gdtAd.setMediaListener(this);
  }

  @Override
  public void onVideoCached() {
    // Loaded is signalled on caching, not on receipt, so isReady becomes true only once the SDK
    // reports the video cached.
    callback.onVideoAdLoaded();
  }

  @Override
  public void onNoAD(AdError error) {
    // A null error still fails with a fixed no-fill message, so the loader's failover still
    // advances.
    if (error != null) {
      String msg = AdErrorMessages.loadFailedWithCode("Full Screen Video", error.getErrorCode(), error.getErrorMsg());
      LogUtils.debug("GDTFullScreenVideoAd", msg);
      callback.onVideoAdFailed(msg);
    } else {
      callback.onVideoAdFailed("no ad filling");
    }
  }

  @Override
  public void onADExposure() {
    callback.onVideoAdShow();
  }

  @Override
  public void onADClicked() {
    callback.onAdVideoBarClick();
  }

  /**
   * Callbacks with no counterpart in the listener contract are left empty.
   */
  @Override
  public void onADLeftApplication() {

  }

  @Override
  public void onADOpened() {

  }

  @Override
  public void onADClosed() {
    callback.onVideoAdClosed();
    // Preloads the next ad right after close and reports that request; when it caches, the loader
    // and caller get another loaded event.
    requestAd();
    AdEventReporter.reportRequest(position, "");
  }

  @Override
  public void onVideoPageOpen() {

  }

  @Override
  public void onVideoPageClose() {

  }

  @Override
  public void onVideoInit() {

  }

  @Override
  public void onVideoLoading() {

  }

  @Override
  public void onVideoReady(long l) {

  }

  @Override
  public void onVideoStart() {

  }

  @Override
  public void onVideoPause() {

  }

  @Override
  public void onVideoComplete() {
    // This SDK path never reports a skip, so completion always arrives as not skipped and can be
    // reported.
    callback.onVideoAdComplete(false);
  }

  @Override
  public void onVideoError(AdError error) {
    // Playback errors become failures, which the loader handles like a failed load and fails over
    // on.
    if (error != null) {
      String msg = AdErrorMessages.loadFailedWithCode("Full Screen Video", error.getErrorCode(), error.getErrorMsg());
      LogUtils.debug("GDTFullScreenVideoAd", msg);
      callback.onVideoAdFailed(msg);
    } else {
      callback.onVideoAdFailed("no ad filling");
    }
  }

  @Override
  public void onRenderSuccess() {

  }

  @Override
  public void onRenderFail() {

  }
}
