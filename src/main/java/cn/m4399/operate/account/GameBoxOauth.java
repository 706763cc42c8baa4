/*
 * Runs login through the external game center app: launchGameBox starts it for a result, and
 * onGameBoxResult turns the returned refresh token and uid into an OauthModel through
 * SdkProvider.oauthLogin. When the model asks for verification, a verify dialog runs and its
 * answer is posted with the refresh token to URL_REFRESH_TOKEN. That response goes back through
 * handleOauthResult, so verification can be asked for again. Outcomes go to
 * AccountLoginManager.handleOauthResult and the host activity is then finished; a result code
 * other than OK or CANCELED, or OK with no data, is only reported as an event.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.HttpClient;

class GameBoxOauth {
    static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";
    private static final int REQUEST_CODE_GAMEBOX = 520;
    private static final String URL_REFRESH_TOKEN =
            "https://sdk.example/openapiv2/oauth-getinfobyrefresh.html";

    void launchGameBox(Fragment fragment, String action) {
        // The package restricts the action to the game center app; the extras carry app, game,
        // device, channel and current user identifiers.
        Intent launcher = new Intent(action);
        launcher.setPackage("com.m4399.gamecenter");
        SdkProvider provider = SdkProvider.getInstance();

        launcher.putExtra("client_id", provider.getRuntimeConfig().app.clientId);
        launcher.putExtra("game_id", provider.getRuntimeConfig().game.gameId);
        launcher.putExtra("device_id", provider.getDeviceId());
        launcher.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        launcher.putExtra("channel", provider.getChannelId());
        launcher.putExtra("uid", provider.getUser().uid);

        final Activity activity = fragment.getActivity();

        Logger.logDebug("Use GameBox Intent, action=[%s], extra=[%s]",
                launcher.getAction(), launcher.getExtras());

        // Nothing is launched for a dead activity; only an error is logged, so no result will
        // arrive.
        if (AppChecker.isActivityAlive(activity)) {
            try {
                // Started from the fragment, so the result arrives at the fragment under
                // REQUEST_CODE_GAMEBOX and has to reach onGameBoxResult from there.
                fragment.startActivityForResult(launcher, REQUEST_CODE_GAMEBOX);
                Sdk.Options options = Sdk.getOptions();
                activity.overridePendingTransition(options.startEnterAnim, options.startExitAnim);
            } catch (Exception e) {
                ActivityUtils.showToastResource(R.string.m4399_ope_game_box_start_error);
                e.printStackTrace();
                new EventBuilder().key("operate.gamebox.launch_app")
                        .intent(launcher)
                        .error(e)
                        .page(activity.getClass().getSimpleName())
                        .report();
            }
        } else {
            Logger.logErrorFormatted("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    void onGameBoxResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.logDebug("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode,
                data == null ? "empty intent" : String.valueOf(data.getExtras()));

        // Ignores results from any other request code.
        if (requestCode != REQUEST_CODE_GAMEBOX) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            // The udid from the game center is stored before the token exchange starts.
            SdkProvider.getInstance().setUdid(data.getStringExtra("udid"));

            handleGameBoxData(activity, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancellation fails the login with code 18 and finishes the activity.
            finishOauth(activity,
                    new AlResult<OauthModel>(18, false,
                            R.string.m4399_ope_account_login_user_cancelled));
        } else {
            // Any other outcome, including OK without data, only reports an event;
            // AccountLoginManager gets no result and the activity is not finished here.
            new EventBuilder().key("login.auth.refresh_token")
                    .intent(data)
                    .code(resultCode)
                    .param("game_box_version", AppUtils.loadGameCenterVersion())
                    .param("stage", "parse")
                    .report();
        }
    }

    private void handleGameBoxData(Activity activity, Intent data) {
        // uid stays empty when the extra is absent; a string value is used as is, while a null or
        // unreadable string falls back to reading it as a long, 0 if that also fails.
        String uid = "";
        if (data.hasExtra("uid")) {
            // The uid may arrive as a long instead of a string
            try {
                uid = data.getStringExtra("uid");
                if (uid == null) {
                    uid = String.valueOf(data.getLongExtra("uid", 0));
                }
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }
        // The account type is saved before the token exchange, whatever its outcome.
        PrefsStore.put("key_login_type", data.getStringExtra("account_type"));
        loginByRefreshToken(activity, data.getStringExtra("refresh_token"), uid);
    }

    private void loginByRefreshToken(final Activity activity, final String refreshToken,
                                     final String uid) {
        SdkProvider.getInstance().oauthLogin(refreshToken, uid,
                new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, refreshToken, uid);
                        } else {
                            onRefreshFailed(activity, result);
                        }
                    }
                });
    }

    private void handleOauthResult(final Activity activity, AlResult<OauthModel> result,
                                   final String refreshToken, final String uid) {
        final OauthModel model = result.data();

        // If need verify
        if (model.needVerify()) {
            // A passed verification retries the exchange with the captcha; a failed or cancelled
            // one ends the login with the verify result converted to an OauthModel result.
            new VerifyDialogLauncher().showVerifyDialog(activity, model.verifyModel, uid,
                    new Callback<RetValue>() {
                        @Override
                        public void onResult(AlResult<RetValue> result) {
                            if (result.success()) {
                                refreshWithCaptcha(activity, refreshToken, uid, result.data());
                            } else {
                                finishOauth(activity, new AlResult<OauthModel>(result));
                            }
                        }
                    });
            return;
        }

        // If login success
        finishOauth(activity, result);
    }

    /**
     * Reports the failed stage "refresh" with the game center version, then forwards the failure
     * and finishes the activity just as finishOauth does.
     */
    private void onRefreshFailed(Activity activity, AlResult<OauthModel> result) {
        // Callback with oauth error.
        new EventBuilder().key("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .param("game_box_version", AppUtils.loadGameCenterVersion())
                .param("stage", "refresh")
                .report();

        AccountLoginManager.getInstance().handleOauthResult(result);
        activity.finish();
    }

    private void refreshWithCaptcha(final Activity activity, final String refreshToken,
                                    final String uid, RetValue result) {
        // The captcha is the verify result serialized by jsonfy, and the device info is built for
        // the uid returned by the game center.
        ChainedMap params = new ChainedMap<>()
                .chain("captcha", result.jsonfy())
                .chain("refresh_token", refreshToken)
                .chain("device", SdkProvider.getInstance().getDeviceInfoJsonForUid(uid));
        HttpClient.create()
                .url(URL_REFRESH_TOKEN).params(params)
                .request(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, refreshToken, uid);
                        } else {
                            onRefreshFailed(activity, result);
                        }
                    }
                });
    }


    /**
     * Shared end point for the success, cancel and verify-failure paths: the manager gets the
     * result before the activity closes.
     */
    private void finishOauth(Activity activity, AlResult<OauthModel> result) {
        AccountLoginManager.getInstance().handleOauthResult(result);
        activity.finish();
    }
}
