/*
 * Filled from a JSON object by load, or in one step by from; toString leaves out the html text.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A popup button's action: what the button does (type), its html text and, for "new_popups",
 * the key of the popup it opens.
 */
public class AntiAction {
    public String type = "";
    public String text = "";
    public String nextPopup = "";

    void load(JSONObject o) {
        // A null object keeps the empty defaults, and missing keys read as empty strings.
        if (o == null) {
            return;
        }
        type = o.optString("type");
        text = o.optString("text");
        nextPopup = o.optString("next_popup");
    }

    static AntiAction from(JSONObject o) {
        AntiAction action = new AntiAction();
        action.load(o);
        return action;
    }

    @Override
    public String toString() {
        return "AntiAction{type='" + type + "', nextPopup='" + nextPopup + "'}";
    }
}
