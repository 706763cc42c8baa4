/*
 * Requests the complaint notice with the device JSON and the current user's state, and hands the
 * parsed ConfigResponse to the callback.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Fetches the user's latest complaint notice ("id", "title", "content").
 */
public class ComplaintProvider {
    private static final String NOTICE_URL = "https://m.service.example/openapiv2/complaint-notice.html";

    public void fetchComplaintInfo(Callback<ConfigResponse> callback) {
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(NOTICE_URL)
                .param("device", provider.getDeviceInfoJson())
                .param("state", provider.getUser().state)
                .request(ConfigResponse.class, callback);
    }
}
