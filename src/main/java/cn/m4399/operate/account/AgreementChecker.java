/*
 * Decides at startup whether the user must accept the current protocol version and, if so, fetches
 * its text and shows a blocking dialog. checkAgreement compares the version saved under
 * KEY_AUTH_PROTOCOL with the one from the runtime config. When they differ it requests a
 * ProtocolNotice, and ProtocolDialog maps each button's func string to dismissing and reporting
 * through the caller's callback. KEY_NEED_AGREE is set true when the dialog is built and cleared
 * only when the user accepts.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementChecker {

    private static final String PROTOCOL_URL =
            "https://sdk.example/openapiv2/protocol-notice.html";
    static final String KEY_AUTH_PROTOCOL = "key_auth_agreement_protocol";
    public static final String KEY_NEED_AGREE = "key_need_agree";

    // 启动协议检测
    static void checkAgreement(final Activity activity, final Callback<Void> callback) {
        String requestVersion = PrefsStore.get(KEY_AUTH_PROTOCOL, "");
        // 后台配置的当前协议版本号
        String serverVersion = SdkProvider.getInstance().getRuntimeConfig().agreement.version;

        // An empty or outdated saved version triggers a request that also sends that saved
        // version; a matching one reports OK at once without any network access.
        if (TextUtils.isEmpty(requestVersion) || !requestVersion.equals(serverVersion)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
            params.put("type", "1");
            params.put("protocol", requestVersion);
            HttpClient.create().url(PROTOCOL_URL).params(params).request(ProtocolNotice.class,
                    new Callback<ProtocolNotice>() {
                        @Override
                        public void onResult(AlResult<ProtocolNotice> result) {
                            // A failed request does not block the caller: it is treated like
                            // having no new protocol and reports OK.
                            if (result.success()) {
                                new ProtocolDialog(activity, result.data(), callback).show();
                            } else {
                                callback.onResult(AlResult.OK);
                            }
                        }
                    });
        } else {
            callback.onResult(AlResult.OK);
        }
    }

    /**
     * Response body for the protocol request: a title, a content text and up to two buttons, each
     * with a display name and a func action string.
     */
    private static class ProtocolNotice implements ResponseParser {
        private String title;
        private String content;
        private String firstButtonName;
        private String firstButtonFunc;
        private String secondButtonName;
        private String secondButtonFunc;

        {
            firstButtonName = "";
            secondButtonName = "";
        }

        @Override
        public boolean isSuccess(int httpCode, JSONObject jsonData) {
            // Valid only when the "code" field is 200 and a "result" field is present.
            return new ResponseChecker()
                    .expect(200, "code")
                    .require("result")
                    .check(jsonData);
        }

        @Override
        public void parse(JSONObject jsonData) {
            title = jsonData.optString("title");
            content = jsonData.optString("content");
            JSONArray buttons = jsonData.optJSONArray("buttons");
            if (buttons == null) {
                return;
            }
            // With two or more buttons the first two fill the positive and negative slots and
            // extras are ignored; a single button fills only the negative slot, leaving the
            // positive one with an empty name and a null func.
            if (buttons.length() > 1) {
                JSONObject button = buttons.optJSONObject(0);
                JSONObject button2 = buttons.optJSONObject(1);
                firstButtonName = button.optString("name");
                firstButtonFunc = button.optString("func");
                secondButtonName = button2.optString("name");
                secondButtonFunc = button2.optString("func");
            } else if (buttons.length() > 0) {
                JSONObject button = buttons.optJSONObject(0);
                secondButtonName = button.optString("name");
                secondButtonFunc = button.optString("func");
            }
        }
    }

    /**
     * Non-cancelable dialog showing the notice; it also acts as the click listener for labels in
     * its title and content.
     */
    private static class ProtocolDialog extends ActionDialog implements Callback<String> {
        private final ProtocolNotice notice;

        @Override
        protected void initEvents() {
            AlignTextView title = findViewById(R.id.m4399_ope_id_atv_title);
            AlignTextView content = findViewById(R.id.m4399_ope_id_atv_content);
            title.updateLabel(notice.title, R.color.m4399_ope_color_333333, 4.5f, 16);
            content.updateLabel(notice.content, R.color.m4399_ope_color_666666, 2.0f, 14);

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
        }

        private static void handleProtocolClick(
                String action, DialogInterface dialog, Callback<Void> callback) {
            // Unknown or null actions do nothing; the dialog cannot be cancelled, so it stays open.
            if (action == null) {
                return;
            }
            // "ok" saves the server version and clears KEY_NEED_AGREE before reporting OK.
            // "cancel" also saves the version, so the same version is not asked again, but leaves
            // KEY_NEED_AGREE set and fails with code TYPE_LOGIN. "kill_process" saves nothing and
            // fails with code 5, which DialogResultCallback and ReLoginResultCallback treat as
            // exit.
            switch (action) {
                case "ok":
                    dialog.dismiss();
                    PrefsStore.put(KEY_AUTH_PROTOCOL,
                            SdkProvider.getInstance().getRuntimeConfig().agreement.version);
                    PrefsStore.put(KEY_NEED_AGREE, false);
                    callback.onResult(AlResult.OK);
                    break;
                case "kill_process":
                    dialog.dismiss();
                    callback.onResult(new AlResult<>(5, false,
                            R.string.m4399_ope_quit_game));
                    break;
                case "cancel":
                    dialog.dismiss();
                    PrefsStore.put(KEY_AUTH_PROTOCOL,
                            SdkProvider.getInstance().getRuntimeConfig().agreement.version);
                    callback.onResult(new AlResult<>(AccountActions.TYPE_LOGIN, false,
                            R.string.m4399_ope_account_login_disagreement));
                    break;
            }
        }

        private ProtocolDialog(
                final Activity activity,
                final ProtocolNotice notice,
                final Callback<Void> callback) {
            // Button labels are parsed as HTML; each click routes the matching func through
            // handleProtocolClick with the caller's callback.
            super(activity, new AbsDialog.DialogParams()
                    .setLayout(R.layout.m4399_ope_atv_confirm_dialog)
                    .setCancelable(false)
                    .setPositiveButton(Html.fromHtml(notice.firstButtonName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleProtocolClick(notice.firstButtonFunc, dialog, callback);
                                }
                            })
                    .setNegativeButton(Html.fromHtml(notice.secondButtonName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleProtocolClick(notice.secondButtonFunc, dialog, callback);
                                }
                            })
                    .setWidthRes(R.dimen.m4399_dialog_width_medium));
            setOwnerActivity(activity);
            this.notice = notice;
            // Marked as pending agreement as soon as the dialog is constructed, before it is
            // shown.
            PrefsStore.put(KEY_NEED_AGREE, true);
        }

        @Override
        public void onResult(AlResult<String> result) {
            // A label click passes the tapped label's data to LabelClickHandler together with the
            // owner activity set in the constructor.
            LabelClickHandler
                    .handle(getOwnerActivity(), this, result.data());
        }
    }
}
