/*
 * Web page fragment for binding an identity card, launched through the static show(). show()
 * stores fullscreen, orientation, theme, title mode and a completion callback in static fields
 * that the instance reads later. It first fetches the OAuth model and launches the fragment only
 * if the user is valid or needs verification. The page talks back through the "AppBridge"
 * JavaScript interface, and certain events set needRefresh. When the fragment is destroyed with
 * that flag set, it re-requests the user, sends an anti-addiction heartbeat and fires the stored
 * callback once.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Static because show() sets it before the fragment exists, and it stays -1 until show() is
     * first called. All instances share these fields, so each show() call replaces the previous
     * values.
     */
    private static int orientation = -1;
    private static int theme;
    private static int titleMode;
    /**
     * Cleared after it fires in refreshUser(), so a later refresh without a new show() call
     * notifies nobody.
     */
    private static Callback<Void> pendingCallback;
    /**
     * Set by the JavaScript bridge and read in onDestroy(). Unlike the static fields above, it
     * belongs to one instance.
     */
    private boolean needRefresh;

    private void refreshUser() {
        // Refresh user's basic info.
        SdkProvider.getInstance().requestUser(new Callback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> r) {
                if (r.success()) {
                    // sendHeartbeat runs without blocking. The pending callback below fires right
                    // after the check starts, not after it finishes.
                    SdkProvider.getInstance().getAntiAddictionGuard().sendHeartbeat(r.data(), false, true, new Callback<AccountResult>() {
                        @Override
                        public void onResult(AlResult<AccountResult> result) {
                            // The re-login check comes first. When it holds, only a toast with the
                            // result message is shown, and login is neither finished nor are
                            // popups reset.
                            if (RealNameHelper.needsRelogin(result)) {
                                ActivityUtils.showToast(result.message());
                            } else {
                                if (RealNameHelper.isAccountValid(result)) {
                                    RealNameHelper.finishLogin();
                                }

                                // Popups are reset whenever no re-login is needed, whether or not
                                // the account turned out valid.
                                SdkProvider.getInstance().getAntiAddictionGuard().resetPopups();
                            }
                        }
                    });

                    // Notify the pending callback only once.
                    if (pendingCallback != null) {
                        pendingCallback.onResult(AlResult.OK);
                        pendingCallback = null;
                    }
                } else {
                    // On failure the pending callback stays set and is not called, so the caller
                    // gets no completion signal.
                    ActivityUtils.showToast(r.message());
                }
            }
        });
    }

    private void addNavButton() {
        // Mode 0 means show() received a non-null title. With a null title (mode 1), no close tool
        // is added.
        if (titleMode != 0) {
            return;
        }

        NavBar navBar = new NavBar(findView(R.id.m4399_ope_id_ll_container));
        navBar.addTool(R.layout.m4399_ope_extension_nav_tools_single_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeUserCenter();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The refresh runs before the base teardown, and only when the page reported a change.
        if (needRefresh) {
            refreshUser();
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(this, "AppBridge");

        // The orientation is not applied for the translucent theme on Android 8.0.
        if (theme != R.style.m4399_Operate_Theme_Activity_Translucent ||
                Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            applyOrientation(orientation);
        }

        super.onViewCreated(view, savedInstanceState);
        addNavButton();
    }

    @Override
    protected void closeUserCenter() {
        // getActivity() is null once the fragment is detached. In that case no broadcast goes out,
        // and only this fragment closes.
        if (getActivity() != null) {
            DialogHelper.sendCloseBroadcast(getActivity());
        }
        // Close self.
        close();
    }

    @JavascriptInterface
    @Keep
    public void send(String string) {
        try {
            // Example: {"name":"sec:realname/updated"} only marks a refresh and keeps the page
            // open. {"params":{"ok":"1"}} marks a refresh and closes the fragment. Names are
            // checked first, so one of the listed names combined with ok "1" does not close.
            JSONObject callbackJson = new JSONObject(string);
            JSONObject params = callbackJson.optJSONObject("params");
            String name = callbackJson.optString("name", "");
            if ("sec:abroad/realname/success".equals(name) ||
                    "sec:guardian/updated".equals(name) ||
                    "sec:realname/updated".equals(name)) {
                // Mark to refresh current user.
                needRefresh = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                // Handle bind result event, params.ok is "1" means success.
                // Mark to refresh current user.
                needRefresh = true;

                // Close self.
                close();
            }
        } catch (JSONException e) {
            // Malformed JSON from the page is printed and ignored, and needRefresh keeps its
            // value.
            e.printStackTrace();
        }
    }

    public static void show(Activity activity, boolean fullscreen, int orientation, final String title,
            final String url, Callback<Void> callback) {
        // These statics have to be set before launch, since the fragment reads them in
        // onViewCreated() and addNavButton().
        BaseCornerFragment.fullscreen = fullscreen;
        BindIdCardFragment.pendingCallback = callback;
        BindIdCardFragment.orientation = orientation;
        // Fullscreen uses the platform black fullscreen theme. Otherwise the translucent theme is
        // used, which onViewCreated() handles specially on Android 8.0.
        if (fullscreen) {
            theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        } else {
            theme = R.style.m4399_Operate_Theme_Activity_Translucent;
        }
        // A null title gives mode 1 (no close tool). Any title, even an empty one, gives mode 0.
        final int toolbarMode = (title == null) ? 1 : 0;
        BindIdCardFragment.titleMode = toolbarMode;

        final ProgressDialog progressDialog = new ProgressDialog(activity, R.string.m4399_ope_loading);
        OauthLoader.fetchOauthModel(new Callback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                progressDialog.dismiss();

                OauthModel oauthModel = result.data();
                // Either flag on a non-null model opens the fragment. A null model goes to
                // onAuthFailed with the result's code and message.
                if ((oauthModel != null && oauthModel.userValid())
                        || (oauthModel != null && oauthModel.needVerify())) {
                    BaseCornerFragment.launch(activity, BindIdCardFragment.class, titleMode, theme,
                            title, url);
                } else {
                    AccountActions.onAuthFailed(SdkProvider.getInstance().getActivity(),
                            result.code(), result.message());
                }
            }
        });
    }
}
