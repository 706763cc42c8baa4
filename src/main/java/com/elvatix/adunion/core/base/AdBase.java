/*
 * Rate-limits requests per object. isCoolingDown both tests the interval and, when it allows a
 * request, records its time.
 */
package com.elvatix.adunion.core.base;

/**
 * 平台广告基类: 控制请求频率
 */
public abstract class AdBase {
    private long lastRequestTime = 0;

    /**
     * @param coolingTime 两次请求的最短间隔, 单位秒
     * @return 距上次请求不足coolingTime秒时为true; 否则记下本次请求时间并返回false
     */
    protected boolean isCoolingDown(long coolingTime) {
        long now = System.currentTimeMillis();
        // Example: coolingTime 30 with the last allowed request 10 s ago gives 10000 < 30000, so
        // true, and the time is not moved. coolingTime 0 never blocks.
        if (lastRequestTime != 0 && now - lastRequestTime < coolingTime * 1000) {
            return true;
        }
        lastRequestTime = now;
        return false;
    }
}
