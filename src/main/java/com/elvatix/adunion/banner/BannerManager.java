/*
 * Public entry point for banners keyed by position id. loadBanner stores the listener and, once
 * the SDK context and the position metadata exist, creates at most one BannerLoader per id.
 * showBanner later looks up that listener and loader and starts the load against the given
 * activity. The order matters: showBanner does nothing for an id that loadBanner has not created a
 * loader for. destroyBanner releases the loader and forgets both map entries for the id.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;

import com.elvatix.adunion.strategy.AdManager;
import com.elvatix.adunion.core.AdSdk;
import com.elvatix.adunion.core.config.AdPositionRepository;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Banner负责人
 * 1. 加载Banner
 */
public class BannerManager extends AdManager {

    public static final String TAG = "";
    /**
     * 支持多个Position Banner同时加载
     */
    private Map<String, BannerLoader> loaders = new ConcurrentHashMap<>();
    /**
     * 每个PosId对应的listener，用于Banner未加载好时返回错误信息使用
     */
    private Map<String, OnAuBannerAdListener> listeners = new HashMap<>();

    private BannerManager() {
    }

    /**
     * Returns the one shared instance; the holder class delays creating it until the first call,
     * and class initialisation runs that creation once.
     */
    public static BannerManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final BannerManager instance = new BannerManager();
    }

    /////////////////////////PUBLIC//////////////////////////////

    public void loadBanner(final String positionId, final OnAuBannerAdListener listener) {
        // Stored before the checks so that showBanner can still report errors to this listener; a
        // second call with the same id replaces the earlier listener.
        listeners.put(positionId, listener);
        if (AdSdk.getContext() == null) {
            notifyFailed(listener, "Mob4399 SDK need initialization first");
            return;
        }

        AdPositionMeta adPositionMeta = AdPositionRepository.getAdPositionMeta("1", positionId);
        LogUtils.debug(TAG, "positionId = " + positionId + ", adPositionMeta = " + adPositionMeta);
        if (adPositionMeta == null) {
            notifyFailed(listener, "Can not load ad,please check the posId is correct");
            return;
        }

        BannerLoader target = loaders.get(positionId);
        // An existing loader is kept as it is, so repeated calls neither restart nor replace a
        // running chain.
        if (target == null) {
            target = new BannerLoader(adPositionMeta);
            loaders.put(positionId, target);
        }
    }

    public void showBanner(final Activity activity, final String positionId) {
        // Null when loadBanner was never called for this id, in which case the failures below are
        // dropped.
        OnAuBannerAdListener listener = listeners.get(positionId);
        if (AdSdk.getContext() == null) {
            if (listener != null) {
                // Unlike notifyFailed, these errors are delivered directly on the calling thread.
                listener.onBannerFailed("Mob4399 SDK need initialization first");
            }
            return;
        }

        AdPositionMeta adPositionMeta = AdPositionRepository.getAdPositionMeta("1", positionId);
        if (adPositionMeta == null) {
            if (listener != null) {
                listener.onBannerFailed("Can not load ad,please check the posId is correct");
            }
            return;
        }

        BannerLoader target = loaders.get(positionId);
        // Without a loader from loadBanner, the call returns quietly.
        if (target != null) {
            target.load(activity, listener);
        }
    }

    /**
     * 回收固定PositionId的Banner Loader
     */
    public void destroyBanner(final String positionId) {
        if (positionId == null) {
            return;
        }

        if (loaders != null) {
            // release destroys the loader's current platform before the entry is removed.
            if (loaders.containsKey(positionId)) {
                loaders.get(positionId).release();
                loaders.remove(positionId);
            }
        }

        if (listeners != null && listeners.containsKey(positionId)) {
            listeners.remove(positionId);
        }
    }

    //////////////////////////////Inner method///////////////////////////

    private static void notifyFailed(final OnAuBannerAdListener listener, final String message) {
        // Failure is delivered through ThreadUtils.runOnMainThread rather than on the calling
        // thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onBannerFailed(message);
            }
        });
    }

}
