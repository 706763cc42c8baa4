/*
 * Formats debug log lines for ad load outcomes. The position is printed through its toString, and
 * attempt and index are written as given.
 */
package com.elvatix.library.util;

import com.elvatix.adunion.core.model.AdPosition;

/**
 * 记录轮询加载的结果
 */
public class AdLoadLogger {

    public static void logSuccess(String tag, AdPosition position) {
        LogUtils.debug(tag, "ad loaded, position = " + position);
    }

    public static void logFailure(String tag, int attempt, int index, AdPosition position, String message) {
        LogUtils.debug(tag, "ad load failed, attempt = " + attempt + ", index = " + index
                + ", position = " + position + ", message = " + message);
    }
}
