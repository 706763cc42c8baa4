/*
 * Thin wrapper over android.util.Log that uses the default tag when a tag is null or empty.
 */
package com.elvatix.library.util;

import android.util.Log;

/**
 * 调试日志: debug(msg) 或 debug(tag, msg...)
 */
public class LogUtils {
    private static final String DEFAULT_TAG = "au4399";

    public static void debug(String... messages) {
        if (messages == null || messages.length == 0) {
            return;
        }
        // With one argument, it is a message under the default tag. With more, the first is the
        // tag and the rest are joined with no separator: debug("t", "a", "b") logs "ab" under "t".
        if (messages.length == 1) {
            Log.d(DEFAULT_TAG, String.valueOf(messages[0]));
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < messages.length; i++) {
            builder.append(messages[i]);
        }
        Log.d(tagOf(messages[0]), builder.toString());
    }

    public static void error(String tag, String message) {
        Log.e(tagOf(tag), String.valueOf(message));
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? DEFAULT_TAG : tag;
    }
}
