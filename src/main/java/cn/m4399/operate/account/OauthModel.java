/*
 * Parses an oauth login response into one result object whose filled fields depend on its code.
 * isSuccess records code and message and accepts 200, 100, 101, 102, 10219, 103, 104, 607 and 608.
 * parse then fills the user, sync UI, verification or login URL fields for that code. userValid,
 * needVerify and needSync group the codes for callers such as LoginWebFragment. isSuccess must run
 * before parse, because parse switches on the code that isSuccess stores.
 */
package cn.m4399.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
    private static final int CODE_NEED_VERIFY_TWICE = 101;

    private static final int CODE_NEED_SYNC_WAP = 102;

    private static final int CODE_NEED_SYNC_BOX = 10219;

    private static final int CODE_HIGH_RISK_ACCOUNT = 103;

    public static final int CODE_FORBIDDEN_ACCOUNT = 104;

    /**
     * Set by isSuccess and read by parse and the predicates; it stays 0 until isSuccess runs.
     */
    int code;
    String message;
    UserModel userModel;

    VerifyModel verifyModel;
    SyncUiModel syncUiModel;

    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public boolean isSuccess(int status, JSONObject content) {
        code = content.optInt("code");
        message = content.optString("message");
        return code == 200 || code == 100 || code == CODE_NEED_VERIFY_TWICE ||
                code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX
                || code == CODE_HIGH_RISK_ACCOUNT || code == CODE_FORBIDDEN_ACCOUNT
                || code == 607 || code == 608;
    }

    @Override
    public void parse(JSONObject content) {
        // A UserModel is created for every code, so userModel is non-null after parse even when
        // nothing was parsed into it.
        userModel = new UserModel();
        switch (code) {
            case 200:
            case 100:
                // For 200 and 100 the user fields are read from the top level of the response, not
                // from a user object.
                userModel.parse(content);
                break;
            case CODE_NEED_SYNC_BOX:
            case CODE_NEED_SYNC_WAP:
                JSONObject user = content.optJSONObject("user");
                if (null != user) {
                    userModel.parse(user);
                }

                // syncUiModel is created even when there is no config object, and its fields then
                // stay null.
                syncUiModel = new SyncUiModel();
                JSONObject uiConfig = content.optJSONObject("config");
                if (null != uiConfig) {
                    syncUiModel.parse(uiConfig);
                }
                break;
            case CODE_FORBIDDEN_ACCOUNT:
            case CODE_HIGH_RISK_ACCOUNT:
                verifyModel = new VerifyModel();
                // Verification data is read from the top-level response, with the response message
                // passed along.
                verifyModel.parse(content, message);
                break;
            // 101 also carries a user object, unlike 103 and 104.
            case 101:
                user = content.optJSONObject("user");
                if (null != user) {
                    userModel.parse(user);
                }

                verifyModel = new VerifyModel();
                verifyModel.parse(content, message);
                break;
            case 607:
            case 608:
                // Main and backup URLs for web and phone login; optString yields an empty string
                // for any missing key.
                webMainUrl = content.optString("login_url");
                webBackupUrl = content.optString("login_url_backup");
                smsMainUrl = content.optString("login_url_phone");
                smsBackupUrl = content.optString("login_url_backup_phone");
                break;
            default:
                break;
        }
    }

    public boolean userValid() {
        return code == 100 || code == 200;
    }

    public boolean needVerify() {
        return code == 101 || code == CODE_HIGH_RISK_ACCOUNT || code == CODE_FORBIDDEN_ACCOUNT;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    @Override
    @NonNull
    public String toString() {
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + userModel +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }

    static class SyncUiModel implements Serializable {
        String title;
        String content;
        String account;
        String nickname;
        String buttonName;

        /**
         * Missing keys become empty strings; a missing or empty button name falls back to the
         * confirm string resource.
         */
        void parse(JSONObject uiConfig) {
            title = uiConfig.optString("title", "");
            content = uiConfig.optString("content", "");
            account = uiConfig.optString("account", "");
            nickname = uiConfig.optString("nickname", "");
            JSONObject button = uiConfig.optJSONObject("btn_ok");
            if (null != button) {
                buttonName = button.optString("name", "");
            }
            if (TextUtils.isEmpty(buttonName)) {
                buttonName = ResourceUtils.getStringById(R.string.m4399_action_confirm);
            }
        }
    }
}
