/*
 * Entry points for account operations, mostly delegating to SdkProvider and AccountLoginManager.
 * The two agreement-aware methods hand a ShowDialogCallback or ReLoginDialogCallback to
 * loadLabelIndex. That callback then either shows an AgreementDialog or goes straight to login or
 * account switching. Server-error handling runs only while a user is logged in: it closes dialogs,
 * passes false to setProtocolAgreed and toasts the message on the UI thread. setServer2 validates
 * a server id before storing it on the current user.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;

/**
 * Actions for an account, such as login and logout.
 */
public class AccountActions {
    /**
     * Also used by AgreementChecker as the failure code when the user declines the protocol.
     */
    public static final int TYPE_LOGIN = 1;

    private static final String NUMERIC_PATTERN = "[0-9]+";
    public static final int CODE_SERVER_ERROR = 10;
    public static final int CODE_GAMEBOX_ERROR = 20;
    public static final int CODE_AUTH_FAILED = 21;
    public static final int CODE_NEED_PROTOCOL = 22;
    public static final int CODE_NEED_VERIFY = 23;
    /**
     * Reported by DialogResultCallback and ReLoginResultCallback when the agreement dialog ends in
     * neither success nor code 5.
     */
    public static final int CODE_LOGOUT = 24;

    public static void logout() {
        SdkProvider.getInstance().logout();
    }

    // Shows the agreement dialog if needed, then switches the account.
    public static void reloginAfterAgreement(Activity activity, int type, Callback<UserModel>
            callback) {
        AccountLoginManager.getInstance().loadLabelIndex(
                new ReLoginDialogCallback(activity, type, callback));
    }

    // Shows the agreement dialog if needed, then logs in.
    public static void loginAfterAgreement(Activity activity, int type, Callback<UserModel>
            callback) {
        AccountLoginManager.getInstance().loadLabelIndex(
                new ShowDialogCallback(activity, type, callback));
    }

    /**
     * 获取当前 SDK 中玩家信息
     */
    public static User currentUser() {
        return SdkProvider.getInstance().getUser().toUser();
    }

    public static void loginWithUserModel(Activity activity, UserModel user, int type,
                                          Callback<UserModel>
                                                  callback) {
        AccountLoginManager.getInstance().relogin(activity, user, type, callback);
    }

    public static void setProtocolAgreed(boolean yes) {
        // Only forwards the flag to LogoutHelper.logoutCurrentUser; onAuthFailed passes false.
        LogoutHelper.logoutCurrentUser(yes);
    }

    public static void onAuthFailed(final Activity activity, int code, final String message) {
        // Nothing happens when no user is logged in, and only the four listed codes act; any other
        // code is ignored.
        if (SdkProvider.getInstance().isLoggedIn()) {
            if (code == 606 || code == 607 || code == 608 || code == 609) {
                // Posted with runOnUiThread so the broadcast, the flag change and the toast run on
                // the UI thread whatever thread calls this.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.sendCloseBroadcast(activity);
                        setProtocolAgreed(false);
                        ActivityUtils.showToast(message);
                    }
                });
            }
        }
    }

    public static void showLoginDialog(final Activity activity, int code, String msg, final
    JSONArray array) {
        if (SdkProvider.getInstance().isLoggedIn()) {
            // Code 104 reuses the 606 handling with an empty toast, then shows a dialog titled msg
            // whose only button, labeled from the first array entry's "name", exits the app; any
            // other code goes to onAuthFailed unchanged.
            if (code == 104) {
                onAuthFailed(activity, 606, "");
                new ConfirmDialog(activity, new AbsDialog.DialogParams()
                        .setTitle(msg)
                        .setNegativeButton(array.optJSONObject(0).optString("name"), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AppUtils.exitApp(activity);
                                    }
                                })).show();
            } else {
                onAuthFailed(activity, code, msg);
            }
        }
    }

    public static void setServer2(String server) {
        // Accepts digit-only strings of at most 10 characters except exactly "0": "12" and "00"
        // pass, while "0", "a1" and an 11-digit id fail and only show the error toast.
        if (!"0".equals(server) && server.matches(NUMERIC_PATTERN) && server.length() <= 10) {
            SdkProvider.getInstance().getUser().setServer(server);
        } else {
            ActivityUtils.showToastResource(R.string.m4399_ope_api_account_server_error);
        }
    }
}
