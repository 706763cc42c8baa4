/*
 * Runs the fallback loop for one reward-video position. load keeps the activity weakly, builds a
 * fresh dispatcher around the caller's listener and starts at currentIndex, and the inherited
 * strategy calls loadPlatform for each candidate AdPosition. Each attempt creates a platform ad
 * through RewardVideoAdFactory and wraps its events. attemptCount, shared with the base class,
 * counts failures against positionCount; when it reaches that count the last error goes to the
 * caller and the count resets. show and release use the callback and ad set up during load, so
 * load has to come first.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import com.elvatix.adunion.rewardvideo.api.RewardVideoAd;
import com.elvatix.adunion.rewardvideo.impl.RewardVideoCallbackDispatcher;
import com.elvatix.adunion.strategy.PositionStrategy;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.AdLoadLogger;

import java.lang.ref.WeakReference;

/**
 * <p> 激励视频广告轮询策略类.
 *
 */
public class RewardVideoLoader extends PositionStrategy {
    private static final String logTag = "";

    /**
     * Replaced on every load call. The inner listener in loadPlatform reads this field when each
     * event arrives, so events reach the listener passed to the most recent load.
     */
    private RewardVideoCallbackDispatcher callback;
    /**
     * Held weakly so a pending load does not keep the activity alive; loadPlatform fails the
     * request if the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    protected RewardVideoAd ad;

    /**
     * Last position tried; show passes it to the ad.
     */
    private AdPosition position;

    public RewardVideoLoader(AdPositionMeta adPositionMeta) {
        super(adPositionMeta);
    }

    public void load(Activity activity, OnAuRewardVideoAdListener listener) {
        this.activityRef = new WeakReference<>(activity);

        callback = new RewardVideoCallbackDispatcher();
        callback.setListener(listener);

        // positionMeta comes from the constructor; checking it here lets the failure reach the
        // listener that was just set.
        if (positionMeta == null) {
            callback.onVideoAdFailed("Can not load ad,please check the posId is correct");
            return;
        }

        if (hasPositions()) {
            loadPosition(currentIndex);
        } else {
            callback.onVideoAdFailed("Not found the target ad platform");
        }
    }

    @Override
    protected void loadPlatform(final AdPosition position) {
        callback.setPosition(position);

        this.position = position;

        ad = RewardVideoAdFactory.getInstance().createAd(position);

        // Null means the factory could not build this platform's ad. Example with positionCount 3:
        // the first two nulls raise attemptCount to 1 and then 2, both below 3, so the next
        // position is tried; the third makes it 3, so the missing-SDK message is sent and the
        // count resets to 0.
        if (ad == null) {
            if (++attemptCount < positionCount) {
                moveToNext();
            } else {
                callback.onVideoAdFailed(AdErrorMessages.missingSdkPlatform(position.platformName));
                attemptCount = 0;
            }
            return;
        }

        // The request is reported before the activity check, so it is counted even when the
        // activity is gone.
        AdEventReporter.reportRequest(position, "");

        // This failure neither advances to the next position nor changes attemptCount.
        if (activityRef == null || activityRef.get() == null) {
            callback.onVideoAdFailed("The parameter cannot be null");
            return;
        }
        Activity activity = activityRef.get();
        ad.load(activity, position, new OnAuRewardVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                startLoading();
                callback.onVideoAdLoaded();
                // Resetting on success means the next load starts its failure count at 0.
                attemptCount = 0;
                AdLoadLogger.logSuccess(logTag, position);
            }

            @Override
            public void onVideoAdShow() {
                callback.onVideoAdShow();
            }

            @Override
            public void onVideoAdFailed(String errorMsg) {
                finishLoading();

                attemptCount++;

                AdLoadLogger.logFailure(logTag, attemptCount, currentIndex, position, errorMsg);

                // Example with positionCount 2: the first failure makes attemptCount 1 and moves
                // on; the second makes it 2, so the caller gets this platform's message and the
                // count resets.
                if (attemptCount >= positionCount) {
                    callback.onVideoAdFailed(errorMsg);
                    attemptCount = 0;
                } else {
                    moveToNext();
                }
            }

            @Override
            public void onVideoAdClicked() {
                callback.onVideoAdClicked();
            }

            @Override
            public void onVideoAdClosed() {
                // finishLoading runs on close just as it does on failure, paired with startLoading
                // in onVideoAdLoaded.
                finishLoading();
                callback.onVideoAdClosed();
            }

            @Override
            public void onVideoAdComplete() {
                callback.onVideoAdComplete();
            }
        });

    }

    @Override
    protected void release() {
        // The dispatcher reads the listener when each posted event runs, so clearing it here also
        // drops events that are already queued.
        callback.setListener(null);

        if (ad != null) {
            ad.release();
        }
    }

    public void show(Activity activity) {

        if (ad != null) {
            // Passes the position remembered from the last loadPlatform, not one chosen by the
            // caller.
            ad.show(activity, position);
        } else {
            callback.onVideoAdFailed("AD not ready now!");
        }
    }
}
