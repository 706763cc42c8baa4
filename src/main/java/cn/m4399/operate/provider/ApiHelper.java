/*
 * Holds two request helpers: a reversible byte encoding of private fields, and a choice between a
 * main and a backup URL made by probing the main one.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.nio.charset.StandardCharsets;

/**
 * Request helpers shared by the account and person pages.
 */
public class ApiHelper {

    /**
     * Encodes a private field (phone, name, id card...) for a request: the UTF-8 bytes XORed with
     * the field's key, then Base64.
     */
    public static String encodeBase64Param(String fieldKey, String value) {
        if (value == null) {
            return "";
        }
        // The key bytes repeat over the data. With key "k", the value "ab" gives bytes 0x0A 0x09
        // and then "Cgk=". XORing again with the same key restores the bytes. A non-empty value
        // needs a non-empty key, or i % 0 throws ArithmeticException.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] key = fieldKey.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Hands on the main url when it answers, else the backup url; fails when neither is usable.
     */
    public static void resolveUrl(final Callback<String> callback, final String mainUrl, final String backupUrl) {
        if (TextUtils.isEmpty(mainUrl)) {
            deliver(callback, backupUrl);
            return;
        }
        HttpClient.create().url(mainUrl).request(new Callback<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                // Any failed probe of the main URL falls back to the backup, and deliver then
                // fails with "no usable url" when that backup is empty.
                deliver(callback, result.success() ? mainUrl : backupUrl);
            }
        });
    }

    private static void deliver(Callback<String> callback, String url) {
        if (TextUtils.isEmpty(url)) {
            callback.onResult(new AlResult<String>(AlResult.FAILED, false, "no usable url"));
        } else {
            callback.onResult(new AlResult<>(AlResult.SUCCESS, true, "", url));
        }
    }
}
