/*
 * Parses the token exchange reply. isSuccess runs first and stores the reply code. parse then uses
 * that code to fill either the account credentials (code 100) or a phone and a list of selectable
 * accounts.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.QuickAuthItem;
import cn.m4399.operate.support.network.ResponseParser;

public class TokenResponse implements ResponseParser {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;

    /**
     * Set by isSuccess and read by parse, so isSuccess must run before parse.
     */
    private int code;
    String phone;
    final List<QuickAuthItem> accounts = new ArrayList<>();

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        code = json.optInt("code");
        // Accepts only HTTP 200 with code 100 or 100001 (CODE_PARTIAL_SUCCESS) and a non-null
        // result field. A missing code reads as 0 and fails.
        return httpCode == 200 && (code == 100 || code == 100001)
                && !json.isNull("result");
    }

    @Override
    public void parse(JSONObject jsonObject) {
        if (this.code == 100) {
            uid = jsonObject.optString("uid");
            accessToken = jsonObject.optString("accessToken");
            refreshToken = jsonObject.optString("refreshToken");
            // register is true only when the field equals 1; an absent field counts as 0.
            register = jsonObject.optInt("register", 0) == 1;
        } else { // 返回可切换的账号列表
            // Any code other than 100 lands here, and a fixed masked default is used when phone is
            // absent.
            phone = jsonObject.optString("phone", "1**********");
            JSONArray array = jsonObject.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.optJSONObject(i);
                    // Non-object entries are skipped, and a missing data array leaves the list
                    // empty. accounts is never cleared, so a second parse appends to it.
                    if (object != null) {
                        accounts.add(new QuickAuthItem(object.optString("uid"),
                                object.optString("username"), object.optString("nick"),
                                object.optString("loginTime"), object.optString("sface")));
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Omits phone and accounts, and prints the tokens as they are.
        StringBuilder sb = new StringBuilder("User{");
        sb.append("uid='").append(uid).append('\'');
        sb.append(", accessToken='").append(accessToken).append('\'');
        sb.append(", refreshToken='").append(refreshToken).append('\'');
        sb.append(", register='").append(register).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
