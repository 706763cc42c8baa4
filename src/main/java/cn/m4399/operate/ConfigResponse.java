/*
 * Starts with an empty object and keeps only non-null bodies, so getJson never returns null.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * A response kept as its JSON; callers read the fields they need. It succeeds on HTTP 200 with
 * code 200, or with no code at all (answers that report a "stat" instead).
 */
public class ConfigResponse implements ResponseParser {
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // With HTTP 200, {"code": 200} and a body with no code both pass, while {"code": 500}
        // fails; any other HTTP status fails too.
        return httpStatus == 200 && json.optInt("code", 200) == 200;
    }

    @Override
    public void parse(JSONObject json) {
        if (json != null) {
            this.json = json;
        }
    }

    public JSONObject getJson() {
        return json;
    }
}
