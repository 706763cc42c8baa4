/*
 * Holds the signed-in account parsed from a server response and acts as the SDK's user state.
 * parse fills every field from JSON, clear puts them back to the same defaults the field
 * initializers use, and isValid tells signed in from signed out by uid and state alone. toUser
 * copies a subset into the public User object, and change applies a later verification result in
 * place. Because the class is Serializable, renaming or retyping a field changes its serialized
 * form.
 */
package cn.m4399.operate.provider;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The signed-in user, as the oauth endpoints return it. An empty model (no uid or state) is the
 * signed-out user.
 */
public class UserModel implements ResponseParser, Serializable {
    public String uid = "";
    public String state = "";
    public String accessToken = "";
    public String name = "";
    public String nick = "";
    public String phone = "";
    public String server = "";
    public String code = "";
    public String avatar = "";
    public String greeting = "";
    public String accountType = "";
    public int idCardState;
    /**
     * -1 is kept when the key is absent, which sets it apart from the 0 that the other ints get
     * when missing.
     */
    public int phoneBound = -1;
    public int validateState;
    public boolean idChecked;
    public boolean idCheckedReal;
    public boolean idCardEditable;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new ResponseChecker().expect(200, "code").require("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Missing keys give "" for strings, 0 for ints and false for booleans, so an absent key
        // resets the field rather than keeping its old value.
        uid = json.optString("uid");
        state = json.optString("state");
        accessToken = json.optString("access_token");
        name = json.optString("username");
        nick = json.optString("nick");
        phone = json.optString("bindedphone");
        server = json.optString("server_serial");
        code = json.optString("code");
        avatar = json.optString("avatar");
        greeting = json.optString("greeting");
        accountType = json.optString("account_type");
        idCardState = json.optInt("idcard_state");
        // Falls back to -1, matching the field default and clear.
        phoneBound = json.optInt("phone_bound", -1);
        validateState = json.optInt("validate_state");
        idChecked = json.optBoolean("id_checked");
        idCheckedReal = json.optBoolean("id_checked_real");
        idCardEditable = json.optBoolean("idcard_editable");
    }

    public boolean isValid() {
        // Both uid and state must be non-empty; a model with only a uid still counts as signed
        // out.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void clear() {
        // Must stay in step with the field initializers, including phoneBound back to -1, so that
        // a cleared model equals a new one.
        uid = state = accessToken = name = nick = phone = server = code = "";
        avatar = greeting = accountType = "";
        idCardState = validateState = 0;
        phoneBound = -1;
        idChecked = idCheckedReal = idCardEditable = false;
    }

    public User toUser() {
        // Passes idCheckedReal, not idChecked, to User.
        return new User(uid, name, nick, state, phone, idCheckedReal, idCardState, idCardEditable);
    }

    /**
     * Applies a real-name verification result.
     */
    public void change(int idCardState, boolean idChecked, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idChecked = idChecked;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out accessToken, state and phone, so the string shows only uid, name and server.
        return "UserModel{uid='" + uid + "', name='" + name + "', server='" + server + "'}";
    }
}
