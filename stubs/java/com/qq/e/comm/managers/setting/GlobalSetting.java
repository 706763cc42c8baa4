package com.qq.e.comm.managers.setting;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): global settings; keeps them in AdStubs.SETTINGS.
 */
public class GlobalSetting {

    /**
     * Only recorded in AdStubs.SETTINGS here. The real SDK uses it to switch personalized ads.
     */
    public static void setPersonalizedState(int state) {
        AdStubs.SETTINGS.put("gdt.personalizedState", state);
    }
}
