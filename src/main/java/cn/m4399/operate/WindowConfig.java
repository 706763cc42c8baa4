/*
 * Implements ResponseParser for a confirm window's text. isSuccess accepts a reply with code 200
 * and a result object, and parse fills the title, content and two button labels from the json it
 * is given. Fields start empty, so the getters return empty text before parsing.
 */
package cn.m4399.operate;

import android.text.Html;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The label-index "sdk_smrz_window_ok" window: the confirm shown before a minor's real-name
 * submission.
 */
public class WindowConfig implements ResponseParser {
    private String title = "";
    private String content = "";
    private final Button positive = new Button();
    private final Button negative = new Button();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        // optString gives an empty string for a missing key, so an absent field blanks its text.
        title = json.optString("title");
        content = json.optString("content");
        positive.text = json.optString("positive");
        negative.text = json.optString("negative");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Button getPositive() {
        return positive;
    }

    public Button getNegative() {
        return negative;
    }

    public static class Button {
        private String text = "";

        public CharSequence getText() {
            // Labels are stored raw and read as HTML on every call, so markup in a label renders
            // in the button.
            return Html.fromHtml(text);
        }
    }
}
