/*
 * Runs one native ad load for a position, trying the position's configured platforms one after
 * another until one succeeds or all have failed. load stores the size and a weak reference to the
 * activity, sets up a fresh dispatcher and starts at currentIndex through loadPosition.
 * loadPlatform, the overridden hook, builds the adapter for the position being tried through
 * NativeAdAdapterFactory and forwards its callbacks to the dispatcher. attemptCount, positionCount
 * and currentIndex are shared strategy state that decides when to advance and when to report the
 * final error.
 */
package com.elvatix.adunion.nativead;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.elvatix.adunion.nativead.api.NativeAdController;
import com.elvatix.adunion.nativead.platform.NativeAdEventDispatcher;
import com.elvatix.adunion.strategy.PositionStrategy;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.model.NativeAdSize;
import com.elvatix.library.util.AdLoadLogger;

import java.lang.ref.WeakReference;

public class NativeAdRequest extends PositionStrategy {
    private static final String TAG = "";
    /**
     * Held weakly so a pending request does not keep the Activity alive; if it has been collected,
     * loadPlatform reports an error.
     */
    private WeakReference<Activity> activityRef;
    private NativeAdEventDispatcher dispatcher;
    private NativeAdController nativeAd;
    private NativeAdSize adSize;

    public NativeAdRequest(AdPositionMeta positionMeta) {
        super(positionMeta);
    }

    public void load(Activity activity, NativeAdSize size, AuNativeAdListener listener) {
        adSize = size;
        activityRef = new WeakReference<>(activity);
        // A new dispatcher for each load. The adapter listener below reads this field when each
        // callback fires, so callbacks reach the dispatcher of the latest load.
        dispatcher = new NativeAdEventDispatcher();
        dispatcher.setListener(listener);
        if (positionMeta == null) {
            dispatcher.onNativeAdError("Can not load ad,please check the posId is correct");
            return;
        }
        if (hasPositions()) {
            loadPosition(currentIndex);
        } else {
            dispatcher.onNativeAdError("Not found the target ad platform");
        }

    }

    @Override
    protected void loadPlatform(final AdPosition position) {
        dispatcher.setPosition(position);
        nativeAd = NativeAdAdapterFactory.getInstance().createAdapter(position);
        Log.i(TAG, "load ad className =" + position + ", api =" + nativeAd);
        if (nativeAd == null) {
            // A missing adapter counts as an attempt. With positionCount 3, the first two misses
            // move on, and the third reports the missing platform and resets the count to 0.
            if (++attemptCount < positionCount) {
                moveToNext();
            } else {
                dispatcher.onNativeAdError(AdErrorMessages.missingSdkPlatform(position.platformName));
                attemptCount = 0;
            }
            return;
        }
        // The request is reported before the activity check, so it is recorded even when the load
        // stops there.
        AdEventReporter.reportRequest(position, "");
        if (activityRef == null || activityRef.get() == null) {
            dispatcher.onNativeAdError("The parameter cannot be null");
            return;
        }
        Activity activity = activityRef.get();
        nativeAd.loadAd(activity, position, adSize, new AuNativeAdListener() {

            @Override
            public void onNativeAdLoaded(View adView) {
                dispatcher.onNativeAdLoaded(adView);
                // Reset so the next load on this reused request starts counting failures from
                // zero.
                attemptCount = 0;
                AdLoadLogger.logSuccess(TAG, position);
            }

            @Override
            public void onNativeAdError(final String errorMessage) {
                attemptCount ++;
                AdLoadLogger.logFailure(TAG, attemptCount, currentIndex, position, errorMessage);
                // Report the error only once every configured platform has failed, otherwise try the next one
                if (attemptCount >= positionCount) {
                    dispatcher.onNativeAdError(errorMessage);
                    attemptCount = 0;
                    return;
                }
                moveToNext();
            }

            @Override
            public void onNativeAdExposure() {
                dispatcher.onNativeAdExposure();
            }

            @Override
            public void onNativeAdClicked() {
                dispatcher.onNativeAdClicked();
            }

            @Override
            public void onNativeAdClosed() {
                dispatcher.onNativeAdClosed();
            }
        });
    }

    @Override
    protected void release() {
        dispatcher.setListener(null);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

}
