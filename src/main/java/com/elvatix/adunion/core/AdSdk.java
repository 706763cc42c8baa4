/*
 * Holds process-wide ad SDK state. init loads the position config into AdPositionRepository, then
 * publishes an instance holding the application context, which get and getContext read.
 */
package com.elvatix.adunion.core;

import android.content.Context;

import com.elvatix.adunion.core.config.AdPositionRepository;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告联盟入口: 游戏先调用 init, 之后各广告Manager才能加载广告
 */
public class AdSdk {
    /**
     * volatile, so an instance published by init on one thread is seen whole by other threads.
     */
    private static volatile AdSdk instance;

    private final Context context;

    private AdSdk(Context context) {
        this.context = context;
    }

    /**
     * 保存应用Context并读入游戏的广告位配置
     *
     * @param context        Context
     * @param positionConfig 广告位配置(JSON), 格式见 {@link AdPositionRepository#load(JSONObject)}
     */
    public static void init(Context context, String positionConfig) throws JSONException {
        // The config is parsed first, so a JSON error throws before instance is assigned and
        // leaves the earlier state as it was.
        AdPositionRepository.load(new JSONObject(positionConfig));
        // The application context is kept instead of the argument, so an Activity passed in is not
        // held after it ends.
        instance = new AdSdk(context.getApplicationContext());
    }

    /**
     * @return 未初始化时为null
     */
    public static AdSdk get() {
        return instance;
    }

    /**
     * @return 应用Context, 未初始化时为null
     */
    public static Context getContext() {
        AdSdk sdk = instance;
        return sdk == null ? null : sdk.context;
    }
}
