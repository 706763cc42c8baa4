/*
 * Holds how the game currency relates to money. parse falls back to ratio 1, offset 0 and an empty
 * name when keys are missing or the object is null.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game currency: ratio units per yuan, plus a fixed offset, under a display name.
 */
public class Currency {
    public int ratio = 1;
    public int offset;
    public String name = "";

    static Currency parse(JSONObject json) {
        Currency currency = new Currency();
        if (json != null) {
            currency.ratio = json.optInt("ratio", 1);
            currency.offset = json.optInt("offset", 0);
            currency.name = json.optString("name", "");
        }
        return currency;
    }
}
