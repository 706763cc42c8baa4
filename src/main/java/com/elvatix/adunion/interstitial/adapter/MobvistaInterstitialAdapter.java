/*
 * Loads and shows an interstitial through the MBridge SDK's MBNewInterstitialHandler. Each
 * requestAd builds a new handler from the position's placement and position ids, attaches a
 * callback that forwards resource-load, show-failure, close and click events to the shared
 * listener, then starts the load and reports the request. show uses the handler's own isReady
 * check instead of a local flag and runs the SDK show on the main thread.
 */
package com.elvatix.adunion.interstitial.adapter;

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

public class MobvistaInterstitialAdapter extends BaseInterstitialAdapter {
    private MBNewInterstitialHandler handler;

    @Override
    protected void requestAd() {
        if (ClassUtils.isClassMissing("com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler")) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", AdErrorMessages.missingSdkClass("com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler")));
            return;
        }

        // Cleared for each request; onResourceLoadSuccess drops the loaded event while this flag
        // is true.
        cancelled.set(false);

        // A fresh handler replaces the previous one on every request, and the earlier handler is
        // not released.
        handler = new MBNewInterstitialHandler(activity, position.placementId, position.positionId);

        handler.setInterstitialVideoListener(new NewInterstitialListener() {
            @Override
            public void onLoadCampaignSuccess(MBridgeIds mBridgeIds) {

            }

            @Override
            public void onResourceLoadSuccess(MBridgeIds ids) {
                if (cancelled.get()) {
                    return;
                }
                // Loaded is reported only after resources finish loading, not in
                // onLoadCampaignSuccess.
                listener.onInterstitialLoaded();
            }

            @Override
            public void onResourceLoadFail(MBridgeIds ids, String message) {
                String error = AdErrorMessages.loadFailedMessage("Interstitial", "onResourceLoadFail: " + message);
                LogUtils.debug(new String[]{"MobvistaInterstitial", error});
                listener.onInterstitialLoadFailed(error);
            }

            @Override
            public void onVideoComplete(MBridgeIds ids) {

            }

            @Override
            public void onShowFail(MBridgeIds ids, String message) {
                String error = AdErrorMessages.loadFailedMessage("Interstitial", "onShowFail: " + message);
                LogUtils.debug(new String[]{"MobvistaInterstitial", error});
                // Show failures go through the same failure callback as load failures, with an
                // onShowFail prefix to tell them apart.
                listener.onInterstitialLoadFailed(error);
            }

            @Override
            public void onAdShow(MBridgeIds ids) {

            }

            @Override
            public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
                listener.onInterstitialClosed();
            }

            @Override
            public void onAdClicked(MBridgeIds ids) {
                listener.onInterstitialClicked();
            }

            @Override
            public void onEndcardShow(MBridgeIds mBridgeIds) {

            }

            @Override
            public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {

            }
        });

        handler.load();
        AdEventReporter.reportRequest(position, "");
    }

    @Override
    public void show() {
        if (ClassUtils.isClassMissing("com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler")) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", AdErrorMessages.missingSdkClass("com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler")));
            return;
        }

        // Readiness comes from the SDK handler, so a show before any load, or before resources
        // finish, is refused.
        if (handler == null || !handler.isReady()) {
            listener.onInterstitialLoadFailed(AdErrorMessages.loadFailedMessage("Interstitial", "AD not ready now!"));
            return;
        }

        // The handler field is read when the task runs, so a request made in between would show
        // the newer handler.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.show();
            }
        });
    }

    /**
     * Empty override, so unlike the base class it does not clear the listener delegate; events
     * from the handler keep reaching the caller.
     */
    @Override
    public void destroy() {

    }

}
