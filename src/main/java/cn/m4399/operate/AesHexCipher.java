/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and carries the ciphertext as uppercase
 * hex; decrypt reverses that path. encrypt turns the text into bytes, encryptAes ciphers them with
 * the key from loadKey, and toHex writes each byte as two characters. decrypt runs hexToBytes,
 * then decryptAes, then builds a String. Both public methods swallow every failure and return null
 * instead of throwing.
 */
package cn.m4399.operate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES, hex string.
 */
public class AesHexCipher {

    /**
     * The bytes use the platform default charset, so decrypt must run under the same charset to
     * get the text back; a null s throws inside the try and also yields null.
     */
    public static String encrypt(String s) {
        String result = null;
        byte[] encrypt = null;
        try {
            encrypt = encryptAes(loadKey(), s.getBytes());
        } catch (Exception ignored) {
        }
        if (encrypt != null) {
            result = toHex(encrypt);
        }

        return result;
    }

    /**
     * Decrypt data with AES.
     */
    private static byte[] decryptAes(byte[] key, byte[] src) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is built exactly as in encryptAes, which is what lets decrypt undo encrypt;
        // changing one side alone breaks the round trip.
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        return cipher.doFinal(src);
    }

    /**
     * Decrypt hex string by AES.
     *
     * @param hex The hex string.
     * @return The source string.
     */
    public static String decrypt(String hex) {
        try {
            // Odd-length hex loses its last character in hexToBytes, and a non-hex pair throws
            // NumberFormatException; that, or a padding failure from wrong data, comes back here
            // as null.
            return new String(decryptAes(loadKey(), hexToBytes(hex)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both directions take their key from here, so changing it makes anything encrypted earlier
     * undecryptable.
     */
    private static byte[] loadKey() throws Exception {
        // KEY_PLACEHOLDER
        return Rc4Util.decrypt(new byte[]{
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        });
    }

    /**
     * Convert hex string to byte[].
     *
     * @param strHex Hex string.
     * @return The byte array.
     */
    private static byte[] hexToBytes(String strHex) {
        int len = strHex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each pair parses as an int from 0 to 255 and byteValue wraps it, so "FF" gives 255
            // and then byte -1.
            result[i] = Integer.valueOf(strHex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return result;
    }

    /**
     * Encrypt data with AES.
     */
    private static byte[] encryptAes(byte[] key, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        return cipher.doFinal(clear);
    }

    /**
     * Convert byte[] to hex string.
     *
     * @param bytes The source.
     * @return Hex string, characters are all in uppercase.
     */
    private static String toHex(byte[] bytes) {
        String hex = "";

        if (bytes == null) return hex;

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }

        return sb.toString();
    }

    /**
     * Util method to append the passed byte as an two letter hex value to the passed StringBuffer.
     */
    private static void appendHexByte(StringBuffer sb, byte b) {
        String digital = "0123456789ABCDEF";
        // The & 0x0f strips sign extension: for byte -1, b >> 4 is -1, and masking gives 15, so
        // the output is "FF".
        sb.append(digital.charAt((b >> 4) & 0x0f));
        sb.append(digital.charAt(b & 0x0f));
    }
}
