/*
 * Holds the text, detail link, two button actions and countdown settings of a tip or offline
 * dialog, filled from server JSON by load. Button labels are read as HTML, and the positive and
 * negative actions are the first and second buttons.
 */
package cn.m4399.operate;

import android.text.Html;

import org.json.JSONObject;

/**
 * The tip dialog (pop type 1) and the offline dialog: title, content, a detail link, two
 * buttons and the optional "before start" countdown (keys as in the pay-limit AddictionModel).
 */
public class DialogInfo {
    public String key = "";
    public String title = "";
    public String content = "";
    public boolean firstInstall;
    public boolean forceClose;
    /**
     * The detail row: its text, and the page it opens (the same link as helpContent).
     */
    public DialogContent detail = new DialogContent();
    /**
     * Starts as the same object as detail, and load assigns both together, so after load they are
     * one DialogContent.
     */
    public DialogContent helpContent = detail;
    private AntiAction button1 = new AntiAction();
    private AntiAction button2 = new AntiAction();

    public long beforeStart;
    public String beforeStartText = "";
    public String beforeStartFormat = "";
    public String beforeStartTitle = "";
    public long beforeStartCountdown;
    public String beforeStartCountdownTitle = "";
    public String beforeStartCountdownFormat = "";
    public float transparency = 0.6f;

    /**
     * The object must not be null. Every key is optional: a missing string reads as empty, a
     * missing number as 0, and a missing button as whatever AntiAction.from gives for null.
     */
    public void load(JSONObject o) {
        key = o.optString("key");
        title = o.optString("title");
        content = o.optString("content");
        // Each flag is true only for the integer 1.
        firstInstall = o.optInt("first_install") == 1;
        forceClose = o.optInt("force_close") == 1;
        helpContent = detail = DialogContent.from(o.optJSONObject("detail"));
        button1 = AntiAction.from(o.optJSONObject("button1"));
        button2 = AntiAction.from(o.optJSONObject("button2"));

        beforeStart = o.optLong("before_start");
        beforeStartText = o.optString("before_start_text");
        beforeStartFormat = o.optString("before_start_format");
        beforeStartTitle = o.optString("before_start_title");
        beforeStartCountdown = o.optLong("before_start_countdown");
        beforeStartCountdownTitle = o.optString("before_start_countdown_title");
        beforeStartCountdownFormat = o.optString("before_start_countdown_format");
        // A missing transparency keeps the current value: 0.6 on a fresh object, or whatever an
        // earlier load set.
        transparency = (float) o.optDouble("transparency", transparency);
    }

    public CharSequence button1Text() {
        return Html.fromHtml(button1.text);
    }

    public CharSequence button2Text() {
        return Html.fromHtml(button2.text);
    }

    public AntiAction getPositiveAction() {
        return button1;
    }

    public AntiAction getNegativeAction() {
        return button2;
    }

    @Override
    public String toString() {
        return "DialogInfo{key='" + key + "', title='" + title + "', forceClose=" + forceClose + "}";
    }
}
