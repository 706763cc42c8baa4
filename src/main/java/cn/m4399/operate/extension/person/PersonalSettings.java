/*
 * Fetches the user's settings entries from the server and shows them in PersonalSettingDialog.
 * requestSettings shows a progress dialog and posts device info, the current user's state and
 * top_bar. When the reply arrives it dismisses the dialog. A successful parsed SettingsResponse
 * goes to the caller's callback; a failure goes to AccountActions.onAuthFailed instead, so the
 * callback only ever sees successes. SettingsResponse splits the body into five optional
 * SettingItem entries, each with a flag recording whether its object was absent.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalSettings {
    private static final String settingUrl = "https://m.gameapi.example/openapiv2/oauth-userSetting.html";

    public static void showSettingDialog(final Activity activity) {
        requestSettings(activity, new Callback<SettingsResponse>() {
            @Override
            public void onResult(AlResult<SettingsResponse> res) {
                // Only reached on success, so res.data() holds the parsed response.
                new PersonalSettingDialog(activity, res.data()).show();
            }
        });
    }

    public static void requestSettings(final Activity activity,
            final Callback<SettingsResponse> callback) {
        // Shown before the request and dismissed in the response callback, whatever the outcome.
        final Dialog dialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);

        Map<String, String> params = new HashMap<String, String>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("top_bar", "1");

        HttpClient.create().url(settingUrl).params(params)
                .request(SettingsResponse.class, new Callback<SettingsResponse>() {
                    @Override
                    public void onResult(AlResult<SettingsResponse> res) {
                        try {
                            // Any exception from dismissing is swallowed, so the result below is
                            // still handled.
                            dialog.dismiss();
                        } catch (Throwable ignored) {
                        }

                        if (res.success()) {
                            callback.onResult(res);
                        } else {
                            // On failure the caller's callback is never invoked.
                            AccountActions.onAuthFailed(activity, res.code(), res.message());
                        }
                    }
                });
    }

    static class SettingsResponse implements ResponseParser {
        SettingItem idCard;
        SettingItem protocol;
        SettingItem protocol2;
        SettingItem phone;
        SettingItem cancel;

        boolean idCardMissing;
        boolean protocolMissing;
        boolean protocol2Missing;
        boolean phoneMissing;
        boolean cancelMissing;

        @Override
        public boolean isSuccess(int status, JSONObject obj) {
            // Success requires a "result" entry and code 200 in the body; the status argument is
            // ignored.
            return new ResponseChecker().require("result")
                    .expect(200, "code").check(obj);
        }

        @Override
        public void parse(JSONObject obj) {
            // An item is allocated even when its JSON object is absent, so these fields are never
            // null after parse. The matching Missing flag tells an empty item from one the server
            // sent: a body without "phone" leaves phone with null strings and phoneMissing true.
            JSONObject item = obj.optJSONObject("idcard");
            idCard = new SettingItem();
            if (item == null) {
                idCardMissing = true;
            } else {
                idCard.parseFrom(item);
            }

            item = obj.optJSONObject("protocol");
            protocol = new SettingItem();
            if (item == null) {
                protocolMissing = true;
            } else {
                protocol.parseFrom(item);
            }

            item = obj.optJSONObject("protocol2");
            protocol2 = new SettingItem();
            if (item == null) {
                protocol2Missing = true;
            } else {
                protocol2.parseFrom(item);
            }

            item = obj.optJSONObject("phone");
            phone = new SettingItem();
            if (item == null) {
                phoneMissing = true;
            } else {
                phone.parseFrom(item);
            }

            item = obj.optJSONObject("cancel");
            cancel = new SettingItem();
            if (item == null) {
                cancelMissing = true;
            } else {
                cancel.parseFrom(item);
            }
        }
    }

    static class SettingItem {
        String label;
        String statusLabel;
        String action;
        String url;
        String toast;
        String urlTitle;

        /**
         * optString without a fallback yields an empty string for absent keys.
         */
        void parseFrom(JSONObject obj) {
            label = obj.optString("label");
            statusLabel = obj.optString("status_label");
            action = obj.optString("action");
            url = obj.optString("url");
            toast = obj.optString("toast");
            urlTitle = obj.optString("url_title");
        }
    }
}
