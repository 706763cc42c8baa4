/*
 * load replaces every field from one server object. Content and button come from
 * DialogContent.from and AntiAction.from, so missing keys there do not leave the old values in
 * place.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A banner bubble (pop type 2, and the countdown bubbles): its text with an optional link,
 * shown for some seconds, with an optional button.
 */
public class BubbleInfo {
    public String key = "";
    public String text = "";
    public int seconds;
    public DialogContent content = new DialogContent();
    public AntiAction buttonAction = new AntiAction();

    public void load(JSONObject o) {
        key = o.optString("key");
        text = o.optString("text");
        // A missing "seconds" reads as 0.
        seconds = o.optInt("seconds");
        content = DialogContent.from(o.optJSONObject("content"));
        buttonAction = AntiAction.from(o.optJSONObject("button"));
    }

    @Override
    public String toString() {
        return "BubbleInfo{key='" + key + "', text='" + text + "', seconds=" + seconds + "}";
    }
}
