/*
 * Verifies a real name and ID card number. verifyIdentity first checks the number locally. A valid
 * number whose holder has not yet turned 18 turns off the SDK switch and detours through the
 * OK-window confirm flow in RealNameCallback, whose retry comes back here. Otherwise it posts the
 * encoded name and number, updates the user model from the reply, and sends a heartbeat that
 * decides whether login finishes and the identify dialog closes. IdCardInfo parses the server
 * reply.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.R;
import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class RealNameVerifier {
    private static final String REALNAME_URL = "https://m.gameapi.example/openapiv2/oauth-realname.html";

    static void verifyIdentity(final Activity activity, String realName,
            String idCard, final IdentifyAuthDialog dialog, final DialogInterface cancelDialog, final Callback<IdCardInfo> callback) {
        // The minor check also needs the SDK switch on. Because the switch is turned off before
        // the detour, a call that comes back here while it stays off skips this branch and posts
        // to the server.
        if (isValidIdCard(idCard) && isMinor(idCard)) {
            SdkProvider.getInstance().switches.setEnabled(false);
            retryVerifyIdentity(activity, realName, idCard, dialog, callback);
            return;
        }
        // The loading dialog stays up until the response arrives, whatever the outcome.
        final Dialog loading = new ProgressDialog(activity, R.string.m4399_ope_loading);
        loading.show();
        final UserModel user = SdkProvider.getInstance().getUser();
        // Verify now.
        Map<String, String> map = new HashMap<>();
        map.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        map.put("state", user.state);
        map.put("real_name", ApiHelper.encodeBase64Param("zExv8", realName));
        map.put("id_serial", ApiHelper.encodeBase64Param("UPaGq", idCard));
        HttpClient.create()
                .url(REALNAME_URL)
                .params(map)
                .request(IdCardInfo.class, new Callback<IdCardInfo>() {
                    @Override
                    public void onResult(AlResult<IdCardInfo> result) {
                        loading.dismiss();
                        // On success, the user model gets the new ID state before the heartbeat
                        // runs. On failure, the identify dialog is shown again.
                        if (result.success()) {
                            IdCardInfo info = result.data();
                            user.change(info.idcardState, info.idChecked, info.idEditable, info.validateState);
                            verifyRealNameOnce(dialog);
                        } else {
                            dialog.show();
                        }

                        // The caller is notified on both success and failure, and only after that
                        // is the retry confirm dialog, if there is one, dismissed.
                        callback.onResult(result);
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Digits 6 to 9 give the birth year and digits 10 to 13 the month and day. For example, 2010
     * and 0315 give the adult date 20280315. The holder counts as a minor while today is not after
     * that date and the switch is on. A short or non-numeric number throws inside the try and
     * yields false.
     */
    private static boolean isMinor(String idCard) {
        boolean isMinor = false;
        try {
            int birthYear = Integer.parseInt(idCard.substring(6, 10)) + 18;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String adultTime = birthYear + idCard.substring(10, 14);
            Date date2 = formatter.parse(adultTime);
            Date currentDate = new Date();
            boolean pass = !currentDate.after(date2) && SdkProvider.getInstance().switches.isEnabled();
            if (pass) {
                isMinor = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMinor;
    }

    private static void retryVerifyIdentity(final Activity activity, final String realName, final String idCard, final IdentifyAuthDialog dialog, final Callback<IdCardInfo> callback) {
        AntiDialogHelper.fetchOkWindowConfig(new RealNameCallback(activity, realName, idCard, dialog, callback));
    }

    /**
     * A heartbeat result that needs relogin only shows its message and leaves the dialog open. Any
     * other result resets the popups, finishes login when the account is valid, and dismisses the
     * dialog.
     */
    private static void verifyRealNameOnce(final IdentifyAuthDialog dialog) {
        SdkProvider.getInstance().getAntiAddictionGuard().sendHeartbeat(
                SdkProvider.getInstance().getUser(), false, false,
                new Callback<AccountResult>() {
                    @Override
                    public void onResult(AlResult<AccountResult> result) {
                        if (RealNameHelper.needsRelogin(result)) {
                            ActivityUtils.showToast(result.message());
                        } else {
                            SdkProvider.getInstance().getAntiAddictionGuard().resetPopups();
                            if (RealNameHelper.isAccountValid(result)) {
                                RealNameHelper.finishLogin();
                            }
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * isSuccess accepts only code 200 together with a result object that holds id_info. parse
     * reads id_info from whatever object it is given and leaves every field at its default when
     * id_info is missing.
     */
    public static class IdCardInfo implements ResponseParser {
        private int idcardState;
        private int validateState;
        private boolean idChecked;
        private boolean idEditable;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            JSONObject result = json.optJSONObject("result");
            return json.optInt("code") == 200
                    && result != null && result.optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            JSONObject idInfo = json.optJSONObject("id_info");
            if (idInfo == null) {
                return;
            }
            idcardState = idInfo.optInt("idcard_state");
            idChecked = idInfo.optBoolean("id_checked_real");
            idEditable = idInfo.optBoolean("idcard_editable");
            validateState = idInfo.optInt("validateState");
        }
    }

    /**
     * Check if identity_code is valid, return `true` when both format and check digit are correct.
     */
    private static boolean isValidIdCard(String idCard) {
        // length verify
        if (TextUtils.isEmpty(idCard) || idCard.length() < 18) {
            return false;
        }

        // format verify
        final String pattern = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10"
                + "|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])"
                + "|10|20|30|31)\\d{3}$)";
        // The first alternative is 18 characters long: a six-digit area code not starting with 0,
        // a year from 1800 to 2099, a month from 01 to 12, a day, three digits, and a final digit
        // or X. The second alternative is a 15-digit form.
        boolean matches = idCard.matches(pattern);

        // A non-matching number returns false here, and a matching 18-character one goes on to the
        // check digit.
        if (!matches || idCard.length() != 18) {
            return matches;
        }

        try {
            char[] chars = idCard.toCharArray();
            // Each of the first 17 digits is multiplied by its weight and the products are summed;
            // the sum mod 11 picks the expected last character. For example, a sum of 123 leaves
            // 2, so the last character must be X or x.
            int[] nums = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            // ISO 7064:1983.MOD 11-2 校验码
            String[] checkBits = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
            int count = 0;
            for (int i = 0; i < chars.length - 1; i++) {
                count += Integer.parseInt(String.valueOf(chars[i])) * nums[i];
            }

            char checkChar = chars[chars.length - 1];

            return checkBits[count % 11].toUpperCase().equals(String.valueOf(checkChar).toUpperCase());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
