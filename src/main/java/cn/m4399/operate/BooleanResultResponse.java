/*
 * Parses a response whose success depends only on the body's "code" field, as judged by
 * ResponseChecker, and whose payload is one boolean.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class BooleanResultResponse implements ResponseParser {

    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject obj) {
        return new ResponseChecker().require("code").check(obj);
    }

    @Override
    public void parse(JSONObject obj) {
        // A missing or non-boolean "result" yields false, the same as an explicit false.
        result = obj.optBoolean("result");
    }
}
