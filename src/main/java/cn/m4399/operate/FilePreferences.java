/*
 * Declares a key-value store backed by a file and shaped like SharedPreferences. Reads take a
 * default value, changes are staged on an Editor whose setters chain and end in commit, and a
 * listener is told which key changed.
 */
package cn.m4399.operate;

import java.util.Map;

/**
 * Preferences kept in a file, read and edited like {@link android.content.SharedPreferences}.
 * {@link XmlPrefs#getPreferences(String, int)} opens them.
 */
public interface FilePreferences {
    Map<String, ?> getAll();

    String getString(String key, String defValue);

    long getLong(String key, long defValue);

    Editor edit();

    /**
     * @return whether the backing file exists
     */
    boolean isValid();

    interface Editor {
        Editor putString(String key, String value);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putFloat(String key, float value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        Editor clear();

        boolean commit();
    }

    interface ChangeListener {
        void onChanged(FilePreferences prefs, String key);
    }
}
