/*
 * Holds one server verification directive, filled by parse from a JSON object and a message.
 * VerifyDialogLauncher reads type, url, abId and the config fields to choose and build the dialog.
 */
package cn.m4399.operate.account.verify;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {

    // 短信验证码(默认)
    public static final int TYPE_SMS = 1;
    public static final int TYPE_CAPTCHA = 2;
    // 点击验证码
    public static final int TYPE_CLICK = 3;
    public static final int TYPE_SM = 4;
    // 弹出警告提示
    public static final int TYPE_ALERT = 5;


    protected String url;
    protected int type;
    protected String abId;
    protected String message;
    // config
    protected String content;
    protected String buttonText;
    protected String buttonFunc;

    /**
     * optString returns "" for missing keys, so url and abId are never null. The button fields
     * stay null unless "buttons" has at least one entry, and only the first entry is read.
     */
    public void parse(JSONObject object, String message) {
        this.message = message;
        url = object.optString("url");
        abId = object.optString("ab_id");
        JSONObject config = object.optJSONObject("config");
        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null && buttons.length() > 0) {
                buttonText = buttons.optJSONObject(0).optString("name");
                buttonFunc = buttons.optJSONObject(0).optString("func");
            }
        }

        // optInt gives 0 when "type" is missing, so such a model takes the captcha branch. For
        // example, type 0 with a url containing "click-get.html" becomes TYPE_CLICK. Values 1, 2
        // and 3 map to SMS, SM and alert, and anything else becomes SMS.
        final int objectType = object.optInt("type");
        if (objectType == 0) {
            if (url.contains("click-get.html")) {
                type = TYPE_CLICK;
            } else {
                type = TYPE_CAPTCHA;
            }
        } else if (objectType == 1) {
            type = TYPE_SMS;
        } else if (objectType == 2) {
            type = TYPE_SM;
        } else if (objectType == 3) {
            type = TYPE_ALERT;
        } else {
            type = TYPE_SMS;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the config fields content, buttonText and buttonFunc.
        return "VerifyModel{" +
                "type=" + type +
                ", api='" + url + '\'' +
                ", abId='" + abId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
