/*
 * Shows the game feedback web page in OperateActivity, either full screen or as a translucent
 * panel that slides from the bottom in landscape. openFeedback records the full-screen choice in a
 * static flag before fetching the page info; the fragment later reads that flag for isFullScreen,
 * padding and the transition. After the view exists it adds a JS bridge whose success callback
 * closes the page, and wires the nav bar's back button, a customer-service tool, a back-to-game
 * tool and background taps.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavBar;

/**
 * 游戏反馈
 */
public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Static, so every instance sees the value from the latest openFeedback call, including a
     * fragment that is recreated later.
     */
    private static boolean fullScreen;

    /**
     * Broadcasts the close signal first so other listeners can close too; the broadcast is skipped
     * when detached, but closeActivity still runs.
     */
    private void exitToGame() {
        if (null != this.getActivity()) {
            DialogHelper.sendCloseBroadcast(getActivity());
        }

        closeActivity();
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
        // Sets the slide animation here as well as in onCreate, only in landscape without full
        // screen.
        if (null != getActivity() && DialogHelper.isLandscape() && !fullScreen) {
            getActivity().overridePendingTransition(R.anim.m4399_ope_dialog_slide_in_bottom,
                    R.anim.m4399_ope_dialog_slide_out_bottom);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate.
        if (null != getActivity() && DialogHelper.isLandscape() && !fullScreen) {
            getActivity().overridePendingTransition(R.anim.m4399_ope_dialog_slide_in_bottom,
                    R.anim.m4399_ope_dialog_slide_out_bottom);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Watch for complaint changes to detect if this is successful. Close the page.
        final ComplaintsJSHandler watcher = new ComplaintsJSHandler();
        // The second argument is the JavaScript object name the page calls to report a successful
        // complaint.
        webView.addJsInterface(watcher, "CommitComplaintsSuccess");
        // Make the activity translucent (only on Android O).
        makeTranslucent(getActivity());

        watcher.setListener(new ComplaintsJSHandler.ComplaintListener() {
            @Override
            public void onCommitSuccess() {
                closeActivity();
            }
        });

        //导航栏处理
        new NavBar(findView(R.id.m4399_navigation_bar))
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back button defers to the parent's back handling; the returned value
                        // is ignored.
                        shouldInterceptBack();
                    }
                })
                .setTitle(getTitle())
                .addTools(R.layout.m4399_ope_extension_nav_tools_iv_text,
                        new NavBar.ClickableItem(R.id.m4399_ope_id_iv_service,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ConfigModel.CustomerConfig customerConfig =
                                                SdkProvider.getInstance().getRuntimeConfig().customer;
                                        // Does nothing when customer service is disabled; the URL
                                        // prefix picks which customer-service fragment class
                                        // opens, in a new OperateActivity.
                                        if (customerConfig.enabled) {
                                            String url = customerConfig.enterUrl;
                                            HtmlFullScreenFragment54.builder()
                                                    .fragment(url.contains("https://m.4399api.com/openapiv2/") ?
                                                            CustomerServiceFragment.class :
                                                            CustomerServiceFragment54.class)
                                                    .title(R.string.m4399_ope_index_customer_service_web_title)
                                                    .url(url)
                                                    .start(getActivity(), OperateActivity.class);
                                        }
                                    }
                                }),
                        new NavBar.ClickableItem(R.id.m4399_ope_id_tv_to_game,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exitToGame();
                                    }
                                })
                );

        RelativeLayout parentLayout = findView(R.id.m4399_ope_id_rl_parent);
        //点击背景返回游戏
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToGame();
            }
        });

        // Padding depends on the same static full-screen flag.
        DialogHelper.applyPadding(getActivity(), findView(R.id.m4399_ope_id_rl_parent), fullScreen);
    }

    @Override
    protected boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Requests the complaint page info from the server, then opens the feedback page.
     */
    public static void openFeedback(final Activity activity, boolean full) {
        // Set before the async request so the fragment created in the callback reads this call's
        // choice.
        fullScreen = full;

        ComplaintHelper.requestComplaintInfo(activity, "complaintAdd",
                new Callback<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintHelper.ComplaintInfo> result) {
                        // The page opens only after the server reply arrives. Without data the
                        // page does not open.
                        ComplaintHelper.ComplaintInfo info = result.data();
                        if (info == null) {
                            return;
                        }
                        // The URL gets an sdk_version query parameter, and the theme is a
                        // full-screen no-title theme or the translucent operate theme according to
                        // the flag.
                        HtmlFragment.builder()
                                .fragment(FeedbackFragment.class)
                                .title(info.title)
                                .url(UrlUtils.appendQueryParam(info.url,
                                        "sdk_version=" + SdkProvider.getVersion()))
                                .startWithTheme(activity, fullScreen ?
                                                android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                                                R.style.m4399_Operate_Theme_Activity_Translucent,
                                        OperateActivity.class);
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_uc_general_html;
    }
}
