/*
 * Supplies helpers for server requests: the host package name, an MD5 signature over joined
 * parameters, and the API host. resolveApiHost reads the host app's BuildConfig.FLAVOR by
 * reflection. For a matching flavor or one of two listed host packages it returns the address
 * stored in default shared preferences under demo_key_server_env. In every other case, and when
 * that address is empty, it returns the fixed default.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.FileMd5;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;

import java.lang.reflect.Field;

public class ServerEnv {
    public static final int CODE_SUCCESS = 100;

    private static final String defaultFlavor = "";
    private static final String localFlavor = "";

    public static String currentPackage() {
        return Sdk.getAppContext().getPackageName();
    }

    /**
     * Inputs are joined with no separator, so K and P are hashed as KP followed by the suffix; a
     * null input is appended as the text null.
     */
    public static String encodeParams(String... inputs) {
        // concat all params
        StringBuilder builder = new StringBuilder();
        for (String input : inputs) {
            builder.append(input);
        }

        // append the signing suffix and hash the result
        return FileMd5.md5(builder.append("").toString());
    }

    /**
     * Resolves the api host: for matching build flavors or host apps the demo server setting is used.
     */
    static String resolveApiHost() {
        String pkg = currentPackage();
        try {
            // Class.forName throws when the package has no BuildConfig class, for example when the
            // application id differs from the code package; the exception is logged and the
            // package check below still runs.
            Class buildCnfClz = Class.forName(pkg + ".BuildConfig");
            for (Field field : buildCnfClz.getFields()) {
                String name = field.getName();
                if ("FLAVOR".equals(name)) {
                    // The argument of field.get is ignored for a static field.
                    String flavor = (String) field.get(buildCnfClz);
                    if (defaultFlavor.equals(flavor) || "LocalTest".equals(flavor)) {
                        String remote = getDemoServer();
                        if (!TextUtils.isEmpty(remote)) {
                            return remote;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            Logger.logDebugValue("No BuildConfig or BuildConfig.FLAVOR");
        }

        // known host apps may also use the demo server setting
        Logger.logErrorAlways("Try get api: %s", pkg);
        if ("com.example.hub".equals(pkg) || "com.example.clips".equals(pkg)) {
            String remote = getDemoServer();
            if (!TextUtils.isEmpty(remote)) {
                return remote;
            }
        }
        return "";
    }

    private static String getDemoServer() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Sdk.getAppContext());
        // Falls back to defaultFlavor when the preference is unset; an empty result makes both
        // callers fall through.
        String remote = sp.getString("demo_key_server_env", defaultFlavor);
        return remote;
    }
}
