/*
 * Sends play-time heartbeats for a user to the anti-addiction endpoint and checks the response
 * signature. The parsed AccountResult then becomes token, interval and popup updates pushed
 * through the AgaCallback controller. Every send goes through sendHeartbeat, which remembers the
 * user, the token flag and the callback so a retry button can repeat the request. A response
 * either reaches handleResult (the caller's callback, then handleResponse and handleCode) or
 * handleFailure, which reports code 3 and may raise a configurable retry or exit dialog. The
 * controller reads blocked and dialogShowing to stop counting play time while such popups are up.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.FileMd5;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private static final String HEARTBEAT_URL =
            "https://apps.gamesdk.example/online/heartbeat";
    private final AgaCallback controller;
    private boolean useToken;
    private UserModel user;
    /**
     * True from the moment the exit dialog is shown until the next response or failure dismisses
     * it in handleCode.
     */
    boolean dialogShowing;
    /**
     * Set while a blocking dialog from the server is up. Cleared by flushPending, resetState or
     * setBlocked.
     */
    boolean blocked;
    /**
     * Empty until a response carries a token. Cleared on a uid change, by resetState, or by code
     * 402.
     */
    private String token = "";
    /**
     * Count of failed or unrecognised responses. It is capped at health.failTimes and reset by any
     * code from 100 to 203.
     */
    private int failCount;
    /**
     * Lets the non-force-close 202 branch handle its dialogs and countdown only once until
     * resetState.
     */
    private boolean dialogHandled;
    /**
     * Bubble held back while a blocking dialog is up, and shown later by flushPending.
     */
    private BubbleInfo pendingPopup;
    /**
     * Heartbeat period in seconds; the controller posts a heartbeat whenever its counter crosses a
     * multiple of it. It is read from the runtime config at construction, so that config must
     * already be loaded.
     */
    int intervalSeconds = getProvider().getRuntimeConfig().fcm.intervalSeconds;
    /**
     * -1 means that no user is tracked.
     */
    private long lastUid = -1L;
    private ExitConfirmDialog exitDialog;
    private Callback<AccountResult> resultCallback;

    HeartbeatManager(AgaCallback callback) {
        this.controller = callback;
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    void requestHeartbeat(UserModel user, boolean useToken, boolean isRelogin,
                          Callback<AccountResult> callback) {
        this.sendHeartbeat(user, useToken, isRelogin, callback);
    }

    void resetState() {
        this.token = "";
        this.lastUid = -1L;
        this.blocked = false;
        this.pendingPopup = null;
        this.dialogHandled = false;
    }

    String getLastUid() {
        return String.valueOf(this.lastUid);
    }

    /**
     * Returns true only for a non-empty uid that differs from the tracked one. That uid then
     * becomes tracked, and the token is cleared so the previous user's token is not sent.
     */
    boolean checkUidChanged() {
        String uid = getProvider().getUser().uid;
        Logger.logErrorIfVisible("olduid=%s,newUID=%s", this.lastUid, uid);
        if (TextUtils.isEmpty(uid)) {
            return false;
        }

        long newUid = Long.parseLong(uid);
        if (this.lastUid == newUid) {
            return false;
        }

        this.lastUid = newUid;
        this.token = "";
        return true;
    }

    private void resetOwner() {
        this.controller.onDestroy();
    }

    void sendCurrentHeartbeat() {
        // Periodic heartbeat: sends the stored token and passes false as the loop flag, so the
        // failure dialog waits for failTimes failures.
        this.sendHeartbeat(getProvider().getUser(), true, false, null);
    }

    void sendHeartbeatFor(UserModel user, Callback<AccountResult> callback) {
        // Sends without a token and passes true as the loop flag, so every failure shows the
        // failure dialog.
        this.sendHeartbeat(user, false, true, callback);
    }

    private void sendHeartbeat(UserModel user, boolean useToken, final boolean isRelogin,
                               Callback<AccountResult> callback) {
        OperateConfig c = OperateCenter.getInstance().getConfig();
        // Without a game config nothing is sent and the callback is never called.
        if (null == c) {
            return;
        }

        this.user = user;
        this.useToken = useToken;
        // Kept so that onConfirmAction can repeat this exact request on retry.
        this.resultCallback = callback;
        // The duration sent is the controller's status, which is its accumulated play seconds
        // since the watch started.
        HttpClient.create()
                .url(HEARTBEAT_URL)
                .param("token", useToken ? this.token : "")
                .param("gid", c.getGameKey())
                .param("uid", user.uid)
                .param("duration", "" + this.controller.getStatus())
                .param("version", "2")
                .param("sdk_version", SdkProvider.getVersion())
                .param("ptid", getProvider().getRuntimeConfig().fcm.partnerId)
                .param("rich_text_tip", "1")
                .param("access_token", user.accessToken)
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        ApiResponse response = result.data();
                        // A null payload counts as a failure.
                        if (null == response) {
                            handleFailure(isRelogin);
                            return;
                        }

                        JSONObject json = response.json();
                        String sign = json.optString("sign");
                        // An unsigned response is accepted only when the runtime config turns off
                        // the signature check.
                        if (TextUtils.isEmpty(sign)) {
                            if (getProvider().getRuntimeConfig().fcm.skipSignCheck) {
                                handleResult(result.success(), json);
                            } else {
                                handleFailure(isRelogin);
                            }
                            return;
                        }

                        // The signature covers the raw text minus the sign member. Newlines and
                        // tabs are removed first so the text matches its signed form.
                        String responseText = response.text()
                                .replaceAll("\n", "").replaceAll("\t", "");
                        if (!responseText.startsWith("{\"sign") && !responseText.contains(",\"sign")) {
                            handleFailure(isRelogin);
                            return;
                        }

                        // Example: for {"code":200,"sign":"abc"}, start points at ,"sign and the
                        // cut runs to the end of abc", leaving {"code":200}. When the text starts
                        // with {"sign, the cut starts at 0 and also removes the opening brace.
                        int start = responseText.startsWith("{\"sign") ?
                                0 : responseText.indexOf(",\"sign");
                        String signT = sign + "\"";
                        String signPlain = responseText.
                                replace(responseText.substring(start, responseText.indexOf(signT) +
                                        signT.length()), "");
                        // The remainder, with the configured signKey appended, must hash through
                        // FileMd5.md5 to the sign value; any mismatch goes to handleFailure.
                        if (sign.equals(FileMd5.md5(signPlain +
                                getProvider().getRuntimeConfig().fcm.signKey))) {
                            handleResult(result.success(), json);
                        } else {
                            handleFailure(isRelogin);
                        }
                    }
                });
    }

    /**
     * Order matters here. The caller's callback sees the result before the token, interval and
     * popups are updated. handleCode then dismisses any exit dialog and either resets or raises
     * the failure count.
     */
    private void handleResult(boolean success, JSONObject json) {
        AccountResult result = new AccountResult();
        JSONObject resultJson = json.optJSONObject("result");
        if (null != resultJson) {
            result.parse(resultJson);
        }

        // Get "message" and "code" in response
        String message = json.optString("message", "success");
        // A missing code reads as 0, which handleCode treats as a failure.
        int code = json.optInt("code");
        AlResult<AccountResult> ret = new AlResult<AccountResult>(
                new AlResult<Void>(code, success, message), result);

        if (null != resultCallback) {
            resultCallback.onResult(ret);
        }
        handleResponse(ret);
        // showPopup from the server decides whether the failure dialog is suppressed. The loop
        // flag is always false here.
        handleCode(result.showPopup, false, code);
    }

    private void handleFailure(boolean isRelogin) {
        // Signature failures and network failures share code 3 and a sign-validation message.
        AlResult<AccountResult> errorResult = new AlResult<AccountResult>(
                3, false,
                R.string.m4399_ope_anti_sign_validate_failure);
        if (null != resultCallback) {
            resultCallback.onResult(errorResult);
        }

        // The interval falls back to the configured value, so an interval supplied by the server
        // does not outlive a failed request.
        this.intervalSeconds = getProvider()
                .getRuntimeConfig().fcm.intervalSeconds;
        this.handleCode(false, isRelogin, errorResult.code());
    }

    /**
     * Called when a blocking popup is closed. It unblocks counting, shows the bubble that was held
     * back, then lets the controller show any pending notice.
     */
    void flushPending(Map<String, Object> configured) {
        this.blocked = false;
        if (this.pendingPopup != null) {
            this.controller.showNotice(this.pendingPopup, configured);
        }
        this.pendingPopup = null;
        this.controller.onHide();
    }

    /**
     * When there is a popup item, a bubble and no token yet, only the first of dialog, authDialog,
     * reviewDialog or authInfo is shown and the bubble is held back. Otherwise every item present
     * is shown.
     */
    private void handleDialogs(AccountResult result) {
        // Whether exists tips flowed by dialogs?
        if ((result.dialog != null || result.authDialog != null
                || result.reviewDialog != null || null != result.authInfo) &&
                null != result.bubble && this.token.isEmpty()) {
            this.pendingPopup = result.bubble;
            if (null != result.dialog) {
                this.blocked = true;
                this.controller.showDialog(result.dialog, result.extras);
            } else if (null != result.authDialog) {
                this.blocked = true;
                this.controller.showPrompt(result.authDialog, result.extras);
            } else if (null != result.reviewDialog) {
                this.blocked = true;
                this.controller.showVerify(result.reviewDialog, result.extras);
            } else {
                // authInfo is shown without blocking counting.
                this.controller.showAuth(result.authInfo, result.extras);
            }
        } else {
            if (null != result.dialog) {
                this.blocked = true;
                this.controller.showDialog(result.dialog, result.extras);
            }
            if (null != result.authDialog) {
                this.blocked = true;
                this.controller.showPrompt(result.authDialog, result.extras);
            }
            if (null != result.reviewDialog) {
                this.blocked = true;
                this.controller.showVerify(result.reviewDialog, result.extras);
            }
            // Without authInfo, the controller clears its current popup.
            if (null == result.authInfo) {
                this.resetOwner();
            } else {
                this.controller.showAuth(result.authInfo, result.extras);
            }
            // blocked may still be true from an earlier response, in which case the bubble is held
            // back as well.
            if (this.blocked) {
                this.pendingPopup = result.bubble;
            } else {
                if (null != result.bubble) {
                    this.controller.showNotice(result.bubble, result.extras);
                }

                this.controller.onHide();
            }
            return;
        }

        // Reached only from the first branch.
        if (null == result.authInfo) {
            this.resetOwner();
        }
    }

    /**
     * Reports the cached play duration at once, then resets the cached counter to 0.
     *
     * @param duration The cached play duration.
     */
    private void reportDuration(int duration) {
        OperateConfig c = OperateCenter.getInstance().getConfig();
        if (null == c) {
            return;
        }

        // Runs from handleResponse while this.token is still empty, so this report carries an
        // empty token. The rich_text_tip flag is not sent.
        HttpClient.create().url(HEARTBEAT_URL)
                .param("token", this.token)
                .param("gid", c.getGameKey())
                .param("uid", user.uid)
                .param("duration", "" + duration)
                .param("version", "2")
                .param("sdk_version", SdkProvider.getVersion())
                .param("ptid", getProvider().getRuntimeConfig().fcm.partnerId)
                .param("access_token", user.accessToken)
                .request(AccountResult.class,
                        new Callback<AccountResult>() {
                            @Override
                            public void onResult(AlResult<AccountResult> result) {
                                // The counter is zeroed whether the report succeeded or not.
                                CounterStore.setCount(getLastUid(), 0);
                            }
                        }
                );
    }

    private void handleResponse(AlResult<AccountResult> ret) {
        AccountResult result = ret.data();

        // A new token triggers a one-off report of the seconds cached before any token existed.
        if (null != result && !TextUtils.isEmpty(result.token)) {
            int duration = CounterStore.getCount(this.getLastUid());
            // No token yet, but a duration was cached: report it now.
            if (TextUtils.isEmpty(this.token) && duration > 0) {
                this.reportDuration(duration);
            }

            this.token = result.token;
        }
        // Only a positive value that differs from the current one replaces the interval.
        if (null != result && result.intervalSeconds > 0 && result.intervalSeconds != intervalSeconds) {
            Logger.logErrorIfVisible("interval update =%s", this.intervalSeconds);
            this.intervalSeconds = result.intervalSeconds;
        }

        switch (ret.code()) {
            // Code 100 ends the session: the countdown is stopped, the status is set to -1 and
            // heartbeat state is reset.
            case 100:
                this.controller.close();
                this.controller.onHide();
                this.resetOwner();
                break;
            case 200:
                this.controller.onHide();
                this.resetOwner();
                break;
            case 202:
                if (null == result) {
                    this.controller.onHide();
                    this.resetOwner();
                    break;
                }

                // Without forceClose, dialogs and the countdown start only once per session.
                if (null == result.dialog || !result.dialog.forceClose) {
                    if (!this.dialogHandled) {
                        if (null != result.nextDialog && null != result.nextCallback) {
                            this.controller.showDialogWithResult(result.nextDialog,
                                    result.extras, result.nextCallback,
                                    result.countdownSeconds);
                        }
                        this.handleDialogs(result);
                        this.dialogHandled = true;
                    }
                } else {
                    // close resets heartbeat state, which clears blocked. blocked is therefore set
                    // again after it, so the forced dialog stops counting.
                    this.controller.close();
                    this.controller.showDialog(result.dialog, result.extras);
                    this.blocked = true;
                    this.resetOwner();
                }
                break;
            case 203:
                // This early return, like the one for 201, skips the counter reset below, so the
                // cached seconds are kept.
                if (null == result) {
                    this.resetOwner();
                    return;
                }

                this.handleDialogs(result);
                // Any running countdown is stopped after the dialogs are shown.
                this.controller.onShow();
                break;
            case 201:
                if (null == result) {
                    this.controller.onHide();
                    this.resetOwner();
                    return;
                }

                this.handleDialogs(result);
                break;
            case 402:
                // Drop the current token.
                this.token = "";
                break;
            default:
                break;
        }

        // Reset the cached play duration of the current user.
        CounterStore.setCount(this.getLastUid(), 0);
    }

    /**
     * Any open exit dialog is dismissed first, so a new result or failure never stacks a second
     * one.
     */
    private void handleCode(boolean buttonAvailable, boolean onLoop, int code) {
        if (null != exitDialog) {
            exitDialog.dismiss();
            this.dialogShowing = false;
        }

        switch (code) {
            // Codes 100 to 203 count as success and clear the failure count. Every other code,
            // including 402 and failure code 3, goes to maybeShowPopup.
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                this.failCount = 0;
                break;
            default:
                this.maybeShowPopup(buttonAvailable, onLoop);
                break;
        }
    }

    private void maybeShowPopup(boolean available, boolean onLoop) {
        ConfigModel.HealthConfig prompt = getProvider().getRuntimeConfig().health;
        // With the health prompt switched off, login is finished and no dialog appears.
        if (!prompt.switched) {
            RealNameHelper.finishLogin();
            return;
        }

        if (available) {
            return;
        }

        if (this.failCount < getProvider().getRuntimeConfig().health.failTimes) {
            this.failCount += 1;
        }
        // Example with failTimes 3 outside the loop: failures one and two return here and the
        // third shows the dialog. The count stays capped at 3, so each later failure shows it too
        // until a success resets it.
        if (!onLoop && this.failCount != prompt.failTimes) {
            return;
        }

        // With no configured buttons, the dialog shows with null labels and events. Two or more
        // buttons use the first as confirm and the second as cancel. Exactly one gives only a
        // confirm button, and an empty array shows nothing.
        if (null == prompt.buttons) {
            this.showConfirm(onLoop, null, null, null, null);
        } else if (prompt.buttons.length > 1) {
            String confirm = null, confirmEvent = null;
            String cancel = null, cancelEvent = null;
            ConfigModel.HealthConfig.ButtonEntity confirmButton = prompt.buttons[0];
            ConfigModel.HealthConfig.ButtonEntity cancelButton = prompt.buttons[1];
            if (null != confirmButton) {
                confirm = confirmButton.name;
                confirmEvent = confirmButton.action;
            }
            if (null != cancelButton) {
                cancel = cancelButton.name;
                cancelEvent = cancelButton.action;
            }
            this.showConfirm(onLoop, confirm, cancel, confirmEvent, cancelEvent);
        } else if (prompt.buttons.length > 0) {
            String event = null;
            String left = null;
            ConfigModel.HealthConfig.ButtonEntity button = prompt.buttons[0];
            if (null != button) {
                left = button.name;
                event = button.action;
            }
            this.showConfirm(onLoop, left, null, event, null);
        }
    }

    private void showConfirm(final boolean onLoop, String confirm, String cancel,
                             final String confirmEvent, final String cancelEvent) {
        // The dialog is stored so handleCode can dismiss it on the next result. dialogShowing is
        // set only once the dialog is actually shown.
        final ConfigModel.HealthConfig prompt = getProvider().getRuntimeConfig().health;
        (this.exitDialog = new ExitConfirmDialog(getProvider().getActivity(),
                new AbsDialog.DialogParams()
                        .setTitle(prompt.title)
                        .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onConfirmAction(onLoop, confirmEvent, dialog);
                            }
                        })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onConfirmAction(onLoop, cancelEvent, dialog);
                            }
                        }), prompt.content))
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        dialogShowing = true;
                    }
                });
        this.exitDialog.show();
    }

    private void onConfirmAction(boolean onLoop, String event, DialogInterface dialog) {
        // retry repeats the last request with its stored user, token flag and callback. exit_popup
        // only closes the dialog. kill_process destroys the guard, then exits the app. Other
        // events do nothing.
        switch (event) {
            case "retry":
                sendHeartbeat(user, useToken, onLoop, resultCallback);
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                getProvider().getAntiAddictionGuard().destroy();
                AppUtils.exitApp(getProvider().getActivity());
                break;
            default:
                break;
        }
    }

    private static class ExitConfirmDialog extends ConfirmDialog {
        public ExitConfirmDialog(Activity context, AbsDialog.DialogParams params,
                                 CharSequence content) {
            super(context, params, content);
        }

        @Override
        public void dismiss() {
            // Closing is delayed by 800 ms on a Handler bound to the calling thread's looper, so
            // dialogShowing is cleared before the window is actually gone.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ExitConfirmDialog.super.dismiss();
                }
            }, 800L);
        }
    }
}
