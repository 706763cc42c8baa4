/*
 * Keeps one PositionVideoLoader and one caller listener per ad position id, and routes full screen
 * video load, show, readiness and release calls to them. loadAd checks that AdSdk has a context
 * and that AdPositionRepository knows the id under the fixed key "6", then creates or reuses the
 * loader and starts it. showAd and isReady only consult a loader that already exists, and
 * releaseAd drops both entries for an id. Callers reach it through the lazily created instance
 * from getInstance.
 */
package com.elvatix.adunion.fullscreen;

import android.app.Activity;

import com.elvatix.adunion.strategy.AdManager;
import com.elvatix.adunion.core.AdSdk;
import com.elvatix.adunion.core.config.AdPositionRepository;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FullScreenVideoManager extends AdManager {

    private static final String TAG = "";

    /**
     * One loader per position id, created on the first successful lookup and reused until
     * releaseAd, so later loadAd calls keep the metadata from the first one.
     */
    private Map<String, PositionVideoLoader> loaders = new ConcurrentHashMap<>();
    private Map<String, OnAuFullScreenVideoAdListener> listeners = new HashMap<>();

    /**
     * load ad
     *
     * @param context           Activity
     * @param posId             ad position id
     * @param orientation       video orientation
     * @param videoAdLoadParams listener
     */
    public void loadAd(Activity context, String posId, int orientation, OnAuFullScreenVideoAdListener videoAdLoadParams) {

        //update the new listener
        listeners.put(posId, videoAdLoadParams);

        // The listener was stored before this check, so it still receives this failure, posted to
        // the main thread, and a later showAd can report to it.
        if (AdSdk.getContext() == null) {
            notifyFailure(videoAdLoadParams, "Mob4399 SDK need initialization first");
            return;
        }

        AdPositionMeta adPositionMeta = AdPositionRepository.getAdPositionMeta("6", posId);
        LogUtils.debug(TAG, "positionId = " + posId + ", adPositionMeta = " + adPositionMeta);

        if (adPositionMeta == null) {
            notifyFailure(videoAdLoadParams, "Can not load ad,please check the posId is correct");
            return;
        }
        // A reused loader keeps its failover index, so a new load starts at the entry that last
        // succeeded.
        PositionVideoLoader videoLoader = loaders.get(posId);
        if (videoLoader == null) {
            videoLoader = new PositionVideoLoader(adPositionMeta);
            loaders.put(posId, videoLoader);
        }
        videoLoader.loadAd(context, orientation, listeners.get(posId));
    }

    /**
     * show the ready ad
     *
     * @param posId   ad position ID
     */
    public void showAd(Activity context, String posId) {
        PositionVideoLoader videoLoader = loaders.get(posId);
        if (videoLoader != null) {
            videoLoader.show(context);
        } else {
            OnAuFullScreenVideoAdListener callback = listeners.get(posId);
            if (callback != null) {
                callback.onVideoAdFailed("AD not ready now!");
            }
        }
    }

    /**
     * whether the ad is loaded and ready to show
     *
     * @param posId Ad position ID
     * @return ad is ready.
     */
    public boolean isReady(String posId) {
        PositionVideoLoader videoLoader = loaders.get(posId);
        // An unknown id gives false; otherwise this reads the loader's flag, set on a loaded event
        // and cleared on failure or close.
        return videoLoader != null && videoLoader.isLoading();
    }

    /**
     * clean the ad if you no need this one.
     *
     * @param posId Ad position ID
     */
    public void releaseAd(String posId) {
        // ConcurrentHashMap throws NullPointerException for a null key, so a null id returns here.
        if (posId == null) {
            return;
        }
        // The loader is released before removal so its adapter and listener stop forwarding
        // events.
        if (loaders != null && loaders.get(posId) != null) {
            loaders.get(posId).release();
            loaders.remove(posId);
        }
        if (listeners != null) {
            listeners.remove(posId);
        }
    }

    /**
     * return a singleton instance
     */
    public static FullScreenVideoManager getInstance() {
        // The holder class is initialised on the first call, so the instance is created once and
        // lazily by class loading.
        return InstanceHolder.INSTANCE;
    }


    private static void notifyFailure(final OnAuFullScreenVideoAdListener videoAdLoadParams, final String errorMessage) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                videoAdLoadParams.onVideoAdFailed(errorMessage);
            }
        });
    }

    private static class InstanceHolder {
        private static final FullScreenVideoManager INSTANCE = new FullScreenVideoManager();
    }
}
