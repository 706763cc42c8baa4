/*
 * Turns a configured banner position into its platform object. The position's platform id picks a
 * class name from a fixed table, and AdFactory.instantiate builds that class by reflection or
 * returns the instance cached for the same union key. One shared factory is created lazily through
 * the holder class.
 */
package com.elvatix.adunion.banner;

import com.elvatix.adunion.ads.banner.api.BannerPlatform;
import com.elvatix.adunion.banner.platform.GdtBanner;
import com.elvatix.adunion.banner.platform.MbBanner;
import com.elvatix.adunion.banner.platform.TouTiaoBanner;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.strategy.AdFactory;
import com.elvatix.library.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

class BannerPlatformFactory extends AdFactory<BannerPlatform> {
    private static final String TAG = "au4399-banner";
    /**
     * Only platform ids "1", "3" and "5" have a class; any other id gives a null class name.
     */
    private static Map<String, String> platformClassNames = new HashMap<>();

    // keyed by ad platform id
    static {
        platformClassNames.put("1", GdtBanner.class.getName());
        platformClassNames.put("3", MbBanner.class.getName());
        platformClassNames.put("5", TouTiaoBanner.class.getName());
    }

    private BannerPlatformFactory() {
    }

    public static BannerPlatformFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns null instead of throwing. An unknown id (Class.forName gets null), a missing class
     * or a failing constructor is only logged. An instance cached for the union key is returned
     * without checking the class name.
     */
    public BannerPlatform create(AdPosition position) {
        BannerPlatform platform = null;
        try {
            String className = platformClassNames.get(position.platformName);
            platform = instantiate(position.getUnionKey(), className, BannerPlatform.class);
        } catch (Exception e) {
            LogUtils.error(TAG, "banner instantiate failed," + e.getMessage());
        }
        return platform;
    }

    private static class SingletonHolder {
        private static final BannerPlatformFactory INSTANCE = new BannerPlatformFactory();
    }
}
