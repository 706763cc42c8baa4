/*
 * Each public method names one ad event and passes it to report, which writes a single debug log
 * line under TAG. Nothing is sent or stored. The methods differ only in the event word, so adding
 * an event means one more method passing a new word.
 */
package com.elvatix.adunion.core.report;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.library.util.LogUtils;

/**
 * 广告事件统计; 代码中没有上报地址, 只记日志
 *
 * adType: "1" banner, "2" 开屏, "3" 插屏, "4" 原生, "5" 激励视频, "6" 全屏视频, 请求时为""
 */
public class AdEventReporter {
    private static final String TAG = "au4399-report";

    public static void reportRequest(AdPosition position, String adType) {
        report("request", position, adType);
    }

    public static void reportLoaded(AdPosition position, String adType) {
        report("loaded", position, adType);
    }

    public static void reportShow(AdPosition position, String adType) {
        report("show", position, adType);
    }

    public static void reportExposure(AdPosition position, String adType) {
        report("exposure", position, adType);
    }

    public static void reportClick(AdPosition position, String adType) {
        report("click", position, adType);
    }

    public static void reportFailure(AdPosition position, String adType) {
        report("failure", position, adType);
    }

    public static void reportClose(AdPosition position, String adType) {
        report("close", position, adType);
    }

    public static void reportComplete(AdPosition position, String adType) {
        report("complete", position, adType);
    }

    /**
     * position is printed through AdPosition.toString, so all four of its fields appear. A null
     * position prints as "null", and adType is printed as given, "" included.
     */
    private static void report(String event, AdPosition position, String adType) {
        LogUtils.debug(TAG, event + ", adType = " + adType + ", position = " + position);
    }
}
