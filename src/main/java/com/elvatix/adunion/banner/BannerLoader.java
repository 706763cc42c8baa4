/*
 * Drives one banner position's fallback chain. load keeps the activity weakly, wraps the caller's
 * listener, and starts at the strategy's current index. loadPlatform builds a platform for an
 * AdPosition. When no platform can be built, or its load fails, it counts the attempt and hands
 * over to moveToNext until attemptCount reaches positionCount. At that point the wrapped listener
 * gets one failure and the counter returns to 0. The platform field holds the most recent platform
 * so that release can destroy it.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;
import android.view.View;

import com.elvatix.adunion.ads.banner.api.BannerPlatform;
import com.elvatix.adunion.strategy.PositionStrategy;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.AdLoadLogger;

import java.lang.ref.WeakReference;

/**
 * 负责广告平台控制，同一时刻固定Position的Banner只会加载一个实例
 */
class BannerLoader extends PositionStrategy {

    private static final String TAG = "";
    private BannerPlatform platform;
    /**
     * Held weakly so the loader does not keep a finished activity alive; loadPlatform reads it
     * again at every fallback step.
     */
    private WeakReference<Activity> activityRef;
    private BannerListenerWrapper listenerWrapper;

    public BannerLoader(AdPositionMeta positionMeta) {
        super(positionMeta);
    }

    public void load(final Activity activity, final OnAuBannerAdListener listener) {
        activityRef = new WeakReference<>(activity);
        listenerWrapper = new BannerListenerWrapper(listener);

        if (null == positionMeta) {
            listenerWrapper.onBannerFailed("Can not load ad,please check the posId is correct");
            return;
        }

        // positionMeta is checked first because hasPositions comes from the strategy built on it.
        if (hasPositions()) {
            loadPosition(currentIndex);
        } else {
            listenerWrapper.onBannerFailed("Not found the target ad platform");
        }
    }

    @Override
    protected void loadPlatform(final AdPosition position) {
        platform = BannerPlatformFactory.getInstance().create(position);
        if (platform == null) {
            // The pre-increment counts this position before comparing: with positionCount 2, the
            // first missing platform gives 1 < 2 and moves on, and the second gives 2 and reports
            // the missing SDK.
            if (++attemptCount < positionCount) {
                moveToNext();
            } else {
                listenerWrapper.onBannerFailed(AdErrorMessages.missingSdkPlatform(position.platformName));
                attemptCount = 0;
            }
            return;
        }

        AdEventReporter.reportRequest(position, "");

        // If the activity has been collected, the request is still reported but no platform load
        // runs.
        if (activityRef != null && activityRef.get() != null) {
            platform.load(activityRef.get(), position, new OnAuBannerAdListener() {
                @Override
                public void onBannerLoaded(View bannerView) {
                    listenerWrapper.onBannerLoaded(bannerView);
                    // Success clears the counter so a later load of this position starts a fresh
                    // chain.
                    attemptCount = 0;
                    AdLoadLogger.logSuccess(TAG, position);
                }

                @Override
                public void onBannerFailed(String message) {
                    attemptCount++;
                    AdLoadLogger.logFailure(TAG, attemptCount, currentIndex, position, message);

                    // With positionCount 3, failures one and two move on; the third reaches 3,
                    // forwards this platform's message and resets the counter.
                    if (attemptCount >= positionCount) {
                        listenerWrapper.onBannerFailed(message);
                        attemptCount = 0;
                    } else {
                        moveToNext();
                    }
                }

                @Override
                public void onBannerClicked() {
                    listenerWrapper.onBannerClicked();
                }

                @Override
                public void onBannerClosed() {
                    listenerWrapper.onBannerClosed();
                }
            });
        }
    }

    @Override
    public void release() {
        // Only the platform from the latest step is destroyed, since each step replaced the field.
        if (platform != null) {
            platform.destroy();
        }
    }
}
