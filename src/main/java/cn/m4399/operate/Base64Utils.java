/*
 * Decodes Base64 text to bytes with Android's DEFAULT flags.
 */
package cn.m4399.operate;

import android.util.Base64;

final class Base64Utils {

    static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
