/*
 * Wraps one private-mode SharedPreferences file opened through the SDK app context. Reads go
 * straight to the file. Every put goes to one editor that is created lazily and then kept, so a
 * chain of puts lands together on the next commit or apply.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.Sdk;

/**
 * One named preferences file of the app. Writes are collected until commit() or apply().
 */
public class PrefsFile {
    private final SharedPreferences prefs;
    /**
     * Null until the first write. The editor is reused after commit or apply, so later puts join
     * the same editor.
     */
    private SharedPreferences.Editor editor;

    private PrefsFile(String name) {
        prefs = Sdk.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefsFile open(String name) {
        return new PrefsFile(name);
    }

    /**
     * Reads do not see puts that are still waiting in the editor.
     */
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public PrefsFile put(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    public PrefsFile put(String key, boolean value) {
        editor().putBoolean(key, value);
        return this;
    }

    public PrefsFile putFloat(String key, float value) {
        editor().putFloat(key, value);
        return this;
    }

    /**
     * Writes synchronously and returns whether the write succeeded, while apply returns at once
     * and writes in the background.
     */
    public boolean commit() {
        return editor().commit();
    }

    public void apply() {
        editor().apply();
    }
}
