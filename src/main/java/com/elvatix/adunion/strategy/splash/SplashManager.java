/*
 * Entry point for splash loads by positionId. It checks that AdSdk has a context and looks up the
 * position's metadata in AdPositionRepository under type "2". It then reuses or creates one
 * SplashLoader per positionId and starts it with the listener just stored for that id. Early
 * failures are posted to the main thread through notifyLoadFailed. removeAd drops both the cached
 * loader and the listener for an id.
 */
package com.elvatix.adunion.strategy.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.AdSdk;
import com.elvatix.adunion.core.config.AdPositionRepository;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.strategy.AdManager;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SplashManager extends AdManager {
    private static final String TAG = "";
    /**
     * One loader per positionId, created on first load and reused afterwards, so its inherited
     * index and attempt state carry over between loads.
     */
    private Map<String, SplashLoader> loaders = new ConcurrentHashMap<>();
    private Map<String, OnAuSplashAdListener> listeners = new HashMap<>();

    private SplashManager() {
    }

    public void loadSplashAd(Activity activity,
                             ViewGroup container,
                             String positionId,
                             OnAuSplashAdListener listener) {
        // The listener is stored before any check, so an id that fails early still keeps an entry
        // until removeAd.
        listeners.put(positionId, listener);
        SplashLoader splashLoader = null;
        //AdSdk 是否校验通过
        if (AdSdk.getContext() == null) {
            // Failures here are posted through notifyLoadFailed, which calls the listener
            // directly, so listener must be non-null.
            notifyLoadFailed(listener, "Mob4399 SDK need initialization first");
            return;
        }

        // 1.从AdPositionRepository中获取AdPositionMeta对象
        AdPositionMeta adPositionMeta = AdPositionRepository.getAdPositionMeta("2", positionId);
        LogUtils.debug(new String[]{TAG, "positionId = " + positionId + ", adPositionMeta = " + adPositionMeta});
        if (adPositionMeta == null) {
            notifyLoadFailed(listener, "Can not load ad,please check the posId is correct");
            return;
        }
        //2.拿到缓存的loader, 如果没有,就创建一个然后put2缓存中(之后的加载都使用同一个loader)
        splashLoader = loaders.get(positionId);
        if (splashLoader == null) {
            splashLoader = new SplashLoader(adPositionMeta);
            loaders.put(positionId, splashLoader);
        }
        if (splashLoader != null) {
            splashLoader.load(activity, container, listeners.get(positionId));
        }
    }

    /**
     * A null id is ignored. After removal, the next loadSplashAd builds a new loader from current
     * metadata.
     */
    public void removeAd(String positionId) {
        if (positionId == null) {
            return;
        }
        if (loaders != null) {
            loaders.remove(positionId);
        }
        if (listeners != null) {
            listeners.remove(positionId);
        }
    }

    public static SplashManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final SplashManager INSTANCE = new SplashManager();
    }

    /**
     * Posts the failure to the main thread. A null listener would throw a NullPointerException
     * inside the posted Runnable.
     */
    private static void notifyLoadFailed(final OnAuSplashAdListener listener, final String message) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onSplashLoadFailed(message);
            }
        });
    }


}
