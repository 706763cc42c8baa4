/*
 * Stores named integer counters in the private SharedPreferences file sdk_anti_module, keyed by a
 * day string or by a uid as a string. When no app context is available, every read returns 0 and
 * every write is skipped.
 */
package cn.m4399.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.Sdk;

final class CounterStore {
    static int getCount(String name) {
        SharedPreferences p = getPrefs();
        if (null == p) {
            return 0;
        }

        return p.getInt(name, 0);
    }

    private static SharedPreferences getPrefs() {
        Context context = Sdk.getAppContext();
        if (null == context) {
            return null;
        }

        return context.getSharedPreferences("sdk_anti_module",
                Context.MODE_PRIVATE);
    }

    static void addCount(String name, int count) {
        SharedPreferences p = getPrefs();
        if (null == p) {
            return;
        }

        // Reads, adds and writes back. apply records the new value in memory at once and writes it
        // to disk in the background.
        count = p.getInt(name, 0) + count;
        p.edit().putInt(name, count).apply();
    }

    static void setCount(String name, int count) {
        SharedPreferences p = getPrefs();
        if (null == p) {
            return;
        }

        p.edit().putInt(name, count).apply();
    }

    static void clearAll() {
        SharedPreferences p = getPrefs();
        if (null == p) {
            return;
        }

        p.edit().clear().apply();
    }
}
