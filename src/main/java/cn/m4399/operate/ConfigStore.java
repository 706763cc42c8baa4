/*
 * Values go through CryptoUtils with the same secretKey in both directions. They are stored either
 * in named preferences via PrefsStore or in JSON files mapping keys to ciphertext. Failures never
 * escape: readers return null and writers give up without a sign. The instance methods keep the
 * seed and device id under fixed keys of one preferences name, and the file methods serialise on
 * the class lock.
 */
package cn.m4399.operate;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores and reads encrypted values in preferences and config files; an instance keeps the device
 * ids that {@link Uploader} got back.
 */
public final class ConfigStore {
    private static final String CONFIG_ID = "device_ids";
    private static final String KEY_ID_SEED = "id_seed";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static ConfigStore instance;
    private final Context context;

    private ConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so two threads making the first call still create a single instance.
     */
    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, and once the instance exists the contexts of
            // later calls are ignored.
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the stored id seed, or null when none is stored
     */
    public String readIdSeed() {
        return getStoredValue(context, CONFIG_ID, KEY_ID_SEED);
    }

    /**
     * @return the stored device id, or null when none is stored
     */
    public String getDeviceId() {
        return getStoredValue(context, CONFIG_ID, KEY_DEVICE_ID);
    }

    /**
     * The seed and the id are written separately, each with its own silent failure handling.
     */
    void save(String idSeed, String deviceId) {
        putStoredValue(context, CONFIG_ID, KEY_ID_SEED, idSeed);
        putStoredValue(context, CONFIG_ID, KEY_DEVICE_ID, deviceId);
    }

    /**
     * Encrypts the value and stores it under key in the preferences named configId. It does
     * nothing for a null context or an empty id or key, and any failure is silently ignored.
     */
    public static void putStoredValue(Context context, String configId, String key, String value) {
        if (CommonUtils.isEmpty(configId) || CommonUtils.isEmpty(key) || null == context) {
            return;
        }

        try {
            // If encryption throws, nothing at all is written for this key.
            String data = CryptoUtils.encrypt(CryptoUtils.secretKey(), value);
            Map<String, String> keyValues = new HashMap<String, String>();
            keyValues.put(key, data);
            PrefsStore.putStrings(context, configId, keyValues);
        } catch (Throwable e) {
        }
    }

    public static String getStoredValue(Context context, String configId, String key) {
        String value = null;

        // Same guards as putStoredValue, answered with null.
        if (null == context || CommonUtils.isEmpty(configId) || CommonUtils.isEmpty(key)) {
            return value;
        }
        try {
            // Returns null when nothing is stored, the value is empty, or decryption fails.
            value = PrefsStore.getString(context, configId, key, "");
            if (CommonUtils.isEmpty(value)) {
                return null;
            }

            return CryptoUtils.decrypt(CryptoUtils.secretKey(), value);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Shares the class lock with getFileValue, so reads and updates of the same file name do not
     * interleave.
     */
    public static void putFileValue(String fileName, String key, String value) {
        synchronized (ConfigStore.class) {
            // Inside the lock, so the checks and the whole read-modify-write form one step for
            // other callers of either file method.
            if (CommonUtils.isEmpty(fileName) || CommonUtils.isEmpty(key)) {
                return;
            }

            try {
                // Each put reads the whole file, changes one key and writes it all back.
                String fileContent = FileUtils.readSystemConfig(fileName);
                JSONObject jsonObject = new JSONObject();
                // Content that cannot be parsed is replaced by an empty object, so keys stored
                // earlier are dropped.
                if (CommonUtils.isNotEmpty(fileContent)) {
                    try {
                        jsonObject = new JSONObject(fileContent);
                    } catch (Exception e) {
                        jsonObject = new JSONObject();
                    }
                }

                String data = CryptoUtils.encrypt(CryptoUtils.secretKey(), value);
                // put replaces any earlier value of the same key.
                jsonObject.put(key, data);
                fileContent = jsonObject.toString();
                try {
                    System.clearProperty(fileName);
                } catch (Throwable e) {
                }

                // Without available external storage the new content is built but never written,
                // so the update is lost.
                if (StorageUtils.isAvailable()) {
                    String path = ".SystemConfig" + File.separator + fileName;
                    try {
                        if (StorageUtils.isAvailable()) {
                            File file = new File(Environment.getExternalStorageDirectory(), path);
                            // Writes the updated content to .SystemConfig/<fileName> on external
                            // storage.
                            FileUtils.ensureDir(file.getParent());
                            // writeString gets the whole serialised object, not just the changed
                            // key.
                            FileUtils.writeString(file.getPath(), fileContent);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns null for empty arguments, an empty or unreadable file, a missing key, an empty value
     * or a failed decryption.
     */
    public static String getFileValue(String fileName, String key) {
        synchronized (ConfigStore.class) {
            if (CommonUtils.isEmpty(fileName) || CommonUtils.isEmpty(key)) {
                return null;
            }
            try {
                String fileContent = FileUtils.readSystemConfig(fileName);
                if (!CommonUtils.isEmpty(fileContent)) {
                    // Content that is not valid JSON throws here and yields null.
                    JSONObject jsonObject = new JSONObject(fileContent);
                    // getString throws for a missing key, which is caught below and turned into
                    // null.
                    String value = jsonObject.getString(key);
                    if (CommonUtils.isEmpty(value)) {
                        return null;
                    }
                    // Decrypted with the same key that putFileValue encrypts with.
                    return CryptoUtils.decrypt(CryptoUtils.secretKey(), value);
                }
            } catch (Throwable e) {
            }
            return null;
        }
    }
}
