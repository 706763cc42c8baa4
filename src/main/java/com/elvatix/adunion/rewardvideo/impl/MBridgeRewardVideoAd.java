/*
 * Wraps MBRewardVideoHandler for one position. doLoad creates the handler once per instance, sets
 * a listener that maps SDK events onto the shared dispatcher, and starts a load. After each close
 * the handler loads again on the main thread and a new request is reported, so the next show can
 * use it without another doLoad. show checks the SDK class again and then calls the handler's
 * show.
 */
package com.elvatix.adunion.rewardvideo.impl;

import android.app.Activity;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;
import com.elvatix.adunion.rewardvideo.api.RewardVideoAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ObjectUtils;
import com.elvatix.library.util.ThreadUtils;

/**
 * <p> MBrige激励视频广告.
 *
 */
public class MBridgeRewardVideoAd extends BaseRewardVideoAd implements RewardVideoAd {
    private static final String logTag = "";

    private MBRewardVideoHandler handler;

    @Override
    protected void doLoad() {
        // Checked by name before the handler is touched, so a build without the MBridge SDK fails
        // through the dispatcher.
        if (ClassUtils.isClassMissing("com.mbridge.msdk.out.MBRewardVideoHandler")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", AdErrorMessages.missingSdkClass("com.mbridge.msdk.out.MBRewardVideoHandler")));
            return;
        }

        // The handler is kept across loads, so the activity and ids from the first load stay in it
        // even if later loads pass others.
        if (handler == null) {
            handler = new MBRewardVideoHandler(activity, position.placementId, position.positionId);
        }

        // A new listener is set on each doLoad and replaces the previous one on the same handler.
        handler.setRewardVideoListener(new RewardVideoListener() {

            // Only onVideoLoadSuccess counts as loaded; this callback is ignored.
            @Override
            public void onLoadSuccess(MBridgeIds mBridgeIds) {

            }

            @Override
            public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
                callback.onVideoAdLoaded();
            }

            @Override
            public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
                String msg = AdErrorMessages.loadFailedMessage("Reward Video", errorMsg);
                LogUtils.debug(logTag, msg);
                callback.onVideoAdFailed(msg);
            }

            @Override
            public void onAdShow(MBridgeIds mBridgeIds) {
                callback.onVideoAdShow();
            }

            @Override
            public void onEndcardShow(MBridgeIds ids) {

            }

            @Override
            public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                // The close is dispatched first and a reload is then queued; its loaded or failed
                // result comes back through the listener set above.
                callback.onVideoAdClosed();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.load();
                            AdEventReporter.reportRequest(position, "");
                        }
                    }
                });
            }

            @Override
            public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
                // Show failures use the load-failure message format and go out as onVideoAdFailed,
                // which the loader counts as a failed attempt.
                String msg = AdErrorMessages.loadFailedMessage("Reward Video", errorMsg);
                LogUtils.debug(logTag, msg);
                callback.onVideoAdFailed(msg);
            }

            @Override
            public void onVideoAdClicked(MBridgeIds mBridgeIds) {
                callback.onVideoAdClicked();
            }

            @Override
            public void onVideoComplete(MBridgeIds mBridgeIds) {
                // Video completion maps to the dispatcher's complete event, which marks the view
                // as rewarded.
                callback.onVideoAdComplete();
            }
        });

        handler.load();
    }

    @Override
    public void show(Activity activity, AdPosition position) {
        if (ClassUtils.isClassMissing("com.mbridge.msdk.out.MBRewardVideoHandler")) {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", AdErrorMessages.missingSdkClass("com.mbridge.msdk.out.MBRewardVideoHandler")));
            return;
        }

        if (ObjectUtils.isNotNull(handler)) {
            handler.show("1");
        } else {
            callback.onVideoAdFailed(AdErrorMessages.loadFailedMessage("Reward Video", "AD not ready now!"));
        }
    }
}
