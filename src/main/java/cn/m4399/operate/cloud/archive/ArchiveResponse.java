/*
 * Holds the two fields of an archive reply envelope: the encrypted data and its signature. It also
 * decides whether the reply counts as successful by delegating to ResponseChecker with 100 and the
 * "code" key.
 */
package cn.m4399.operate.cloud.archive;

import android.support.annotation.NonNull;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The server response data format is as follows:
 * {
 *   "data": "xxxxxxxxxx",
 *   "sign": "xxxxxxx"
 * }
 * data: Base64 of the AES encrypted archive data.
 * sign: Base64 signature of data, verified with the RSA public key.
 */
public class ArchiveResponse implements ResponseParser {
    // Encrypted json response string
    private String data = "";

    // Response signature
    private String sign = "";

    @NonNull
    public String getData() {
        return data;
    }

    @NonNull
    public String getSign() {
        return sign;
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new ResponseChecker()
                .expect(100, "code")
                .check(response);
    }

    @Override
    public void parse(JSONObject response) {
        // optString yields "" for an absent key, so like the field defaults, the getters never
        // return null.
        data = response.optString("data");
        sign = response.optString("sign");
    }
}
