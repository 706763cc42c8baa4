/*
 * Seals text with AES-GCM and opens it again. encrypt draws a fresh random 12-byte IV, puts it in
 * front of the ciphertext and tag, and Base64-encodes the whole; decrypt splits that same layout
 * apart. Both derive the AES key in cipher from the key text, so only the same key text opens a
 * value.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored values with AES-GCM under a key text; the result is Base64 of the IV and the
 * sealed data, so a changed value fails to decrypt.
 */
public final class CryptoUtils {
    // KEY_PLACEHOLDER: the stores' keys are not part of this tree.
    private static final String KEY_PLACEHOLDER = "";
    private static final int IV_SIZE = 12;

    public static String getKey() {
        return KEY_PLACEHOLDER;
    }

    public static String secretKey() {
        return KEY_PLACEHOLDER;
    }

    /**
     * @return the encrypted text, or null when encryption fails
     */
    public static String encrypt(String key, String text) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            // GCM output is the ciphertext followed by its 128-bit tag, so sealed is 16 bytes
            // longer than the UTF-8 text; for a 5-byte text, out holds 12 + 21 = 33 bytes.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[IV_SIZE + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_SIZE);
            System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the plain text, or null when the text is not one that encrypt made with this key
     */
    public static String decrypt(String key, String text) {
        try {
            // Any failure here ends in the catch and gives null: bad Base64, a wrong key, or a
            // changed byte that fails the tag check.
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(in, IV_SIZE));
            return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // The AES key is the first 16 bytes of the SHA-256 digest of the key text, so this is
        // AES-128 whatever the key text's length.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
