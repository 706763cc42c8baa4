/*
 * parse fills every field from one server object. Most values are replaced, but the two account
 * rows are reused and reloaded in place. AccountButton adds a visible flag on top of AntiAction's
 * load.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The identity-auth dialog (pop type 3, and the label-index real-name window): labels and
 * hints of the name and ID inputs, tips, links and the buttons' actions.
 */
public class AuthDialogModel {
    public String key = "";
    public boolean firstInstall;
    public String title = "";
    public String warnTip = "";
    public int warnIconType;
    public String nameLabel = "";
    public String idCardLabel = "";
    public String nameHint = "";
    public String idCardHint = "";
    public String tip = "";
    public DialogContent foreignLink = new DialogContent();
    public DialogContent helpLink = new DialogContent();
    public AntiAction closeAction = new AntiAction();
    public AntiAction commitAction = new AntiAction();
    public AntiAction cancelAction = new AntiAction();
    /**
     * The account row; callbackAccountButton replaces it when a pay flow waits on the dialog.
     */
    public AccountButton accountButton = new AccountButton();
    public AccountButton callbackAccountButton = new AccountButton();

    public void parse(JSONObject o) {
        key = o.optString("key");
        // Only the number 1 counts as a first install; 0, any other number or a missing key gives
        // false.
        firstInstall = o.optInt("first_install") == 1;
        title = o.optString("title");
        warnTip = o.optString("warn_tip");
        warnIconType = o.optInt("warn_icon_type");
        nameLabel = o.optString("name_label");
        idCardLabel = o.optString("id_card_label");
        nameHint = o.optString("name_hint");
        idCardHint = o.optString("id_card_hint");
        tip = o.optString("tip");
        foreignLink = DialogContent.from(o.optJSONObject("foreign"));
        helpLink = DialogContent.from(o.optJSONObject("help"));
        closeAction = AntiAction.from(o.optJSONObject("close"));
        commitAction = AntiAction.from(o.optJSONObject("commit"));
        cancelAction = AntiAction.from(o.optJSONObject("cancel"));
        // load is called on the existing objects. With "account" absent it returns early for type
        // and text, so the earlier values stay, while visible is set to false. Parsing once with
        // an account and again without one keeps the old text but hides the row.
        accountButton.load(o.optJSONObject("account"));
        callbackAccountButton.load(o.optJSONObject("callback_account"));
    }

    @Override
    public String toString() {
        return "AuthDialogModel{key='" + key + "', title='" + title + "'}";
    }

    public static class AccountButton extends AntiAction {
        public boolean visible;

        @Override
        void load(JSONObject o) {
            super.load(o);
            // Visible only for "visible": 1, and never for a null object.
            visible = o != null && o.optInt("visible") == 1;
        }
    }
}
