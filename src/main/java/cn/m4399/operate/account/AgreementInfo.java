/*
 * Parses the agreement response that AgreementDialog displays: the text and tips, plus a name and
 * an action string for each of two buttons. A missing btn_ok or btn_cancel object leaves that
 * button's name and func null, which hides the button in the dialog.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

class AgreementInfo implements ResponseParser {
    String content;
    String tips;
    String okName;
    String okFunc;
    String cancelName;
    String cancelFunc;

    @Override
    public boolean isSuccess(int status, JSONObject content) {
        return new ResponseChecker()
                .expect(200, "code").require("result").check(content);
    }

    @Override
    public void parse(JSONObject data) {
        content = data.optString("content");
        tips = data.optString("tips");

        JSONObject ok = data.optJSONObject("btn_ok");
        okName = null == ok ? null : ok.optString("name");
        okFunc = null == ok ? null : ok.optString("func");

        JSONObject navigate = data.optJSONObject("btn_cancel");
        cancelName = null == navigate ? null : navigate.optString("name");
        cancelFunc = null == navigate ? null : navigate.optString("func");
    }

}
