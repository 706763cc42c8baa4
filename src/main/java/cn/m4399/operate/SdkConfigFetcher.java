/*
 * Defines an ApiRequest fixed at API version "5.0.0", whose body is the message ApiRequest builds
 * from "sdkConfig" and "obtain".
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfigFetcher extends ApiRequest {

    @Override
    protected final String getApiVersion() {
        return "5.0.0";
    }

    @Override
    protected final JSONObject buildBody() throws JSONException {
        return ApiRequest.buildMessage("sdkConfig", "obtain");
    }

}
