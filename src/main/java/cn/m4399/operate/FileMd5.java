/*
 * Computes MD5 digests as hex text: strings go through Md5Utils, files are streamed through
 * MessageDigest, and verify compares a file's digest with an expected value.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of strings (as Md5Utils) and of files.
 */
public class FileMd5 {

    public static String md5(String text) {
        return Md5Utils.md5Hex(text);
    }

    /**
     * Lower-case hex MD5 of the file, or null when it cannot be read.
     */
    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at end of file; each block feeds only its n bytes to the
            // digest.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return new String(HexUtils.encodeHex(digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean verify(String path, String md5) {
        String actual = computeMd5(new File(path));
        // An unreadable file gives false; case is ignored, so an upper-case expected hex string
        // also matches.
        return actual != null && actual.equalsIgnoreCase(md5);
    }
}
