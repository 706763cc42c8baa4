package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * String values in private shared preferences, named per call.
 */
final class PrefsStore2 {

    static String getString2(Context context, String pref, String key, String def) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getString(key, def);
    }

    static void putStrings(Context context, String pref, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
    }
}
