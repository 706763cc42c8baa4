/*
 * Maps a position's platformName key to an adapter class name and builds a NativeAdController for
 * it through the inherited instantiate call, keyed by the position's union key. One shared
 * instance is reached through getInstance. The key-to-class table is filled once in a static block
 * and read on every createAdapter call.
 */
package com.elvatix.adunion.nativead;

import com.elvatix.adunion.nativead.api.NativeAdController;
import com.elvatix.adunion.nativead.platform.GdtNativeAd;
import com.elvatix.adunion.nativead.platform.MintegralNativeAd;
import com.elvatix.adunion.nativead.platform.PangleNativeAd;
import com.elvatix.adunion.strategy.AdFactory;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.library.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class NativeAdAdapterFactory extends AdFactory<NativeAdController> {
    private static final String TAG = "";
    public static NativeAdAdapterFactory getInstance() {
        return SingletonHolder.instance;
    }

    private NativeAdAdapterFactory() {
    }

    /**
     * Returns null, after logging, when instantiate throws. NativeAdRequest treats null as a
     * platform it cannot use and moves on to another position.
     */
    public NativeAdController createAdapter(AdPosition position) {
        NativeAdController adController = null;
        try {
            String adapterClassName = platformClassNames.get(position.platformName);
            adController = instantiate(position.getUnionKey(), adapterClassName, NativeAdController.class);
            LogUtils.debug(TAG, "native ad instantiate success");
        } catch (Exception e) {
            LogUtils.error(TAG, "native ad instantiate failed," + e.getMessage());
        }
        return adController;
    }

    /**
     * Holder idiom: the instance is built when this nested class is first initialised, which the
     * JVM does once, on the first getInstance call.
     */
    private static class SingletonHolder {
        public static final NativeAdAdapterFactory instance = new NativeAdAdapterFactory();
    }

    private static Map<String, String> platformClassNames = new HashMap<>();

    static {
        platformClassNames.put("3", MintegralNativeAd.class.getName());
        platformClassNames.put("1", GdtNativeAd.class.getName());
        platformClassNames.put("5", PangleNativeAd.class.getName());
    }

}
