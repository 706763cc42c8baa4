/*
 * Fills the manual-check dialog model from a JSON object: parse overwrites each field, missing
 * strings read as empty and numbers as zero, and nested objects become DialogContent buttons and
 * AntiAction actions.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The manual-check dialog (pop type 4): the review state of a real-name submission, with links
 * to the review and foreign-user pages and the account row (its confirm action).
 */
public class ManualCheckInfo {
    public boolean firstInstall;
    public String title = "";
    public String warnTip = "";
    public int warnLevel;
    public String tip = "";
    public float dimAmount = 0.6f;
    /**
     * The close button: shown when it has a link; closeAction is what it does.
     */
    public DialogContent closeButton = new DialogContent();
    public AntiAction closeAction = new AntiAction();
    public AccountInfo account = new AccountInfo();
    /**
     * Points at the same object as account, so the account row's action is the confirm action.
     */
    public AntiAction confirmAction = account;
    public DialogContent foreign = new DialogContent();
    public DialogContent link = new DialogContent();
    public DialogContent review = new DialogContent();
    public DialogContent destroy = new DialogContent();

    public void parse(JSONObject o) {
        firstInstall = o.optInt("first_install") == 1;
        title = o.optString("title");
        warnTip = o.optString("warn_tip");
        warnLevel = o.optInt("warn_level");
        tip = o.optString("tip");
        // A missing dim_amount keeps the current value, which is 0.6 before the first parse.
        dimAmount = (float) o.optDouble("dim_amount", dimAmount);
        // The close button's content and its action are both read from the same close object.
        closeButton = DialogContent.from(o.optJSONObject("close"));
        closeAction = AntiAction.from(o.optJSONObject("close"));
        // Loaded in place rather than replaced, which keeps confirmAction pointing at the account.
        account.load(o.optJSONObject("account"));
        foreign = DialogContent.from(o.optJSONObject("foreign"));
        link = DialogContent.from(o.optJSONObject("link"));
        review = DialogContent.from(o.optJSONObject("review"));
        destroy = DialogContent.from(o.optJSONObject("destroy"));
    }

    @Override
    public String toString() {
        return "ManualCheckInfo{title='" + title + "', warnLevel=" + warnLevel + "}";
    }

    /**
     * The account row; tapping it runs its action.
     */
    public static class AccountInfo extends AuthDialogModel.AccountButton {
    }
}
