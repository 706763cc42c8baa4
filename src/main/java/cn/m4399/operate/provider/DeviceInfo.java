/*
 * Builds the device JSON sent with requests from the SDK's device ids, the channel, build fields
 * and the app's identity; one shared instance serves all callers.
 */
package cn.m4399.operate.provider;

import android.os.Build;

import cn.m4399.operate.support.Sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device description sent as "device" with requests.
 */
public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo instance() {
        return INSTANCE;
    }

    /**
     * The device JSON carrying the given device id as is.
     */
    public String obtainNonIdEncrypted(String deviceId) {
        // No uid key is added here.
        return toJson(deviceId, null);
    }

    String toJson(String deviceId, String uid) {
        SdkProvider provider = SdkProvider.getInstance();
        Sdk.Options options = Sdk.getOptions();
        try {
            // JSONObject.put with a null value drops the key, so a null deviceId leaves out
            // "device_identifier".
            JSONObject json = new JSONObject()
                    .put("device_identifier", deviceId)
                    .put("udid", provider.getUdid())
                    .put("channel", provider.getChannelId())
                    .put("model", Build.MODEL)
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("sdk_version", SdkProvider.getVersion())
                    .put("game_key", options.appId)
                    .put("package", Sdk.getAppContext().getPackageName());
            // uid appears only when given: getDeviceInfoJsonForUid passes it and getDeviceInfoJson
            // does not.
            if (uid != null) {
                json.put("uid", uid);
            }
            return json.toString();
        } catch (JSONException e) {
            // On a JSONException the caller gets the empty object "{}" rather than an exception.
            return "{}";
        }
    }
}
