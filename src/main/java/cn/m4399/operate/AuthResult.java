/*
 * parse never throws: bad input becomes a failed result.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Result of a carrier auth step: the telecom auth page's reply {result, msg, data{accessCode,
 * authCode}}, or a bare code of the auth chain (103000 is success there).
 */
public class AuthResult {
    private int code;
    private String message;
    public String accessCode;
    public String authCode;

    public static AuthResult parse(String json) {
        AuthResult result = new AuthResult();
        try {
            JSONObject obj = new JSONObject(json);
            // A reply without "result" gets code -1.
            result.code = obj.optInt("result", -1);
            result.message = obj.optString("msg");
            JSONObject data = obj.optJSONObject("data");
            // Without a data object both codes stay null; with one, missing keys read as empty
            // strings.
            if (data != null) {
                result.accessCode = data.optString("accessCode");
                result.authCode = data.optString("authCode");
            }
        } catch (Exception e) {
            // Unparsable input gives code -1 and the exception's message.
            result.code = -1;
            result.message = e.getMessage();
        }
        return result;
    }

    public static AuthResult fromCode(int code) {
        AuthResult result = new AuthResult();
        result.code = code;
        return result;
    }

    public boolean isSuccess() {
        // Requires code 0 and a non-null accessCode. A result from fromCode never has an
        // accessCode, so only parse can produce a success.
        return code == 0 && accessCode != null;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
