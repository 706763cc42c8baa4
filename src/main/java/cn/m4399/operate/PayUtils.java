/*
 * Static helpers that URL-encode text as UTF-8 and produce URL-safe base64 without line breaks,
 * including a variant that joins arguments before encoding.
 */
package cn.m4399.operate;

import android.util.Base64;

import cn.m4399.operate.support.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PayUtils {

    /** Encode the given string using "UTF-8" encoding */
    public static String urlEncode(String source) {
        try {
            // UTF-8 is a charset every Java platform must support; if encoding still fails, the
            // input is returned unchanged.
            return URLEncoder.encode(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logWtf(e.getMessage());
        }
        return source;
    }

    /**
     * Returns URL-safe base64 encoded string without line wraps.
     */
    public static String base64Encode(CharSequence content) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(content.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String base64EncodeJoined(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            // Nulls become empty and no separator is added, so {"a", null, 3} encodes "a3".
            sb.append((null == arg) ? "" : String.valueOf(arg));
        }
        return base64Encode(sb.toString());
    }
}
