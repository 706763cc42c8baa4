package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class CashierRequest extends ApiRequest {
    @Override
    protected final JSONObject buildBody() throws JSONException {
        // Only the fixed "cashier"/"main" parameters are sent.
        return ApiRequest.buildMessage("cashier", "main");
    }
}
