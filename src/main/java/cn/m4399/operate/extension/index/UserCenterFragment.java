/*
 * Hosts the user center web page and bridges it to native screens. onViewCreated registers a
 * JavaScript object named personalCenter, subscribes to SdkProvider, and installs a WebView client
 * that checks the message red dot after each page load. The bridge methods are called by WebView
 * on a background thread, so each one first checks that the activity is alive and then posts its
 * UI work with runOnUiThread. Native changes flow back to the page by loading javascript: URLs,
 * either from the red dot check or from update when a new UserModel arrives. onDestroy removes the
 * observer and marks the account session closed.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.extension.person.PersonalSettings;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.MessageDialog;
import cn.m4399.operate.RedDotChecker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ComplaintProvider;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.support.component.webview.HtmlWebViewClient;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts the user center page.
 */
public class UserCenterFragment extends BaseCornerFragment implements Observer {

    /**
     * Compared with the installed game center version in creatorCenterClick and vipClick; a known,
     * older version makes them open the game box directly.
     */
    private static final String GAME_BOX_MIN_VERSION = "6.6.0.0";

    /**
     * Errors are ignored. On success the response's "id" goes to RedDotChecker, and only when
     * check returns false does the page get told to show the red dot.
     */
    private void refreshRedDot() {
        new ComplaintProvider().fetchComplaintInfo(new Callback<ConfigResponse>() {
            @Override
            public void onResult(AlResult<ConfigResponse> result) {
                if (!result.success()) {
                    return;
                }
                String id = result.data().getJson().optString("id");

                if (!new RedDotChecker().check(id)) {
                    webView.loadUrl("javascript:window.msgRedDotVisible();");
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Sent before the base class handles back, so receivers built from
        // DialogHelper.createCloseFilter can close their own dialogs.
        if (AppChecker.isActivityAlive(getActivity())) {
            DialogHelper.sendCloseBroadcast(getActivity());
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Pairs with addObserver in onViewCreated, so update is not called once the fragment is
        // gone.
        SdkProvider.getInstance().removeObserver(this);
        SdkProvider.getInstance().getAccountSession().setClosed(true);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // webView is used only after the base class has set up the view, so super must run first.
        super.onViewCreated(view, savedInstanceState);

        // MARK: Js interface starts.
        webView.addJsInterface(new UserCenterJsInterface(), "personalCenter");

        // Listen for user's status.
        SdkProvider.getInstance().addObserver(this);

        // Replaces the client with an HtmlWebViewClient that also calls refreshRedDot each time
        // any page finishes, reloads included.
        webView.setWebViewClient(new HtmlWebViewClient(getActivity(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshRedDot();
            }
        });

        // Returns false so the WebView still gets every touch; each touch just marks the account
        // session as active.
        findView(R.id.m4399_native_webview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SdkProvider.getInstance().getAccountSession().touch();
                return false;
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only a UserModel argument makes the page reload its user data; any other notification is
        // ignored.
        if (arg instanceof UserModel) {
            webView.loadUrl("javascript:window.userRefresh();");
        }
    }

    /**
     * Methods the user center page calls from JavaScript as {@code personalCenter}.
     */
    @Keep
    private class UserCenterJsInterface {

        /**
         * Reads name, url and isReportViolationType from the page; missing keys become empty
         * strings or false.
         */
        @JavascriptInterface
        public void alHtmlClick(String json) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final String name = jsonObject.optString("name");
                final String url = jsonObject.optString("url");

                //根据资询类型和资询url跳转
                final boolean isReportViolation =
                        jsonObject.optBoolean("isReportViolationType", false);

                final FragmentActivity activity = getActivity();
                if (AppChecker.isActivityAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Report dialogs get the SDK version added as a query, e.g.
                            // "page.html" becomes "page.html?sdk_version=" plus the version; other
                            // items open a plain UserCenterHtmlDialog.
                            if (isReportViolation) {
                                new ReportViolationDialog(activity, null, name,
                                        UrlUtils.appendQueryParam(url,
                                                "sdk_version=" + SdkProvider.getVersion())
                                ).show();
                            } else {
                                new UserCenterHtmlDialog(activity, name, url).show();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, so the click does nothing.
                e.printStackTrace();
            }
        }

        /**
         * Lets the page ask for a native back; the base class's handleBackPressed runs on the UI
         * thread.
         */
        @JavascriptInterface
        public void backPressed() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void circleItemClick(String json) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                // Unlike the optX reads elsewhere, getInt throws when tid is missing or not a
                // number, so nothing is launched in that case.
                final int tid = jsonObject.getInt("tid");

                if (!AppChecker.isActivityAlive(getActivity())) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().forTool(tid,
                                SdkProvider.getInstance().getRuntimeConfig().gamebox.url, "extra_user_center_dialog")
                                .showOn(getActivity());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void creatorCenterClick() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }

            // An empty version means no known game center, so the creator center is launched; only
            // a known version older than GAME_BOX_MIN_VERSION goes to startGameBox.
            if (!TextUtils.isEmpty(AppUtils.loadGameCenterVersion())
                    && AppUtils.compareVersion(AppUtils.loadGameCenterVersion(), GAME_BOX_MIN_VERSION) < 0) {
                OperateCenter.getInstance().startGameBox(getActivity());
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().forCreatorCenter().showOn(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public String device() {
            return SdkProvider.getInstance().getDeviceInfoJson();
        }

        @JavascriptInterface
        public void dynamicClick() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxLauncher().forZoneTopic().showOn(getActivity());
                }
            });
        }

        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            GameUnionInfo gameUnionInfo = RechargeManager.getInstance().getPayConfig();
            // Returns an empty string, never null, when there is no pay config.
            return gameUnionInfo == null ? "" : gameUnionInfo.gameUnion;
        }

        @JavascriptInterface
        public void giftClick(String json) {
            try {
                final String action = new JSONObject(json).optString("action");
                if (!AppChecker.isActivityAlive(getActivity())) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().forGiftAction(action).showOn(getActivity());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            // Read and clear happen as two separate calls, so only the first caller after the flag
            // is set sees true.
            boolean state = SdkProvider.getInstance().getSdkState().isNewCoupon();
            // Clear the flag once it has been read.
            SdkProvider.getInstance().getSdkState().setNewCoupon(false);
            return state;
        }

        @JavascriptInterface
        public void itemClick(String json) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final String source = jsonObject.optString("source");
                if (!AppChecker.isActivityAlive(getActivity())) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // optString never returns null, so the switch is safe to run; an empty or
                        // unknown source matches no case and does nothing.
                        switch (source) {
                            case "circle": {
                                new GameBoxLauncher().forForumsDetails().showOn(getActivity());
                                break;
                            }
                            case "coupon": {
                                new CouponListDialog(getActivity(),
                                        SdkProvider.getInstance().getRuntimeConfig().coupon.couponId, "").show();
                                break;
                            }
                            case "strategy": {
                                new GameBoxLauncher().forStrategy().showOn(getActivity());
                                break;
                            }
                            case "service": {
                                // optJSONObject gives null when the page sends no "config" object,
                                // and that null is passed straight to show.
                                new HtmlFullScreenFragment54().show(getActivity(),
                                        jsonObject.optString("serviceUrl"), jsonObject.optJSONObject("config"));
                                break;
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void personalSettingClick() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PersonalSettings.showSettingDialog(getActivity());
                }
            });
        }

        @JavascriptInterface
        public void qaClick() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxLauncher().forPostPublish().showOn(getActivity());
                }
            });
        }

        @JavascriptInterface
        public void recommendItemClick(String json) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                final String name = jsonObject.optString("name");
                final String url = jsonObject.optString("url");
                // Defaults to 0 when the page sends no numeric id.
                final int id = jsonObject.optInt("id");

                if (!AppChecker.isActivityAlive(getActivity())) {
                    return;
                }

                // Without the game box router, the item opens as an HTML dialog using name and
                // url; with it, the game box website tab for id opens and name and url are unused.
                if (!GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new UserCenterHtmlDialog(getActivity(), name, url).show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           new GameBoxLauncher().forWebsiteTab(id).showOn(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void serviceClick() {
            final ConfigModel configs = SdkProvider.getInstance().getRuntimeConfig();
            // Does nothing when customer service is disabled in the runtime config or the activity
            // has gone.
            if (configs.customer.enabled && AppChecker.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new HtmlFullScreenFragment54().show(getActivity(), configs.customer.url, null);
                    }
                });
            }
        }

        @JavascriptInterface
        public void switchAccount() {
            final FragmentActivity activity = getActivity();
            if (!AppChecker.isActivityAlive(activity)) {
                return;
            }
            // Show a hint instead of switching when the game center is missing and login is enabled.
            if (AppChecker.isGameCenterInstalled()
                    || !SdkProvider.getInstance().getRuntimeConfig().login.enabled) {
                // The relogin result is ignored, so the page learns about a new account only
                // through update.
                AccountActions.reloginAfterAgreement(activity, 22,
                        new Callback<UserModel>() {
                            @Override
                            public void onResult(AlResult<UserModel> result) {
                                // Nothing to do.
                            }
                        });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.show(activity, R.string.m4399_ope_index_switch_account_msg);
                    }
                });
            }
        }

        @JavascriptInterface
        public void toolItemClick(String json) {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }

            // Here the JSON is parsed on the UI thread inside the runnable, not on the bridge
            // thread as in the other click methods.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int id = jsonObject.optInt("id");
                        String title = jsonObject.optString("title");
                        String url = jsonObject.optString("url");
                        new GameBoxLauncher().setHtmlUrl(url).forTool(id, title, url)
                                .setTitle((CharSequence) title)
                                .showOn(getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public String udId() {
            return SdkProvider.getInstance().getUdid();
        }

        @JavascriptInterface
        public String user() {
            // Exposes the access token to the page along with the profile fields.
            UserModel user = SdkProvider.getInstance().getUser();
            JSONObject jso = new JSONObject();
            try {
                jso.put("uid", user.uid);
                jso.put("accessToken", user.accessToken);
                jso.put("state", user.state);
                jso.put("avatar", user.avatar);
                jso.put("nick", user.nick);
                jso.put("name", user.name);
            } catch (JSONException e) {
                // If a put fails, the object built so far is still returned, so the page may see
                // only some of the fields.
                e.printStackTrace();
            }
            return jso.toString();
        }

        @JavascriptInterface
        public void vipClick() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }

            // The same version gate as creatorCenterClick, but the newer path opens the VIP
            // screen.
            if (!TextUtils.isEmpty(AppUtils.loadGameCenterVersion())
                    && AppUtils.compareVersion(AppUtils.loadGameCenterVersion(), GAME_BOX_MIN_VERSION) < 0) {
                OperateCenter.getInstance().startGameBox(getActivity());
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().forVip().showOn(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void websiteClick() {
            if (!AppChecker.isActivityAlive(getActivity())) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxLauncher().forWebsite().showOn(getActivity());
                }
            });
        }
    }

    public static void open(Activity activity, String url) {
        // showCorner is an inherited static, so clearing it here also affects fragments launched
        // afterwards that do not set it.
        showCorner = false;
        launch(activity, UserCenterFragment.class, 2,
                R.style.m4399_Operate_Theme_Activity_Translucent, null, url);
    }
}
