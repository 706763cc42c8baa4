/*
 * Runs the SDK's login, account-switch and relogin flows through one shared instance, and
 * publishes each outcome to a one-shot callback and to any Observers. Each entry point stores the
 * activity, event code, page title and callback in fields, then asks for OAuth info. Depending on
 * runtime config and on whether the game box app is installed, it then hands off to a relay
 * activity, to a one-key login flow or to a web login page at a validated main or backup URL. A
 * usable OAuth user goes through an optional sync, saveUser and an anti-addiction check before
 * finishLogin reports the user and shows a greeting banner. Because these fields are shared,
 * starting a new flow before the last one ends replaces the pending callback.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.MessageDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.UserEventReporter;
import cn.m4399.operate.account.notice.NoticeController;
import cn.m4399.operate.component.BannerManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

/**
 * Extends Observable so that notifyLoginResult can broadcast the resulting UserModel to registered
 * observers after the callback has run.
 */
class AccountLoginManager extends Observable {
    /**
     * Absent means enabled; only disableQuickLogin writes it, and it writes false.
     */
    private static final String KEY_USE_QUICK_LOGIN = "Login.KEY_USE_QUICK_LOGIN";
    /**
     * Eager singleton: every flow reads and writes the same fields below.
     */
    private static final AccountLoginManager INSTANCE = new AccountLoginManager();
    private static final String LABEL_INDEX_URL = "https://sdk-api.example/openapiv2/label-index.html";

    /**
     * Held weakly so the manager does not keep the activity alive; syncAndSave treats a dead or
     * cleared activity as a broken state, and showGreeting's use is inside a catch-all.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Event code given by the caller; finishLogin treats 21, 22, 23 and 24 as an account switch.
     */
    private int actionType;
    /**
     * Title for the web login page; set by login and switchAccount, while relogin leaves the
     * previous value.
     */
    private int titleRes;

    /**
     * Set once notifyLoginResult delivers a result; finishLogin returns early while it is true, so
     * a second finish for the same flow is ignored.
     */
    private boolean callbackCalled;
    /**
     * One-shot: notifyLoginResult clears it before calling it, so later results in the same flow
     * only log a warning.
     */
    private Callback<UserModel> loginCallback;
    /**
     * The successful result kept by onLoginResult, so finishLogin, which may run later from a
     * heartbeat callback, can report it.
     */
    private AlResult<UserModel> lastResult;
    /**
     * The user saveUser replaced; a switch reports its session as logged out.
     */
    private UserModel previousUser = new UserModel();

    static AccountLoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stored login type wins over the switch: "phone" or "quick" returns true even after
     * disableQuickLogin. For any other type the stored flag is used, which defaults to true.
     */
    boolean isQuickLoginEnabled() {
        String loginType = PrefsStore.get("key_login_type", "4399");
        if ("phone".equals(loginType) || "quick".equals(loginType))
            return true;

        return PrefsStore.getBoolean(KEY_USE_QUICK_LOGIN, true);
    }

    /**
     * Failures go straight to the caller. A success is saved as the current user before
     * anti-addiction decides when the login counts as finished.
     */
    private void onLoginResult(final AlResult<UserModel> result) {
        if (!result.success()) {
            notifyLoginResult(result);
            return;
        }
        final UserModel user = result.data();
        lastResult = result;

        saveUser(user);
        // idCardState 3 or 4 together with validateState 1 finishes at once and restarts the guard
        // with true; any other combination restarts it with false and waits for a heartbeat.
        if ((user.idCardState == 3 || user.idCardState == 4) && user.validateState == 1) {
            finishLogin();

            SdkProvider.getInstance().getAntiAddictionGuard().restart(true);
        } else {
            SdkProvider.getInstance().getAntiAddictionGuard().restart(false);
            SdkProvider.getInstance().getAntiAddictionGuard().sendHeartbeatFor(user, new Callback<AccountResult>() {
                @Override
                public void onResult(AlResult<AccountResult> r) {
                    // When a relogin is needed, only a toast is shown and finishLogin is not
                    // called here; a result that is neither case does nothing.
                    if (RealNameHelper.needsRelogin(r)) {
                        ActivityUtils.showToast(r.message());
                    } else if (RealNameHelper.isAccountValid(r)) {
                        finishLogin();
                    }
                }
            });
        }
    }

