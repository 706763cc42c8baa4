/*
 * Checks that the storage helpers keep values encrypted and read them back, and that altered or
 * missing entries come back empty. It also checks that a config file on external storage is read,
 * that the hex AES cipher round-trips, and that the RSA helper splits long text into separate
 * blocks. Values are written through the helpers, but tampering works on the raw SharedPreferences
 * strings, so each read must notice that the stored bytes changed.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void valuesRoundTripEncryptedAndTamperedOnesAreRejected() {
        SecureStorage.putSecureValue(ctx, "sec", "token", "abc");
        ConfigStore.putStoredValue(ctx, "cfg", "id", "7");
        OpenApiStorage.putOpenApiValue(ctx, "session", "s1");
        SharedPreferences sec = ctx.getSharedPreferences("sec", 0);
        // The raw preference string must not hold the plaintext, which shows the helper encrypted
        // it before storing.
        assertFalse(sec.getString("token", "").contains("abc"));
        assertEquals("abc", SecureStorage.getSecureValue(ctx, "sec", "token"));
        assertEquals("7", ConfigStore.getStoredValue(ctx, "cfg", "id"));
        assertEquals("s1", OpenApiStorage.getOpenApiValue(ctx, "session"));

        // The open-API value is stored in its own preferences file under the key "openApi" plus
        // the given name, so "session" is altered as "openApisession".
        tamper(sec, "token");
        tamper(ctx.getSharedPreferences("openapi_file_pri", 0), "openApisession");
        assertNull(SecureStorage.getSecureValue(ctx, "sec", "token"));
        // A damaged open-API value reads back as an empty string, while the secure store and the
        // config store give null for a damaged or absent key.
        assertEquals("", OpenApiStorage.getOpenApiValue(ctx, "session"));
        assertNull(ConfigStore.getStoredValue(ctx, "cfg", "missing"));
    }

    @Test
    public void fileValueIsReadFromSystemConfig() throws Exception {
        // External storage must count as mounted before the config directory on it can be created
        // and read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), ".SystemConfig");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "ids"));
        // The file is a JSON object whose values are encrypted with the helper's own secret key,
        // so reading it has to decrypt them.
        out.write(new JSONObject().put("k", CryptoUtils.encrypt(CryptoUtils.secretKey(), "v")).toString().getBytes());
        out.close();
        assertEquals("v", ConfigStore.getFileValue("ids", "k"));
        assertNull(ConfigStore.getFileValue("ids", "other"));
    }

    @Test
    public void aesHexCipherRoundTrips() {
        String hex = AesHexCipher.encrypt("hello");
        // The cipher text must already be uppercase hex.
        assertEquals(hex.toUpperCase(), hex);
        assertEquals("hello", AesHexCipher.decrypt(hex));
        // Dropping the first two hex digits removes one byte, so the cipher text no longer has a
        // valid length or padding and decrypt gives null.
        assertNull(AesHexCipher.decrypt(hex.substring(2)));
    }

    /**
     * Generating a 1024-bit RSA key pair can be slow, so the test gets a ten-second limit.
     */
    @Test(timeout = 10000)
    public void rsaEncryptsLongTextBlockByBlock() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        // 300 ASCII characters are 300 bytes. PKCS#1 v1.5 padding with a 1024-bit key fits at most
        // 117 bytes per block, so the helper has to use at least three blocks.
        String text = new String(new char[300]).replace('\0', 'x');
        byte[] sealed = RsaUtil.encryptRsa(text, Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        StringBuilder plain = new StringBuilder();
        // Each block of a 1024-bit key is 128 bytes, so the output is cut into 128-byte slices.
        // Each slice is decrypted by itself and the pieces are joined.
        for (int i = 0; i < sealed.length; i += 128) {
            plain.append(new String(cipher.doFinal(sealed, i, 128)));
        }
        assertEquals(text, plain.toString());
        // A key string that does not decode as a public key makes the helper return null.
        assertNull(RsaUtil.encryptRsa(text, "bad key"));
    }

    private static void tamper(SharedPreferences prefs, String key) {
        // The stored value is Base64 without line breaks. Flipping the lowest bit of its last byte
        // changes the cipher text but keeps the length, so the read has to detect the change.
        byte[] b = Base64.decode(prefs.getString(key, ""), Base64.NO_WRAP);
        b[b.length - 1] ^= 1;
        prefs.edit().putString(key, Base64.encodeToString(b, Base64.NO_WRAP)).commit();
    }
}
