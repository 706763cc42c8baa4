/*
 * Parses the comment-prompt response into the texts, button labels and counters that CommentDialog
 * and CommentManager read. The "auto" block is used when present, otherwise "manual"; if neither
 * is present, the counters and buttons keep their defaults. The "comment" block supplies the two
 * toasts shown after returning from the comment page.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentEntity implements ResponseParser, Serializable {
    ButtonEntity topButtonEntity;
    ButtonEntity negativeButtonEntity;
    ButtonEntity positiveButtonEntity;
    boolean closeVisible;
    // 内容
    String content;
    // 评论框不会自动出现的次数
    int times;
    // 总的不再提示的次数
    int totalTimes;
    // 周期
    int cycle;
    String unComment;
    String commentSuccess;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Accepted only when the JSON has code 200 and a "result" key.
        return new ResponseChecker().expect(200, "code").require("result").check(json);
    }

    private void parseButtonJson(JSONObject buttonJson) {
        times = buttonJson.optInt("times");
        totalTimes = buttonJson.optInt("total_times");
        cycle = buttonJson.optInt("cycle");
        content = buttonJson.optString("content");
        // The close icon is shown when btn_x is a JSON object, whatever it holds.
        closeVisible = buttonJson.optJSONObject("btn_x") != null;
        JSONArray buttons = buttonJson.optJSONArray("buttons");
        // All three buttons are created before parsing, so an entry missing from the array leaves
        // a button with a null name, which the dialog hides.
        topButtonEntity = new ButtonEntity();
        negativeButtonEntity = new ButtonEntity();
        positiveButtonEntity = new ButtonEntity();
        if (buttons != null) {
            if (buttons.length() > 0) {
                topButtonEntity.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                negativeButtonEntity.parse(buttons.optJSONObject(1));
            }
            if (buttons.length() > 2) {
                positiveButtonEntity.parse(buttons.optJSONObject(2));
            }

        }
    }

    @Override
    public void parse(JSONObject data) {
        if (data == null) {
            return;
        }
        JSONObject autoJson = data.optJSONObject("auto");
        JSONObject manualJson = data.optJSONObject("manual");
        if (autoJson != null) {
            parseButtonJson(autoJson);
        } else if (manualJson != null) {
            parseButtonJson(manualJson);
        }
        JSONObject commentJson = data.optJSONObject("comment");
        if (commentJson != null) {
            unComment = commentJson.optString("not_comment");
            commentSuccess = commentJson.optString("comment_success");
        }
    }

    /**
     * Holds one button's label and func value; a null JSON entry leaves both fields null.
     */
    static class ButtonEntity implements Serializable {
        String name;
        String func;

        private void parse(JSONObject buttonJson) {
            if (buttonJson == null) {
                return;
            }
            name = buttonJson.optString("name");
            func = buttonJson.optString("func");
        }
    }
}
