package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * A request to the payment gateway: subclasses give the body, usually the action from
 * {@link #buildMessage(String, String)}, and may change the API version.
 */
public abstract class ApiRequest {
    static final String URL = "https://mcgw.pay.example/sdk/gateway";

    protected String getApiVersion() {
        return SdkSettings.PAY_VERSION;
    }

    protected abstract JSONObject buildBody() throws JSONException;

    /**
     * @return {"action": {"type": type, "method": method}}
     */
    protected static JSONObject buildMessage(String type, String method) throws JSONException {
        return new JSONObject().put("action", new JSONObject().put("type", type).put("method", method));
    }

    /**
     * Sends the request and blocks for the answer.
     *
     * @return the "result" object of the answer, null when it has none
     * @throws IOException when the call fails or the answer's code is not 200
     */
    public JSONObject request() throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("api_version", getApiVersion());
        params.put("data", buildBody().toString());
        ApiResponse response = HttpClient.create().url(URL).params(params).execute();
        JSONObject json = response.json();
        if (response.code() != 0 || json == null || json.optInt("code") != 200) {
            throw new IOException("api request failed, " + (json == null ? response.code() : json.optString("message")));
        }
        return json.optJSONObject("result");
    }
}
