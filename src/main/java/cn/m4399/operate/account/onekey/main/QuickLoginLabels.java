/*
 * Loads and caches the server's labels for the quick-login screen: up to two button names with
 * urls, a privacy array, and whether the agreement box starts checked. loadLabels serves the
 * cached LabelConfig for three minutes after it was parsed. Otherwise it posts device info and
 * user state to the oauth endpoint and keeps only successful results. getPrivacyArray,
 * isAgreementChecked and bindLabels read the cache, so they need a successful load first or they
 * throw NullPointerException.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLoginLabels {
    private static final String OAUTH_URL = "https://m.api.example/openapiv2/oauth-oneKeyEnter.html";
    /**
     * Null until the first successful load; a failed reload keeps the previous value.
     */
    private QuickLoginLabels.LabelConfig labels;

    @NonNull
    public JSONArray getPrivacyArray() {
        return labels.privacyArray == null ? new JSONArray() : labels.privacyArray;
    }

    public void loadLabels(final Callback<QuickLoginLabels.LabelConfig> callback) {
        // A cached result is delivered synchronously with AlResult.OK.
        if (labels != null && labels.isNotExpired()) {
            Logger.logDebug("Use cached quick login labels: %s", labels);
            callback.onResult(new AlResult<>(AlResult.OK, labels));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("top_bar", "1");

        HttpClient.create()
                .url(OAUTH_URL)
                .params(params)
                .request(LabelConfig.class, new Callback<LabelConfig>() {
                    @Override
                    public void onResult(AlResult<LabelConfig> result) {
                        if (result.success()) {
                            // Only a success replaces the cache, but every result, success or not,
                            // is passed on to the caller.
                            labels = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    /**
     * Returns without change when the activity lacks either label view; when both exist, the
     * divider view has to exist too.
     */
    public void bindLabels(Activity context) {
        TextView left = (TextView) context.findViewById(R.id.m4399_ope_extra_login_left);
        TextView right = (TextView) context.findViewById(R.id.m4399_ope_extra_login_right);
        if (left == null || right == null) {
            return;
        }

        QuickLoginLabels.LabelConfig label = labels;
        boolean showLeft = !TextUtils.isEmpty(label.nameLeft);
        if (showLeft) {
            left.setText(label.nameLeft);
        }
        left.setVisibility(showLeft ? View.VISIBLE : View.GONE);

        boolean showRight = !TextUtils.isEmpty(label.nameRight);
        if (showRight) {
            right.setText(label.nameRight);
        }
        right.setVisibility(showRight ? View.VISIBLE : View.GONE);

        View divide = context.findViewById(R.id.m4399_ope_id_line);
        // Example: a left name with an empty right name shows the left label and hides both the
        // right label and the divider.
        divide.setVisibility(showRight && showLeft ? View.VISIBLE : View.GONE);
    }

    public static class LabelConfig implements ResponseParser {
        public String nameLeft;
        public String urlLeft;
        public String nameRight;
        public String urlRight;
        public JSONArray privacyArray;
        public boolean agreementChecked;

        /**
         * Epoch millis after which loadLabels fetches again; it stays 0 until parse runs, so an
         * unparsed config counts as expired.
         */
        private long expiredAt;

        boolean isNotExpired() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public boolean isSuccess(int t_code, JSONObject result) {
            // Expects 200 in code, unlike ClientConfig's 100, and requires result.
            return new ResponseChecker().expect(200, "code").require("result").check(result);
        }

        @Override
        public void parse(JSONObject result) {
            // The first two button entries fill left and right, later entries are ignored, and an
            // absent array leaves both names null; each entry has to be a JSON object, since
            // optJSONObject returns null otherwise.
            JSONArray array = result.optJSONArray("buttons");
            if (array != null) {
                int length = array.length();
                if (length > 0) {
                    nameLeft = array.optJSONObject(0).optString("name");
                    urlLeft = array.optJSONObject(0).optString("url");
                }
                if (length > 1) {
                    nameRight = array.optJSONObject(1).optString("name");
                    urlRight = array.optJSONObject(1).optString("url");
                }
            }

            // Only the value 1 means checked; a missing field or any other value gives false.
            agreementChecked = result.optInt("agreement_checked", 0) == 1;

            // Null when absent; getPrivacyArray substitutes an empty array.
            privacyArray = result.optJSONArray("privacies");

            // 3 * 60 * 1000 = 180000 ms, so the cache lasts three minutes from parse time.
            expiredAt = System.currentTimeMillis() + 3 * 60 * 1000;
        }

        @Override
        @NonNull
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacyArray +
                    '}';
        }
    }
}
