/*
 * Builds the full-screen video adapter for a configured position. The platform id picks a class
 * name, and AdFactory.instantiate creates that class by reflection or reuses the one cached for
 * the position's union key. One shared factory comes from the holder class.
 */
package com.elvatix.adunion.fullscreen;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.fullscreen.adapter.FullScreenAdapter;
import com.elvatix.adunion.fullscreen.platform.GdtFullScreenAdapter;
import com.elvatix.adunion.fullscreen.platform.TtFullScreenAdapter;
import com.elvatix.adunion.strategy.AdFactory;
import com.elvatix.library.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

class AdapterFactory extends AdFactory<FullScreenAdapter> {
    private static final String TAG = "au4399-fullscreen-video";
    /**
     * Only platform ids "1" and "5" have a full-screen adapter; "3" and any other id give a null
     * class name.
     */
    private static Map<String, String> adapterClassNames = new HashMap<>();

    // keyed by ad platform id
    static {
        adapterClassNames.put("1", GdtFullScreenAdapter.class.getName());
        adapterClassNames.put("5", TtFullScreenAdapter.class.getName());
    }

    private AdapterFactory() {
    }

    public static AdapterFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Never throws: lookup or construction failures are logged and null is returned, so callers
     * must check for null.
     */
    public FullScreenAdapter createAdapter(AdPosition position) {
        FullScreenAdapter adapter = null;
        try {
            String className = adapterClassNames.get(position.platformName);
            adapter = instantiate(position.getUnionKey(), className, FullScreenAdapter.class);
        } catch (Exception e) {
            LogUtils.error(TAG, "full screen video ad instantiate failed," + e.getMessage());
        }
        return adapter;
    }

    private static class SingletonHolder {
        private static final AdapterFactory INSTANCE = new AdapterFactory();
    }
}
