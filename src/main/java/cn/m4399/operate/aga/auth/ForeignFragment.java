/*
 * Hosts a full-screen web page and refreshes the account when it is destroyed after the page
 * reported a real-name or guardian update. The page calls in through two JavaScript bridges,
 * "android" and "AppBridge"; send and finishActivity set realNameUpdated. With that flag set,
 * onDestroy starts refreshAccount, which fetches the user, sends a heartbeat and then resets
 * popups, broadcasts the close action and finishes the login if the account is valid.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.anti.CloseDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Written by bridge calls and read in onDestroy; never cleared, so once set the refresh always
     * runs on destroy.
     */
    private boolean realNameUpdated;

    private void refreshAccount() {
        // Request current user, then send a heartbeat.
        SdkProvider.getInstance().requestUser(new Callback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> r) {
                // The heartbeat uses the freshly fetched user; a failed request only shows its
                // message.
                if (r.success())
                    SdkProvider.getInstance().getAntiAddictionGuard().sendHeartbeat(r.data(), false, true, new Callback<AccountResult>() {
                        @Override
                        public void onResult(AlResult<AccountResult> ar) {
                            // An account that must log in again only gets its message: no popup
                            // reset, broadcast or login.
                            if (RealNameHelper.needsRelogin(ar)) {
                                ActivityUtils.showToast(ar.message());
                                return;
                            }
                            SdkProvider.getInstance().getAntiAddictionGuard().resetPopups();

                            // Notify to close the dialogs.
                            Intent intent = new Intent(CloseDialog.CLOSE_ACTION);
                            // The callback may arrive after the fragment is detached, when
                            // getActivity() is null; the broadcast is then skipped but login can
                            // still finish.
                            if (null != getActivity())
                                getActivity().sendBroadcast(intent);

                            // Runs after the close broadcast: a valid account finishes the login
                            // once older dialogs are told to close.
                            if (RealNameHelper.isAccountValid(ar))
                                RealNameHelper.finishLogin();
                        }
                    });
                else
                    ActivityUtils.showToast(r.message());
            }
        });

        // Runs right after the user request is issued, without waiting for it, so the init
        // callback gets OK even if the refresh later fails.
        if (null != SdkProvider.getInstance().getInitCallback())
            SdkProvider.getInstance().getInitCallback().onResult(AlResult.OK);
    }

    @Override
    public void onDestroy() {
        if (realNameUpdated)
            refreshAccount();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    @JavascriptInterface
    public void send(String request) {
        try {
            JSONObject input = new JSONObject(request);
            // A missing "name" gives an empty string, matching none of the three intentions;
            // unknown names or malformed JSON leave the flag unchanged.
            String intention = input.optString("name", "");

            if ("sec:abroad/realname/success".equals(intention) ||
                    "sec:guardian/updated".equals(intention) ||
                    "sec:realname/updated".equals(intention))
                realNameUpdated = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Keep
    private class ForeignJsInterface {
        @JavascriptInterface
        public String device() {
            return SdkProvider.getInstance().getDeviceInfoJson();
        }

        @JavascriptInterface
        public void finishActivity(String params) {
            // The params argument is not read; finishing from the page always counts as an update.
            realNameUpdated = true;
            closeActivity();
        }
    }
}
