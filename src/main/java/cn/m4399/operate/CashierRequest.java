package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class CashierRequest extends ApiRequest {
    @Override
    protected final JSONObject buildCashierParams() throws JSONException {
        return buildParams("cashier", "main");
    }
}
