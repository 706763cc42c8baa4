package com.bytedance.sdk.openadsdk;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Pangle (ByteDance) ad SDK (an ad service, not rebuilt here): the SDK's entry; keeps the config data it is given in AdStubs.SETTINGS.
 */
public class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    public static void updateAdConfig(TTAdConfig config) {
        AdStubs.SETTINGS.put("pangle.data", config.data);
    }
}
