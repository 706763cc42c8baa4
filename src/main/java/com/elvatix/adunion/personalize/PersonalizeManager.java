/*
 * Pushes one personalized-ads choice to every registered ad platform wrapper. A static table maps
 * platform ids to PersonalizeApi classes. setPersonalizedAds walks that table, creates each
 * wrapper through instantiate on first use, caches it in instances so later calls reuse it, and
 * forwards the flag. Each wrapper checks for itself whether its SDK class is present before
 * calling into it.
 */
package com.elvatix.adunion.personalize;

import com.elvatix.adunion.personalize.api.PersonalizeApi;
import com.elvatix.adunion.personalize.impl.ByteDancePersonalizeApi;
import com.elvatix.adunion.personalize.impl.MBridgePersonalizeApi;
import com.elvatix.adunion.personalize.impl.QqPersonalizeApi;
import com.elvatix.library.util.LogUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PersonalizeManager {
    /**
     * Cache of created wrappers, filled on the first setPersonalizedAds call for each id and
     * reused by every later call.
     */
    private static final Map<String, PersonalizeApi> instances = new HashMap<>();
    private static final Map<String, Class<? extends PersonalizeApi>> apiClasses = new HashMap<>();

    // keyed by ad platform id
    static {
        apiClasses.put("1", QqPersonalizeApi.class);
        apiClasses.put("3", MBridgePersonalizeApi.class);
        apiClasses.put("5", ByteDancePersonalizeApi.class);
    }

    public static void setPersonalizedAds(boolean isPersonalized) {
        try {
            for (String key : apiClasses.keySet()) {
                PersonalizeApi personalizeApi = instances.get(key);
                if (personalizeApi == null) {
                    Class<? extends PersonalizeApi> clazz = apiClasses.get(key);
                    personalizeApi = instantiate(clazz);
                    instances.put(key, personalizeApi);
                }
                // Both new and cached wrappers get the flag, so repeated calls with a changed
                // value reach every platform created so far.
                personalizeApi.setPersonalized(isPersonalized);
            }
        } catch (Exception e) {
            LogUtils.debug("IPersonalizeApi instantiate failed," + e.getMessage());
        }
    }

    /**
     * Uses the declared no-argument constructor and setAccessible, so a non-public constructor
     * still works; reflection errors propagate to the catch in setPersonalizedAds.
     */
    protected static PersonalizeApi instantiate(Class<? extends PersonalizeApi> clazz) throws Exception {
        Constructor<? extends PersonalizeApi> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        PersonalizeApi personalizeApi = constructor.newInstance();
        return personalizeApi;
    }
}
