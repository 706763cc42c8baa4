/*
 * Computes MD5 digests and returns them as 32 lowercase hex characters through HexUtils.encodeHex.
 * The String overload encodes the text as UTF-8 and delegates to the byte overload, and every
 * failure path returns the empty string instead of throwing.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * 数据摘要的MD5加密
 *
 */
public class Md5Utils {
    /**
     * 计算字符串md5值,使用MD5(utf-8)编码
     *
     * @param string 需要加密的string
     * @return 计算成功md5值, 失败返回空字符串
     */
    public static String md5Hex(String string) {
        String enc = "utf-8";
        // Null and empty text return the same empty string as a failure, so callers cannot tell
        // these cases apart from the result.
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        byte[] dataBytes = null;
        try {
            dataBytes = string.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return md5Hex(dataBytes);
    }


    /**
     * 计算字节数组的md5值
     *
     * @param dataBytes 需要加密的数据
     * @return 计算成功md5值, 失败返回空字符串
     */
    public static String md5Hex(byte[] dataBytes) {
        if (dataBytes == null) {
            return "";
        }

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(dataBytes);
        } catch (Exception e) {
            // should never be thrown
            return "";
        }

        // digest() is only reached after update succeeded, because any exception from getInstance
        // or update returns early.
        byte[] mdbytes = md.digest();

        return new String(HexUtils.encodeHex(mdbytes));
    }
}
