/*
 * Singleton entry point keyed by position id. load records the caller's listener, checks that the
 * SDK is initialized and that the id resolves to metadata, then reuses or creates a
 * RewardVideoLoader for that id and starts it. show, isReady and release look up the same loaders
 * map. release drops both the loader and the listener, so the next load for that id builds a new
 * loader.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import com.elvatix.adunion.strategy.AdManager;
import com.elvatix.adunion.core.AdSdk;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.config.AdPositionRepository;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p> 激励视频广告管理类.
 *
 */
public class RewardVideoManager extends AdManager {
    private static final String logTag = "";

    /**
     * One loader per position id, kept across load calls until release removes it.
     */
    private Map<String, RewardVideoLoader> loaders = new ConcurrentHashMap<>();
    /**
     * Latest listener given for each position id; show uses it to report a missing loader.
     */
    private Map<String, OnAuRewardVideoAdListener> listeners = new HashMap<>();

    private RewardVideoManager() {
    }

    public void load(final Activity activity, String positionId, final OnAuRewardVideoAdListener listener) {
        // Stored before the checks, so even a failed load leaves the listener in place for later
        // show calls.
        listeners.put(positionId, listener);

        if (AdSdk.get() == null) {
            notifyFailed(listener, "Mob4399 SDK need initialization first");
            return;
        }

        // Resolves the id with a constant first argument; null means the id is unknown.
        final AdPositionMeta adPositionMeta = AdPositionRepository.getAdPositionMeta("5", positionId);
        LogUtils.debug(logTag, "positionId = " + positionId + ", adPositionMeta = " + adPositionMeta);

        if (adPositionMeta == null) {
            notifyFailed(listener, "Can not load ad,please check the posId is correct");
            return;
        }

        // An existing loader keeps the metadata it was built with, even if the repository now
        // returns different metadata.
        RewardVideoLoader loader = loaders.get(positionId);

        if (loader == null) {
            loader = new RewardVideoLoader(adPositionMeta);
            loaders.put(positionId, loader);
        }

        if (loader != null) {
            loader.load(activity, listeners.get(positionId));
        }
    }

    public void show(Activity activity, String positionId) {
        RewardVideoLoader loader = loaders.get(positionId);

        if (loader != null) {
            loader.show(activity);
        } else {
            OnAuRewardVideoAdListener listener = listeners.get(positionId);
            if (listener != null) {
                listener.onVideoAdFailed("AD not ready now!");
            }
        }

    }

    /**
     * Returns the loader's isLoading state, or false when no loader exists for the id.
     */
    public boolean isReady(String positionId) {
        RewardVideoLoader loader = loaders.get(positionId);

        if (loader != null) {
            return loader.isLoading();
        }

        return false;
    }

    public void release(String positionId) {
        if (positionId == null) {
            return;
        }

        // Releasing detaches the loader's listener and its ad before the entry is removed from the
        // map.
        if (loaders != null && loaders.get(positionId) != null) {
            loaders.get(positionId).release();
            loaders.remove(positionId);
        }

        if (listeners != null) {
            listeners.remove(positionId);
        }
    }

    private static class InstanceHolder {
        private final static RewardVideoManager INSTANCE = new RewardVideoManager();
    }

    public static RewardVideoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Goes through the same ThreadUtils.runOnMainThread route as RewardVideoCallbackDispatcher, so
     * these early failures are delivered the same way as later events.
     */
    private static void notifyFailed(final OnAuRewardVideoAdListener listener, final String message) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdFailed(message);
            }
        });
    }
}
