package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class CashierRequest2 extends ApiRequest {

    @Override
    protected final JSONObject buildParams() throws JSONException {
        // Only the fixed "cashier"/"main" parameters are sent.
        return ApiRequest.createParams("cashier", "main");
    }
}
