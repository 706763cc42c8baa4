/*
 * Sends a device-details map plus the type as request parameters on the shared serial executor, so
 * one upload runs at a time and the caller never waits. When the HTTP call succeeds, the body's
 * code is 200 and result.deviceId is present, that id is saved in ConfigStore under the map's
 * utdid entry. The optional callback then gets success or failure with the server message.
 */
package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Uploads device details in the background, one at a time, and stores the device id the server
 * gives back ({@link ConfigStore}).
 */
public final class Uploader {
    static final String URL = "https://device.report.example/device/upload";
    private static Uploader instance;
    private final Context context;

    private Uploader(Context context) {
        this.context = context;
    }

    public static synchronized Uploader getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton never keeps an activity alive. The
            // first caller's context is the one kept.
            instance = new Uploader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param callback gets the new device id, may be null
     */
    public void upload(final int type, Map<String, String> details, final Callback<String> callback) {
        // Copied before the task runs, so later changes to the caller's map do not reach the
        // request. A details entry named type is overwritten.
        final Map<String, String> params = new HashMap<>(details);
        params.put("type", String.valueOf(type));
        SerialExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = HttpClient.create().url(URL).params(params).execute();
                JSONObject json = response.json();
                JSONObject result = json == null ? null : json.optJSONObject("result");
                String deviceId = result == null ? "" : result.optString("deviceId");
                // The deviceId check comes before json.optInt, so json is dereferenced only when a
                // result object was found. An empty id counts as failure even when the code is
                // 200.
                boolean ok = response.code() == 0 && deviceId.length() > 0 && json.optInt("code") == 200;
                if (ok) {
                    // params.get gives null here when the details had no utdid entry.
                    ConfigStore.getInstance(context).save(params.get("utdid"), deviceId);
                }
                if (callback != null) {
                    String msg = json == null ? "" : json.optString("message");
                    // Called from inside the executor task. On failure deviceId is the empty
                    // string, and the message is empty when the body was not JSON.
                    callback.onResult(new AlResult<>(ok ? AlResult.SUCCESS : AlResult.FAILED, ok, msg, deviceId));
                }
            }
        });
    }
}
