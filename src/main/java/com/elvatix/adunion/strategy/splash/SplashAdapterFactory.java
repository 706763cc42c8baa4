/*
 * Turns a position's platform name into a splash adapter by looking up an adapter class name and
 * passing it, with the position's union key, to the inherited instantiate. One shared instance is
 * built lazily through the holder class. Any exception during creation is logged and swallowed, so
 * callers get null; SplashLoader treats that null as a platform to skip.
 */
package com.elvatix.adunion.strategy.splash;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.strategy.AdFactory;
import com.elvatix.adunion.strategy.splash.api.SplashAdapter;
import com.elvatix.adunion.strategy.splash.impl.MintegralSplashAdapter;
import com.elvatix.adunion.strategy.splash.impl.QqSplashAdapter;
import com.elvatix.adunion.strategy.splash.impl.TouTiaoSplashAdapter;
import com.elvatix.library.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class SplashAdapterFactory extends AdFactory<SplashAdapter> {
    private static final String TAG = "";
    /**
     * Only three platform names are registered. Any other platformName gives instantiate a null
     * class name.
     */
    private static Map<String, String> platformAdapterNames = new HashMap<>();

    static {
        platformAdapterNames.put("1", QqSplashAdapter.class.getName());
        platformAdapterNames.put("5", TouTiaoSplashAdapter.class.getName());
        platformAdapterNames.put("3", MintegralSplashAdapter.class.getName());
    }

    private SplashAdapterFactory() {

    }

    public static SplashAdapterFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns null when instantiate throws, so every caller must check the result before calling
     * show.
     */
    public SplashAdapter createAdapter(AdPosition adPosition) {
        SplashAdapter splashAdapter = null;
        try {
            String adapterClassName = platformAdapterNames.get(adPosition.platformName);
            splashAdapter = instantiate(adPosition.getUnionKey(), adapterClassName, SplashAdapter.class);
            LogUtils.debug(TAG, "splash ad instantiate success");
        } catch (Exception e) {
            LogUtils.error(TAG, "splash ad instantiate failed," + e.getMessage());
        }
        return splashAdapter;
    }

    private static class SingletonHolder {
        public static final SplashAdapterFactory INSTANCE = new SplashAdapterFactory();
    }
}
