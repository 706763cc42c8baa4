/*
 * Keeps the parsed ad position config in a static map keyed by "adType/positionId". load parses
 * the whole JSON into a new map before touching the stored one, so a malformed config throws and
 * leaves the old entries in place. getAdPositionMeta looks entries up with the same key.
 */
package com.elvatix.adunion.core.config;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告位配置: 按广告类型和广告位id查找该广告位的平台列表
 */
public class AdPositionRepository {
    /**
     * A ConcurrentHashMap, so lookups on other threads can run while load replaces the contents.
     */
    private static final Map<String, AdPositionMeta> positionMetas = new ConcurrentHashMap<>();

    /**
     * 读入广告位配置, 替换之前的配置. 格式:
     * <pre>
     * {"广告类型": {"广告位id": [{"platformName": "1", "positionId": "平台广告位id",
     *                            "placementId": "", "coolingTime": 0}, ...]}}
     * </pre>
     * 广告类型: "1" banner, "2" 开屏, "3" 插屏, "4" 原生, "5" 激励视频, "6" 全屏视频;
     * platformName: "1" 广点通, "3" Mintegral, "5" 穿山甲; 列表顺序即加载顺序; coolingTime 单位秒
     */
    public static void load(JSONObject config) throws JSONException {
        Map<String, AdPositionMeta> loaded = new ConcurrentHashMap<>();
        for (Iterator<String> types = config.keys(); types.hasNext(); ) {
            String adType = types.next();
            // Each ad type's value must be an object and each position's value an array of
            // objects. Anything else throws JSONException and aborts the whole load.
            JSONObject positions = config.getJSONObject(adType);
            for (Iterator<String> ids = positions.keys(); ids.hasNext(); ) {
                String positionId = ids.next();
                JSONArray platforms = positions.getJSONArray(positionId);
                List<AdPosition> adPositionList = new ArrayList<>();
                for (int i = 0; i < platforms.length(); i++) {
                    JSONObject platform = platforms.getJSONObject(i);
                    // platformName and positionId are required, since getString throws when they
                    // are missing. placementId defaults to "" and coolingTime to 0 through the opt
                    // getters.
                    adPositionList.add(new AdPosition(platform.getString("platformName"),
                            platform.getString("positionId"), platform.optString("placementId"),
                            platform.optLong("coolingTime")));
                }
                // Example: type "1" with position "home" is stored under "1/home", and its list
                // keeps the array order.
                loaded.put(key(adType, positionId), new AdPositionMeta(adPositionList));
            }
        }
        positionMetas.clear();
        positionMetas.putAll(loaded);
    }

    /**
     * @return 未配置时为null
     */
    public static AdPositionMeta getAdPositionMeta(String adType, String positionId) {
        // Returns null for an unknown pair. Both strings must match the config keys exactly.
        return positionMetas.get(key(adType, positionId));
    }

    private static String key(String adType, String positionId) {
        return adType + "/" + positionId;
    }
}
