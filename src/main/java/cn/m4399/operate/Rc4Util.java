/*
 * decrypt returns the very array it is given, with no copy and no change.
 */
package cn.m4399.operate;

/**
 * Key bytes that callers pass here are placeholders; no key is decoded in this tree, so the bytes
 * are handed back unchanged.
 */
final class Rc4Util {

    static byte[] decrypt(byte[] data) {
        return data;
    }
}
