/*
 * Posts an event to the statistics endpoint as JSON text, with the device info JSON beside it. The
 * outcome is only logged at debug level, and a failure is not retried. A bare name is first
 * wrapped as an object with a single event key.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one event (a name or a JSON) to the statistics endpoint, with the device info.
 */
public class EventReporter {
    private static final String EVENT_URL = "https://api.gamesdk.example/openapiv2/event.html";

    public static void report(String event) {
        try {
            report(new JSONObject().put("event", event));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void report(JSONObject event) {
        HttpClient.create().url(EVENT_URL)
                .param("device", SdkProvider.getInstance().getDeviceInfoJson())
                .param("event", event.toString())
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Only success or failure is logged; the reply body is not read.
                        Logger.logDebug("Event reported: %s", result.success());
                    }
                });
    }
}
