/*
 * Ends account sessions on the server and locally. logout reports a given user's session if it is
 * valid, clears coupons and optionally resets account state. logoutCurrentUser does the same for
 * the current user, always resets account state, reports the SDK as not initialized, stops the
 * anti-addiction guard, tells the global listener and finishes the top page. Neither method waits
 * for or reads the server reply.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.UserEventReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

class LogoutHelper {
    private static final String LOGOUT_URL = "https://sdk-api.example/openapiv2/oauth-out.html";

    /**
     * Coupons are cleared even when the user is invalid; cleanState false leaves account state as
     * it is, as finishLogin does for the replaced user on a switch.
     */
    static void logout(UserModel user, boolean cleanState) {
        if (user.isValid()) {
            reportLogout(user);
        }

        SdkProvider.getInstance().getCouponManager().clear();

        if (cleanState) {
            AccountActions.logout();
        }
    }

    /**
     * Unlike reportLogout, this sends the general device info rather than info built for the
     * user's uid.
     */
    static void logoutCurrentUser(boolean logoutCallback) {
        UserModel user = SdkProvider.getInstance().getUser();
        if (user.isValid()) {
            SdkProvider.getInstance().getCouponManager().clear();

            Map<String, String> params = new HashMap<>();
            params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
            params.put("state", user.state);

            // The reply is ignored, and the local logout below goes ahead without waiting for it.
            HttpClient.create().url(LOGOUT_URL).params(params).request(ConfigResponse.class, new Callback<ConfigResponse>() {
                @Override
                public void onResult(AlResult<ConfigResponse> result) {
                }
            });
        }

        // Runs whether or not there was a valid user to report.
        AccountActions.logout();

        UserEventReporter.notifyInitFinished(false, new User());


        SdkProvider.getInstance().getAntiAddictionGuard().destroy();
        OperateCenter.getInstance()
                .getOnInitGlobalListener()
                .onUserAccountLogout(logoutCallback);
        // Exit any top-page.
        LoginExit.finishActivity(SdkProvider.getInstance().getActivity());
    }

    /**
     * Builds device info for the given user's uid, so a user other than the current one, such as
     * the one replaced on a switch, can be reported.
     */
    private static void reportLogout(UserModel user) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJsonForUid(user.uid));
        params.put("state", user.state);

        HttpClient.create().url(LOGOUT_URL).params(params).request(new Callback<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
            }
        });
    }
}
