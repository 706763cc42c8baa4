package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class CashierRequest extends ApiRequest {
    @Override
    protected final JSONObject buildBody() throws JSONException {
        // The body holds only the fixed "cashier"/"main" parameters.
        return ApiRequest.buildMessage("cashier", "main");
    }
}
