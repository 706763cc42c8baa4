/*
 * Builds a popup link from JSON. A null object or any missing key leaves empty strings, and a
 * toolId of 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A link of a popup: its text, and the page (url, or a game-box tool) it opens.
 */
public class DialogContent {
    public String title = "";
    public String url = "";
    public String text = "";
    public String link = "";
    public String toolParams = "";
    public int toolId;

    static DialogContent from(JSONObject o) {
        DialogContent content = new DialogContent();
        if (o != null) {
            content.title = o.optString("title");
            content.url = o.optString("url");
            content.text = o.optString("text");
            content.link = o.optString("link");
            // A missing or non-numeric tool_id reads as 0.
            content.toolId = o.optInt("tool_id");
            content.toolParams = o.optString("tool_params");
        }
        return content;
    }
}
