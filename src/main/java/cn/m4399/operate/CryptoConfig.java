package cn.m4399.operate;

public class CryptoConfig {
    /**
     * Names of the AES entries.
     */
    public static final class AesKeys {
        /**
         * The name of the AES key entry.
         */
        public static String AES_KEY = "aes_key";
        /**
         * The name of the AES iv entry.
         */
        public static String AES_IV = "aes_iv";
    }
}
