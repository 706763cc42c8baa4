/*
 * Static helpers that accept null input.
 */
package cn.m4399.operate;

import java.util.Map;

/**
 * String, map and error helpers shared by the storage and report classes.
 */
public final class CommonUtils {

    public static boolean isEmpty(String s) {
        // Only null and "" are empty; " " is not.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * @return the value under key, or def when the map is null or holds no value for key
     */
    public static String getString(Map<String, String> map, String key, String def) {
        // A key mapped to null counts as absent, so def comes back.
        String v = map == null ? null : map.get(key);
        return v == null ? def : v;
    }

    /**
     * @return the error's class and message, "" for null
     */
    public static String describeError(Throwable e) {
        return e == null ? "" : e.toString();
    }
}
