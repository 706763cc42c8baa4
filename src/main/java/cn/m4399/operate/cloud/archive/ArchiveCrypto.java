/*
 * Holds the hybrid encryption state for one cloud archive session. The constructor parses the PEM
 * RSA public key and generates a random AES key and IV. It wraps both with RSA so they can travel
 * with each request. Afterwards the same key and IV encrypt requests and decrypt replies, and the
 * RSA key verifies reply signatures. Every value is final and set once in the constructor.
 */
package cn.m4399.operate.cloud.archive;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class ArchiveCrypto {
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * All five are fixed at construction. The wrapped strings are computed once and returned as
     * they are for every request.
     */
    private final PublicKey publicKey;
    private final SecretKey aesKey;
    private final IvParameterSpec iv;
    private final String encryptedAesKey;
    private final String encryptedIv;

    /**
     * Constructor, generates AES secret key and IV.
     * Encrypts secret key and IV with the provided RSA public key.
     *
     * @param publicKey input string is a public key of RSA
     * @throws InvalidKeySpecException    key content is unreadable
     * @throws NoSuchAlgorithmException   cannot find related algorithms
     * @throws NoSuchPaddingException     unknow padding error
     * @throws InvalidKeyException        invalid public key
     * @throws BadPaddingException        padding erro
     * @throws IllegalBlockSizeException  data length error
     */
    ArchiveCrypto(@NonNull String publicKey) throws NoSuchAlgorithmException,
            IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchPaddingException, InvalidKeySpecException {
        this.publicKey = parsePublicKey(publicKey);
        this.aesKey = generateAesKey();
        // The IV length follows the key length. A 128-bit key encodes to 16 bytes, so the IV is 16
        // bytes, which is the AES block size that CBC requires.
        this.iv = generateIv(aesKey.getEncoded().length);
        // Both wrappings need the parsed key, so the order matters: the public key is parsed
        // first, then the key and IV are generated, then they are encrypted.
        this.encryptedAesKey = encryptAesKeyWithRsa(this.publicKey, this.aesKey);
        this.encryptedIv = encryptIvWithRsa(this.publicKey, this.iv);
    }

    // Parses public key
    @NonNull
    private static PublicKey parsePublicKey(@NonNull String publicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Remove the header and footer lines, newlines, etc.
        String publicKeyPEM = publicKey
                .replaceAll("(-----BEGIN PUBLIC KEY-----)" +
                        "|[\n\r ]" +
                        "|(-----END PUBLIC KEY-----)", "");
        // Base64 decoding
        byte[] data = Base64.decode(publicKeyPEM, Base64.DEFAULT);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure. Other content throws
        // InvalidKeySpecException.
        return factory.generatePublic(new X509EncodedKeySpec(data));
    }

    // Generates AES secret key
    @NonNull
    private static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // This 128-bit size also sets the IV length in the constructor.
        keyGen.init(128);
        return keyGen.generateKey();
    }

    /**
     * Encrypts data with AES algorithm.
     *
     * @param data   to be encrypted data
     * @return data encrypted data after encryption
     * @throws NoSuchAlgorithmException   does not support AES algorithm exception
     * @throws NoSuchPaddingException     pad both exceptions
     * @throws InvalidKeyException        key correspondent error - invalid key
     * @throws BadPaddingException        data could not be processed
     * @throws IllegalBlockSizeException  data length exception
     * @throws InvalidAlgorithmParameterException iv correspondent error
     */
    @NonNull
    public byte[] encryptAes(@NonNull byte[] data)
            throws IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        // Every call takes a new Cipher. Cipher objects keep state, so this lets concurrent tasks
        // from the worker pool share one ArchiveCrypto.
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);

        cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
        return cipher.doFinal(data);
    }

    // Gets the AES key encrypted with RSA
    @NonNull
    public String getEncryptedAesKey() {
        return encryptedAesKey;
    }

    // Generates a random initialization vector (IV).
    @NonNull
    private static IvParameterSpec generateIv(int length) {
        byte[] iv = new byte[length];
        // The IV comes from SecureRandom, and a new one is made only when a new ArchiveCrypto is
        // constructed.
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    // Encrypts the AES key using RSA.
    @NonNull
    private static String encryptAesKeyWithRsa(
            @NonNull PublicKey publicKey,
            @NonNull SecretKey aesKey
    ) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] data = cipher.doFinal(aesKey.getEncoded());
        // PKCS#1 encryption of the 16 raw key bytes, Base64.DEFAULT encoded, sent as the "es"
        // field.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    // Encrypts initialization vector with RSA.
    @NonNull
    private static String encryptIvWithRsa(@NonNull PublicKey publicKey,
            @NonNull IvParameterSpec iv) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] data = cipher.doFinal(iv.getIV());
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Decrypts data.
     *
     * @param data   is a file array to be decrypted
     * @return plaintext data after decryption
     * @throws NoSuchAlgorithmException does not support AES algorithm
     * @throws NoSuchPaddingException   fill in both exceptions
     * @throws InvalidKeyException      key format error exception
     * @throws BadPaddingException      decrypted data format exception
     * @throws IllegalBlockSizeException filling data format exceptions
     * @throws InvalidAlgorithmParameterException iv correspondent error
     */
    @NonNull
    public byte[] decryptAes(@NonNull byte[] data)
            throws IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        // Uses the same key and IV as encryptAes. A reply encrypted with anything else fails with
        // BadPaddingException or yields garbage that the JSON parser rejects.
        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        return cipher.doFinal(data);
    }

    /**
     * Verifies the signature of the data with the publicKey
     */
    public boolean verifySignature(@NonNull byte[] data, @NonNull byte[] sign)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Returns false on a mismatch instead of throwing. The caller turns false into a
        // SignatureException.
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(sign);
    }

    // Get the encrypted initialization vector string.
    @NonNull
    public String getEncryptedIv() {
        return encryptedIv;
    }
}