    /**
     * Sets up the same fields as login, but with the switch title, and asks for OAuth info without
     * the current state.
     */
    void switchAccount(Activity activity, int eventCode, Callback<UserModel> userCallback) {
        callbackCalled = false;
        activityRef = new WeakReference<>(activity);
        actionType = eventCode;
        titleRes = R.string.m4399_ope_account_switch;
        loginCallback = userCallback;

        // In both game-box branches no loading dialog has been shown, so nothing needs dismissing.
        if (SdkProvider.getInstance().getRuntimeConfig().loginConfig.gameBoxFirst) {
            if (AppChecker.isGameCenterInstalled())
                startActionActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            else
                MessageDialog.show(activity, R.string.m4399_ope_index_switch_account_msg);
        } else if (AppChecker.isGameCenterInstalled() && SdkProvider.getInstance().getRuntimeConfig().loginConfig.gameBoxEnabled) {
            startActionActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            // From here on the loading dialog is dismissed by whichever path ends the request: the
            // failure branch below, loginWithUrls or OnekeyLoginCallback.
            final Dialog dialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);

            final OauthRequester requester = new OauthRequester();
            requester.requestOauthInfo(false, new Callback<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> result) {
                    if (result.success()) {
                        OauthModel oauth = result.data();
                        if (isQuickLoginEnabled()) {
                            showOnekeyLogin(activity, dialog, requester, oauth);
                        } else {
                            loginWithUrls(activity, dialog, oauth.webMainUrl, oauth.webBackupUrl, requester);
                        }
                    } else {
                        notifyLoginResult(new AlResult<UserModel>(result));
                        dismissDialog(activity, dialog);
                    }
                }
            });
        }
    }


    /**
     * Opens OperateActivity with a translucent theme on GameBoxFragment, passing the action name
     * for the relay to use.
     */
    private void startActionActivity(Activity activity, String actionName) {
        AbsActivity.createBuilder(activity, OperateActivity.class)
                .setEntryFragment(GameBoxFragment.class)
                .putString("LoginRelayFragment.KEY_ACTION_OAUTH", actionName)
                .setTheme(R.style.m4399_Operate_Theme_Activity_Translucent)
                .start();
    }

    /**
     * Sends the device info, the current user's state and a fixed window key, and parses the reply
     * as AgreementInfo for the caller.
     */
    void loadLabelIndex(final Callback<AgreementInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_window");
        HttpClient.create().url(LABEL_INDEX_URL).params(params).request(AgreementInfo.class, callback);
    }

    void login(final Activity activity, int eventCode, Callback<UserModel> userCallback) {
        callbackCalled = false;
        activityRef = new WeakReference<>(activity);
        actionType = eventCode;
        titleRes = R.string.m4399_ope_account_login;
        loginCallback = userCallback;

        final Dialog dialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        final OauthRequester requester = new OauthRequester();

        // Sends the current state so the server can report that an existing session is still
        // valid.
        requester.requestOauthInfo(true, new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (!result.success()) {
                    notifyLoginResult(new AlResult<UserModel>(result));
                    dismissDialog(activity, dialog);
                    return;
                }

                OauthModel oauth = result.data();
                // A still-valid session skips all login UI; it is relabelled with code 20, which
                // notifyLoginResult passes through unchanged.
                if (oauth.userValid()) {
                    handleOauthResult(new AlResult<>(20, result.success(), result.message(), result.data()));
                    dismissDialog(activity, dialog);
                } else if (SdkProvider.getInstance().getRuntimeConfig().loginConfig.gameBoxFirst) {
                    if (AppChecker.isGameCenterInstalled())
                        startActionActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                    else
                        MessageDialog.show(activity, R.string.m4399_ope_game_box_login);
                    dismissDialog(activity, dialog);
                } else if (AppChecker.isGameCenterInstalled() && SdkProvider.getInstance().getRuntimeConfig().loginConfig.gameBoxEnabled) {
                    startActionActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, dialog);
                } else if (isQuickLoginEnabled()) {
                    showOnekeyLogin(activity, dialog, requester, oauth);
                } else {
                    loginWithUrls(activity, dialog, oauth.webMainUrl, oauth.webBackupUrl, requester);
                }
            }
        });
    }

    /**
     * A valid OAuth user moves on to sync and save. Otherwise the current SDK user is reported
     * logged out without clearing state, and the caller gets an empty UserModel with the original
     * code and message; for example, code 26 from OnekeyLoginCallback reaches the callback as 26
     * with success false.
     */
    void handleOauthResult(AlResult<OauthModel> result) {
        OauthModel oauth = result.data();
        if (oauth != null && oauth.userModel.isValid()) {
            syncAndSave(oauth);
        } else {
            LogoutHelper.logout(SdkProvider.getInstance().getUser(), false);
            notifyLoginResult(new AlResult<>(result, new UserModel()));
        }
    }

    /**
     * Resets callbackCalled, then lets OnekeyVerifyCallback continue; it carries the dialog, OAuth
     * data and requester so a failed switch check can fall back to web login.
     */
    private void showOnekeyLogin(Activity activity, Dialog dialog,
                                 OauthRequester requester, OauthModel oauth) {
        callbackCalled = false;
        QuickLoginFlow flow = new QuickLoginFlow();
        flow.checkQuickLoginSwitch(new OnekeyVerifyCallback(this, flow, activity, dialog,
                oauth, requester));
    }

    /**
     * Reads the user that saveUser just stored, so it must run after onLoginResult has set both
     * that user and lastResult.
     */
    void finishLogin() {
        if (callbackCalled) {
            return;
        }
        final UserModel user = SdkProvider.getInstance().getUser();
        UserEventReporter.notifyInitFinished(user.isValid(), user.toUser());
        // For a switch, the session of the user that saveUser replaced is reported logged out
        // without clearing state; the listener gets true only for code 22.
        if (actionType == 24 || actionType == 22 || actionType == 21 || actionType == 23) {
            LogoutHelper.logout(previousUser, false);
            // Switch to another account.
            OperateCenter.getInstance().getOnInitGlobalListener()
                    .onSwitchUserAccountFinished(actionType == 22, user.toUser());
        }

        // Delivering the result sets callbackCalled, which blocks any further call to this method
        // in the same flow.
        notifyLoginResult(lastResult);
        showGreeting(user);
        NoticeController.getInstance().setNoticeEnabled(true);
    }

    /**
     * Has no effect while the stored login type is "phone" or "quick"; see isQuickLoginEnabled.
     */
    void disableQuickLogin() {
        PrefsStore.put(KEY_USE_QUICK_LOGIN, false);
    }

    void relogin(final Activity activity, final UserModel user, int eventCode, Callback<UserModel>
            userCallback) {
        callbackCalled = false;
        activityRef = new WeakReference<>(activity);
        // An invalid user is reported with BAD straight to the given callback, without touching
        // loginCallback or the observers.
        if (!user.isValid()) {
            userCallback.onResult(new AlResult<UserModel>(AlResult.BAD, user));
            return;
        }
        actionType = eventCode;
        loginCallback = userCallback;

        final OauthRequester requester = new OauthRequester();
        requester.requestOauthWithState(user, new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                final OauthModel oauth = result.data();
                // A failed request or an invalid user logs out the current user with its state
                // cleared and reports an empty UserModel.
                if (oauth == null || !oauth.userModel.isValid()) {
                    LogoutHelper.logout(SdkProvider.getInstance().getUser(), true);
                    notifyLoginResult(new AlResult<>(result, new UserModel()));

                    return;
                }
                // The agreement must be accepted before the user is saved. Code 5 exits the app;
                // any other refusal reports an empty user as not initialized and logs out the
                // OAuth user, and loginCallback is not called on that path.
                AgreementChecker.checkAgreement(activity, new Callback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> r) {
                        if (!r.success()) {
                            if (r.code() == 5) {
                                AppUtils.exitApp(SdkProvider.getInstance().getActivity());
                            } else {
                                UserEventReporter.notifyInitFinished(false, new User());
                                LogoutHelper.logout(oauth.userModel, true);
                            }
                        } else {
                            syncAndSave(oauth);
                        }
                    }
                });
            }
        });
    }

    /**
     * A dead activity is reported as code 3 with an empty UserModel; notifyLoginResult maps 3 to
     * the generic 25.
     */
    private void syncAndSave(final OauthModel oauth) {
        Activity activity = activityRef.get();
        if (!AppChecker.isActivityAlive(activity)) {
            notifyLoginResult(new AlResult<UserModel>(3, false,
                    R.string.m4399_error_broken_state, new UserModel()));
            return;
        }
        // The sync dialog's result, whether success or failure, goes through the same
        // onLoginResult path as a direct login.
        if (oauth.needSync()) {
            new UserSyncHelper().showSyncDialog(activity, oauth, new Callback<UserModel>() {
                @Override
                public void onResult(AlResult<UserModel> result) {
                    onLoginResult(result);
                }
            });
        } else {
            onLoginResult(new AlResult<>(AlResult.OK, oauth.userModel));
        }
    }

    /**
     * Uses the titleRes left by the most recent login or switchAccount.
     */
    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment.builder()
                .fragment(LoginWebFragment.class)
                .title(titleRes)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    private void showGreeting(UserModel user) {
        // Any failure here, including a cleared activity reference, is swallowed so the greeting
        // cannot break a login that has already been reported.
        try {
            final TextView greetingView = (TextView) Sdk.inflateView(R.layout
                    .m4399_ope_banner_login_greeting);
            greetingView.setText(user.greeting);
            // One-shot listener: it removes itself on the first pre-draw, left-aligns text that
            // wraps past one line, and returns false to cancel that one drawing pass.
            greetingView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                    .OnPreDrawListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public boolean onPreDraw() {
                    greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (greetingView.getLineCount() > 1) {
                        greetingView.setGravity(Gravity.LEFT);
                    }
                    return false;
                }
            });
            final BannerManager banner = BannerManager.getInstance().view(greetingView)
                    .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .animation(android.R.style.Animation_Toast)
                    .width(activityRef.get().getResources().getDimensionPixelOffset(R.dimen
                            .m4399_ope_login_banner_width))
                    .duration(1000L);
            // 1000 ms after posting, asks the banner to hide after a further 3000 ms.
            greetingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.hideAfter(3000L);
                }
            }, 1000L);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Captures the old user before replacing it so finishLogin can report that session on a
     * switch; the name goes into the history that requestOauthInfo sends as usernames.
     */
    private void saveUser(UserModel user) {
        previousUser = SdkProvider.getInstance().getUser();
        SdkProvider.getInstance().setUser(user);
        AccountHistory.addHistoryAccount(user.name);
    }

    private void notifyLoginResult(AlResult<UserModel> result) {
        if (loginCallback != null) {
            callbackCalled = true;
            UserModel user = result.data();

            // Unknown error
            int errorCode = 25;
            // Codes 0, 100 and 200 become 16; the listed codes pass through unchanged; every other
            // code, such as 3 or 5, becomes 25.
            switch (result.code()) {
                case 0:
                case 200:
                case 100:
                    errorCode = 16;
                    break;
                case 22:
                case 18:
                case 20:
                case 23:
                case 26:
                case 607:
                case 608:
                    errorCode = result.code();
                    break;
            }
            // Cleared before the call, so a result raised from inside the callback finds no
            // callback and only logs a warning.
            Callback<UserModel> c = loginCallback;
            loginCallback = null;
            // 607 and 608 are always reported as failures, even when the source result succeeded;
            // all other codes keep the source success flag.
            c.onResult(new AlResult<>(errorCode, errorCode == 607
                    || errorCode == 608 ? false : result.success(), result
                    .message(), user));

            // Observers get the same user the callback got, after the callback has returned.
            setChanged();
            notifyObservers(user);
        } else {
            Logger.logErrorIfVisible("WARNING: Login callback is NULL!");
        }
    }

    /**
     * Opens the first URL that validates, trying main before backup; if both fail, the caller gets
     * code 23, which passes through notifyLoginResult. The dialog is dismissed in both cases.
     */
    final void loginWithUrls(final Activity activity, final Dialog dialog, String main,
                             final String backup, OauthRequester requester) {
        requester.validateLoginUrls(main, backup, new Callback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    openLoginWeb(activity, result.data());
                } else {
                    notifyLoginResult(new AlResult<UserModel>(result));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Does nothing if the activity is not alive or the dialog is null; an exception from dismiss
     * is printed rather than thrown.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (!AppChecker.isActivityAlive(activity) ||
                dialog == null) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
