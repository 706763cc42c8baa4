/*
 * Stores and reads single string values in preferences, encrypting each value through CryptoUtils
 * with the key from CryptoUtils.getKey. Both methods lock the class object, so reads and writes
 * never interleave. Null context, empty keys, a missing entry and any Throwable all end in null
 * for reads and in a silent no-op for writes.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SecureStorage {
    public static String getSecureValue(Context ctx, String sharedPrefKey, String valueKey) {
        synchronized (SecureStorage.class) {
            if (ctx == null || CommonUtils.isEmpty(sharedPrefKey) || CommonUtils.isEmpty(valueKey)) {
                return null;
            }

            try {
                String ret = PrefsStore.getString(ctx, sharedPrefKey, valueKey, "");

                // A missing entry comes back as "" from the default, and it is returned as null
                // without trying to decrypt it.
                if (CommonUtils.isEmpty(ret)) {
                    return null;
                }

                String key = CryptoUtils.getKey();
                String text = CryptoUtils.decrypt(key, ret);
                return text;
            } catch (Throwable e) {
            }

            return null;
        }
    }

    public static void putSecureValue(Context ctx, String sharedPrefKey, String valueKey,
                                      String value) {
        synchronized (SecureStorage.class) {
            if (CommonUtils.isEmpty(sharedPrefKey) || CommonUtils.isEmpty(valueKey) || ctx == null) {
                return;
            }

            try {
                String key = CryptoUtils.getKey();
                String valueEncoded = CryptoUtils.encrypt(key, value);
                Map<String, String> values = new HashMap<String, String>();
                values.put(valueKey, valueEncoded);
                // Only the one valueKey is written through a single-entry map; other keys under
                // sharedPrefKey are left to PrefsStore.
                PrefsStore.putStrings(ctx, sharedPrefKey, values);

            } catch (Throwable e) {
            }
        }
    }
}
