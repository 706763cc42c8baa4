/*
 * load reads the texts and both button actions from one JSON object. The getters hand back the
 * actions as they are, and their texts parsed as HTML for display.
 */
package cn.m4399.operate;

import android.text.Html;

import org.json.JSONObject;

/**
 * The visitor tip dialog (other_popups type 1): title, a highlighted line, a tip and two buttons.
 */
public class AntiTipInfo {
    public String title = "";
    public String destroyText = "";
    public String tipText = "";
    private AntiAction positive = new AntiAction();
    private AntiAction negative = new AntiAction();

    /**
     * The object must not be null. Missing button objects still yield empty, non-null actions
     * through AntiAction.from.
     */
    public void load(JSONObject o) {
        title = o.optString("title");
        destroyText = o.optString("destroy");
        tipText = o.optString("tip");
        positive = AntiAction.from(o.optJSONObject("positive"));
        negative = AntiAction.from(o.optJSONObject("negative"));
    }

    public CharSequence getPositiveText() {
        return Html.fromHtml(positive.text);
    }

    public CharSequence getNegativeText() {
        return Html.fromHtml(negative.text);
    }

    public AntiAction getPositiveAction() {
        return positive;
    }

    public AntiAction getNegativeAction() {
        return negative;
    }
}
