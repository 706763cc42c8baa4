/*
 * Encrypts UTF-8 text with an RSA public key that arrives as a Base64 X.509 string, using PKCS1
 * padding in ECB mode. Text longer than one cipher block is split into chunks, and each chunk is
 * encrypted on its own. Any failure, from a bad key string onward, gives null rather than an
 * exception.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaUtil {
    private static final String RSA_ALGORITHM = "RSA";

    public static byte[] encryptRsa(String plaintext, String keyStr) {
        ByteArrayOutputStream baos = null;

        try {
            byte[] keyBytes = Base64Utils.decode(keyStr);

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFact = KeyFactory.getInstance(RsaUtil.RSA_ALGORITHM);
            PublicKey pubKey = keyFact.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            byte[] data = plaintext.getBytes("UTF-8");
            int inputLen = data.length;
            baos = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;

            // Encrypts block by block.
            while (inputLen - offSet > 0) {
                // A full chunk takes getBlockSize() bytes and the last takes whatever is left;
                // with a block size of 100, 250 bytes split into 100, 100 and 50, and the three
                // outputs are concatenated.
                if (inputLen - offSet > cipher.getBlockSize()) {
                    cache = cipher.doFinal(data, offSet, cipher.getBlockSize());
                } else {
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }

                baos.write(cache);
                i++;
                // The next offset comes from the count of chunks done times the block size, not
                // from the bytes the cipher returned.
                offSet = i * cipher.getBlockSize();
            }

            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Runs the same Base64 decode, X.509 spec and KeyFactory steps that encryptRsa performs
     * inline.
     */
    private static PublicKey generatePublicKey(String algorithm, String publicKey) throws NoSuchAlgorithmException, Exception {
        byte[] keyBytes = Base64Utils.decode(publicKey);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFact = KeyFactory.getInstance(algorithm);
        return keyFact.generatePublic(x509KeySpec);
    }
}
