/*
 * Holds popup fields read from a JSON object; parseFrom leaves them untouched when given null and
 * sets missing keys to empty strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class PopupInfo {

    public String name;
    public String func;
    public String popupId;

    /* package */ void parseFrom(JSONObject data) {
        if (data == null) {
            return;
        }

        name = data.optString("name");
        func = data.optString("func");
        popupId = data.optString("popup_id", "");
    }
}
