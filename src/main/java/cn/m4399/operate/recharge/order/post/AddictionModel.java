/*
 * Holds payment-limit and prompt data parsed from a server JSON reply. parse does nothing unless
 * the reply has a "data" object. The limit, tips, detail and button fields come from inside
 * "data", while the before_start fields and transparency are read from the top-level node. Missing
 * strings become "" and missing numbers 0.
 */
package cn.m4399.operate.recharge.order.post;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

public class AddictionModel {
    private String oneLimitMoney;
    private String monthLimitMoney;
    public String tips;
    public boolean showDetail;
    public String detailUrl;
    public int buttonNum;
    public int forumsId;
    public String button1Content;
    public String button2Content;

    public long beforeStart;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public long beforeStartCountdown;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;

    public float transparency;

    public AddictionModel() {
        // This 0.6 default survives unless the reply carries a non-empty transparency string.
        transparency = 0.6f;
    }

    void parse(JSONObject node) {
        JSONObject obj = node.optJSONObject("data");
        if (null != obj) {
            oneLimitMoney = obj.optString("one_limit_money");
            monthLimitMoney = obj.optString("month_limit_money");
            tips = obj.optString("tips");
            // Only the value 1 turns the flag on; a missing key reads as 0, which means false.
            showDetail = obj.optInt("is_show_detail") == 1;
            detailUrl = obj.optString("detail_url");
            buttonNum = obj.optInt("button_num");
            forumsId = obj.optInt("forums_id");
            button1Content = obj.optString("button1_content");
            // The second button's text is read only when button_num is exactly 2; otherwise it is
            // "".
            button2Content = buttonNum == 2 ? obj.optString("button2_content") : "";

            beforeStart = node.optLong("before_start");
            beforeStartFormat = node.optString("before_start_format");
            beforeStartTitle = node.optString("before_start_title");
            beforeStartCountdownTitle = node.optString("before_start_countdown_title");
            beforeStartCountdownFormat = node.optString("before_start_countdown_format");
            beforeStartCountdown = node.optLong("before_start_countdown");
            beforeStartText = node.optString("before_start_text");

            String trans = node.optString("transparency");
            if (!TextUtils.isEmpty(trans)) {
                // A non-numeric string makes parseFloat throw NumberFormatException, which parse
                // does not catch.
                transparency = Float.parseFloat(trans);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The before_start fields and transparency are not included in this output.
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + showDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}
