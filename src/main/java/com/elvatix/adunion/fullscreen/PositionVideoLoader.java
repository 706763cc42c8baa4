/*
 * Runs the failover chain for one ad position. Each configured platform entry is loaded through an
 * adapter. When the adapter is missing or the load fails, the next entry is tried until the list
 * ends, and then the caller gets the error and the index resets to 0. Adapter events pass through
 * an anonymous listener that updates the inherited loading flag and forwards to a
 * MainThreadVideoListener wrapping the caller's listener. show uses the adapter and position set
 * by the latest loadPlatform, so it follows loadAd.
 */
package com.elvatix.adunion.fullscreen;

import android.app.Activity;

import com.elvatix.adunion.fullscreen.adapter.FullScreenAdapter;
import com.elvatix.adunion.fullscreen.platform.MainThreadVideoListener;
import com.elvatix.adunion.strategy.PositionStrategy;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.AdLoadLogger;

import java.lang.ref.WeakReference;

public class PositionVideoLoader extends PositionStrategy {
    private static final String TAG = "";

    /**
     * Held weakly so the cached loader does not keep the Activity alive; a cleared reference fails
     * the load in loadPlatform.
     */
    private WeakReference<Activity> activityRef;
    protected FullScreenAdapter adapter;
    private MainThreadVideoListener listenerProxy;
    protected int orientation;
    private AdPosition position;

    public PositionVideoLoader(AdPositionMeta adPositionMeta) {
        super(adPositionMeta);
    }

    public void loadAd(Activity context, int orientation, OnAuFullScreenVideoAdListener videoAdLoadParams) {
        this.activityRef = new WeakReference<>(context);
        // A fresh proxy for each load, so release detaches only the listener of the latest load.
        this.listenerProxy = new MainThreadVideoListener();
        this.listenerProxy.setListener(videoAdLoadParams);
        this.orientation = orientation;
        if (positionMeta == null) {
            listenerProxy.onVideoAdFailed("Can not load ad,please check the posId is correct");
            return;
        }
        if (hasPositions()) {
            // Starts at currentIndex, which stays on the last successful entry; with three entries
            // where entry 1 loaded last time, entry 1 is tried first.
            loadPosition(currentIndex);
        } else {
            listenerProxy.onVideoAdFailed("Not found the target ad platform");
        }
    }

    @Override
    protected void loadPlatform(final AdPosition adPosition) {
        this.listenerProxy.setPosition(adPosition);
        this.position = adPosition;

        // A null adapter counts as a failed load: with three entries at index 0 it moves to 1; at
        // index 2 it reports the missing platform and resets to 0.
        adapter = AdapterFactory.getInstance().createAdapter(adPosition);
        if (adapter == null) {
            if (currentIndex < positionCount - 1) {
                moveToNext();
            } else {
                listenerProxy.onVideoAdFailed(AdErrorMessages.missingSdkPlatform(adPosition.platformName));
                currentIndex = 0;
            }
            return;
        }
        // With the Activity gone, no adapter is asked and no failover happens; only the caller is
        // told.
        if (activityRef != null && activityRef.get() != null) {
            AdEventReporter.reportRequest(adPosition, "");
            Activity activity = activityRef.get();
            adapter.load(activity, adPosition, orientation, new OnAuFullScreenVideoAdListener() {
                @Override
                public void onVideoAdLoaded() {

                    listenerProxy.onVideoAdLoaded();
                    startLoading();
                    AdLoadLogger.logSuccess(TAG, adPosition);
                }

                @Override
                public void onVideoAdShow() {
                    listenerProxy.onVideoAdShow();
                }


                @Override
                public void onVideoAdFailed(String errorMsg) {
                    //load current ad fail,load the next one
                    finishLoading();
                    AdLoadLogger.logFailure(TAG, attemptCount, currentIndex, adPosition, errorMsg);
                    // Only a failure of the last entry reaches the caller; earlier failures call
                    // moveToNext, which loads and reports a request for the next entry.
                    if (currentIndex < positionCount - 1) {
                        moveToNext();
                    } else {
                        listenerProxy.onVideoAdFailed(errorMsg);
                        currentIndex = 0;
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    listenerProxy.onAdVideoBarClick();
                }

                @Override
                public void onVideoAdClosed() {
                    // Closing clears the ready flag, so isReady stays false until another loaded
                    // event arrives.
                    finishLoading();
                    listenerProxy.onVideoAdClosed();
                }

                @Override
                public void onVideoAdComplete(boolean skip) {
                    listenerProxy.onVideoAdComplete(skip);
                }
            });
        } else {
            listenerProxy.onVideoAdFailed("The parameter cannot be null");
        }
    }


    public void show(Activity context) {
        if (adapter != null) {
            adapter.show(context, this.position);
        } else {
            listenerProxy.onVideoAdFailed("AD not ready now!");
        }
    }

    @Override
    protected void release() {
        // Detaching first drops any event already posted for the main thread but not yet run.
        listenerProxy.setListener(null);
        if (adapter != null) {
            adapter.release();
        }
    }

}
