/*
 * Static shortcuts over PrefsFile for the default file, plus two helpers that take a context.
 * Every static call opens a fresh PrefsFile, so each put is applied on its own right away rather
 * than batched with others.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SDK's default preferences, as static calls; of(name) opens another file.
 */
public class PrefsStore {
    private static final String DEFAULT_NAME = "m4399_operate_prefs";

    public static PrefsFile of(String name) {
        return PrefsFile.open(name);
    }

    public static String get(String key, String defValue) {
        return of(DEFAULT_NAME).getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return of(DEFAULT_NAME).getBoolean(key, defValue);
    }

    public static void put(String key, String value) {
        // apply writes asynchronously, yet a read right after still sees the new value through the
        // shared in-memory preferences.
        of(DEFAULT_NAME).put(key, value).apply();
    }

    public static void put(String key, boolean value) {
        of(DEFAULT_NAME).put(key, value).apply();
    }

    /**
     * Reads a string from the private shared preferences named pref.
     */
    static String getString(Context context, String pref, String key, String def) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getString(key, def);
    }

    /**
     * All values go into one editor and are committed synchronously together. An empty map still
     * commits, but changes nothing.
     */
    static void putStrings(Context context, String pref, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
    }
}
