package cn.m4399.operate;

import android.content.Context;

/**
 * The device ids that {@link Uploader} got back, kept encrypted through {@link ConfigStore2}.
 */
public final class ConfigStore {
    private static final String CONFIG_ID = "device_ids";
    private static final String KEY_ID_SEED = "id_seed";
    private static final String KEY_DEVICE_ID = "device_id";
    private static ConfigStore instance;
    private final Context context;

    private ConfigStore(Context context) {
        this.context = context;
    }

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the stored id seed, or null when none is stored
     */
    public String readIdSeed() {
        return ConfigStore2.getStoredValue(context, CONFIG_ID, KEY_ID_SEED);
    }

    /**
     * @return the stored device id, or null when none is stored
     */
    public String getDeviceId() {
        return ConfigStore2.getStoredValue(context, CONFIG_ID, KEY_DEVICE_ID);
    }

    void save(String idSeed, String deviceId) {
        ConfigStore2.putStoredValue(context, CONFIG_ID, KEY_ID_SEED, idSeed);
        ConfigStore2.putStoredValue(context, CONFIG_ID, KEY_DEVICE_ID, deviceId);
    }
}
