/*
 * Stores string values, encrypted with CryptoUtils, under keys prefixed with openApi in the
 * private SharedPreferences file openapi_file_pri, and reads them back decrypted. Every method is
 * synchronized on the class, so reads, writes and clears don't interleave.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

public final class OpenApiStorage {

    public synchronized static void reset() {
    }

    public synchronized static String getOpenApiValue(Context context, String key) {
        String value = PrefsStore.getString(context, "openapi_file_pri",
                "openApi" + key, "");

        // A missing or empty stored value returns "" without trying to decrypt.
        if (CommonUtils.isEmpty(value)) {
            return "";
        }

        value = CryptoUtils.decrypt(CryptoUtils.getKey(), value);
        // A decryption that yields an empty value also gives "", so callers get "" instead of an
        // empty or failed result.
        if (!CommonUtils.isEmpty(value)) {
            return value;
        }
        return "";
    }

    public synchronized static void clearAll(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "openapi_file_pri", 0).edit();
        if (editor != null) {
            editor.clear();
            // commit writes to disk synchronously before returning.
            editor.commit();
        }
    }


    public synchronized static void putOpenApiValue(Context context, String key, String value) {
        // Any failure, encryption included, is swallowed and the value is not stored.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "openapi_file_pri", 0).edit();
            if (editor != null) {
                value = CryptoUtils.encrypt(CryptoUtils.getKey(), value);
                // Uses the same "openApi" + key form that getOpenApiValue reads, so both sides
                // must pass the same key.
                editor.putString("openApi" + key, value);
                editor.commit();
            }
        } catch (Throwable e) {
        }
    }

}
