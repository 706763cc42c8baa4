/*
 * A request is a JSON body from buildBody plus an API version, which defaults to
 * SdkSettings.PAY_VERSION.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the payment gateway: subclasses give the body, usually the action from
 * {@link #buildMessage(String, String)}, and may change the API version.
 */
public abstract class ApiRequest {
    /**
     * Override this to send a request under a different version.
     */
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
}
