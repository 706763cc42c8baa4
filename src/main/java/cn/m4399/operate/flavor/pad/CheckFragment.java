/*
 * Runs a three-step check on the pad flavor: network connected, game center app installed at a
 * high enough version, and game purchased. The static stepItems table holds each step's number,
 * title, action label and state. Click handlers and activity results change its entries, and
 * updateStep redraws one row from them. refreshSteps runs on every resume and stops at the first
 * failing step. Putting step 3 into the checking state launches GameCenterRouter.startPaidCheck,
 * whose result arrives in onActivityResult with request code 2. A purchase result starts usage
 * reporting and collapses the panel, then reports OK and closes.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    // Each step: {number, title, action label, state}; state 0 done, 3 needs action, -1 idle, other values checking.
    private static int[][] stepItems;
    /**
     * Set once the spinner and paid check have started, and cleared when a result returns.
     * Repeated redraws in the checking state therefore launch no second check.
     */
    private boolean animating;
    /**
     * Last result from the paid check; -1 means none is held. The values 1, 2 and 4 decide what
     * step 3's button does.
     */
    private int resultCode = -1;

    private NetworkCheck networkReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_pad_flow_fragment;
    }

    @Override
    protected void initViews() {
        RelativeLayout verifyLayout = (RelativeLayout) findView(R.id.m4399_pad_verify_layout);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) verifyLayout.getLayoutParams();
        // If the activity is gone the width keeps its layout value. Otherwise it is 308dp in
        // portrait and 407dp in landscape.
        if (AppChecker.isActivityAlive(getActivity())) {
            params.width = ResourceUtils.dpToPx(
                    (
                            OperateCenter.getInstance().getConfig().isPortrait()
                                    || getActivity().getRequestedOrientation()
                                    == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ?
                            308.0F :
                            407.0F);
        }
        verifyLayout.setLayoutParams(params);

        setupSteps();

        // The receiver hears about package installs, replacements and removals as well as
        // connectivity changes. It stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        if (AppChecker.isActivityAlive(getActivity())) {
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        // Back always exits the whole app instead of leaving the check.
        AppUtils.exitApp(SdkProvider.getInstance().getActivity());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets the next checking state start a new paid check.
        animating = false;

        switch (requestCode) {
            case 2:
                // Defaults to a failure row with a retry button; a known result code below
                // replaces the labels.
                stepItems[2][1] = R.string.m4399_pad_failure;
                stepItems[2][2] = R.string.m4399_pad_retry;
                stepItems[2][3] = 3;
                // With no data, resultCode keeps its previous value.
                if (data == null) {
                    updateStep(stepItems[2]);
                } else {
                    // 3 means purchased. 1 and 2 switch to login and purchase prompts. Any other
                    // value, including the default 0, keeps the failure and retry text.
                    this.resultCode = data.getIntExtra("result", 0);
                    if (this.resultCode == 3) {
                        reportPurchase(data.getStringExtra("report_url"),
                                data.getStringExtra("uid"));
                    } else {
                        if (this.resultCode == 1) {
                            stepItems[2][1] = R.string.m4399_pad_un_login;
                            stepItems[2][2] = R.string.m4399_pad_login_now;
                        } else if (this.resultCode == 2) {
                            stepItems[2][1] = R.string.m4399_pad_un_purchase;
                            stepItems[2][2] = R.string.m4399_pad_purchase_now;
                        }
                        stepItems[2][3] = 3;
                        updateStep(stepItems[2]);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String gcVer = AppUtils.loadGameCenterVersion();
        if (!TextUtils.isEmpty(gcVer)
                && gcVer.compareTo("6.3.0.37") < 0) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DeviceHelper.adaptFullScreen(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppChecker.isActivityAlive(getActivity())) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the result here makes the next onResume run the purchase check again.
        resultCode = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSteps();
    }

    /**
     * Without a network, step 1 needs action and the other rows are left as they are. A missing
     * game center, or a version below "3.8.1" by string comparison, marks step 2 and sets step 3
     * idle. Only when both pass and no result is held does step 3 enter state 2, which starts the
     * check through updateStep.
     */
    void refreshSteps() {
        if (!AppChecker.isNetworkAvailable()) {
            stepItems[0][1] = R.string.m4399_pad_un_connect_network;
            stepItems[0][3] = 3;
            updateStep(stepItems[0]);
            return;
        }

        stepItems[0][1] = R.string.m4399_pad_connected_network;
        stepItems[0][3] = 0;
        updateStep(stepItems[0]);

        String gcVer = AppUtils.loadGameCenterVersion();
        if (TextUtils.isEmpty(gcVer) || gcVer
                .compareTo("3.8.1") < 0) {

            // An empty version means the app is absent; otherwise it is too old.
            boolean notInstalled = TextUtils.isEmpty(gcVer);
            stepItems[1][1] = notInstalled ?
                    R.string.m4399_pad_not_installed_game_box :
                    R.string.m4399_pad_game_box_version_is_lower;
            stepItems[1][2] = notInstalled ?
                    R.string.m4399_pad_install_now :
                    R.string.m4399_pad_upgrade_now;
            stepItems[1][3] = 3;
            updateStep(stepItems[1]);

            stepItems[2][1] = R.string.m4399_pad_purchased;
            stepItems[2][3] = -1;
            updateStep(stepItems[2]);
            return;
        }

        stepItems[1][1] = R.string.m4399_pad_installed_game_box;
        stepItems[1][3] = 0;
        updateStep(stepItems[1]);

        if (resultCode == -1) {
            stepItems[2][3] = 2;
            updateStep(stepItems[2]);
        }
    }

    private void setupSteps() {
        // Steps start idle with label 0, which keeps the layout's own action text. The array is
        // static, so every instance shares it and each initViews replaces it.
        stepItems = new int[][]{
                {1, R.string.m4399_pad_connect_network, 0, -1},
                {2, R.string.m4399_pad_install_game_box, 0, -1},
                {3, R.string.m4399_pad_purchased, 0, -1},
        };

        // Rows must be added in order, because bindStep finds a row at its step number minus one.
        addStep(stepItems[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkCheck.openNetworkSettings(getContext());
            }
        });

        addStep(stepItems[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameCenterRouter.openWebsite(getContext());
            }
        });

        addStep(stepItems[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppChecker.isNetworkAvailable()) {
                    ActivityUtils.showToastResource(R.string.m4399_network_error_no_connection);
                    return;
                }

                // Result 4 restarts the check by putting step 3 back into state 2; any other
                // result does nothing.
                if (resultCode == 1) {
                    GameCenterRouter.openGameCenterLogin(getContext());
                } else if (resultCode == 2) {
                    GameCenterRouter.openGameDetail(getContext());
                } else if (resultCode == 4) {
                    stepItems[2][3] = 2;
                    updateStep(stepItems[2]);
                }
            }
        });
    }

    private void addStep(int[] stepItem, final View.OnClickListener click) {
        LinearLayout container = (LinearLayout) findView(R.id.m4399_pad_id_ll_item);
        container.addView(Sdk.inflateView(R.layout.m4399_pad_flow_item));

        View item = bindStep(container, stepItem);
        item.findViewById(R.id.m4399_pad_tv_set_action).setOnClickListener(click);

        // The last row hides its connector line.
        if (stepItem[0] == 3) {
            View view = container.getChildAt(stepItem[0] - 1).findViewById(R.id.m4399_ope_id_view_line);
            view.setVisibility(View.GONE);
        }
    }

    private View bindStep(LinearLayout container, int[] stepItem) {
        // The row index is the step number minus one, so step 3 uses child 2.
        View view = container.getChildAt(stepItem[0] - 1);
        TextView step = (TextView) view.findViewById(R.id.m4399_pad_tv_step);
        step.setText(String.valueOf(stepItem[0]));

        TextView title = (TextView) view.findViewById(R.id.m4399_pad_tv_title);
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait()
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        title.setMaxWidth(ResourceUtils.dpToPx(isPortrait ? 126.0F : 172.0F));
        title.setText(stepItem[1]);

        TextView action = (TextView) view.findViewById(R.id.m4399_pad_tv_set_action);
        if (stepItem[2] != 0) {
            action.setText(stepItem[2]);
        }

        // Idle rows hide their line, and every other state shows it.
        if (stepItem[3] == -1) {
            container.getChildAt(stepItem[0] - 1).findViewById(R.id.m4399_pad_line).setVisibility(View.GONE);
        } else {
            container.getChildAt(stepItem[0] - 1).findViewById(R.id.m4399_pad_line).setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void updateStep(int[] stepItem) {
        // These defaults describe the checking state: grey badge, black title, spinner shown.
        int solidColor = R.color.m4399_pad_color_white_dedede;
        int textColor = R.color.m4399_pad_color_black_000000;
        int actionVisibility = View.GONE;
        int loaderVisibility = View.VISIBLE;
        int okVisibility = View.GONE;

        if (stepItem[3] == 0) {
            solidColor = R.color.m4399_ope_color_primary;
            textColor = R.color.m4399_ope_color_primary;
            loaderVisibility = View.GONE;
            okVisibility = View.VISIBLE;
        } else if (stepItem[3] == 3) {
            solidColor = R.color.m4399_pad_color_red_ff5746;
            textColor = R.color.m4399_pad_color_red_ff5746;
            loaderVisibility = View.GONE;
            actionVisibility = View.VISIBLE;
        } else if (stepItem[3] == -1) {
            textColor = R.color.m4399_pad_color_gray_40000000;
            loaderVisibility = View.GONE;
        }

        View item = bindStep((LinearLayout) findView(R.id.m4399_pad_id_ll_item), stepItem);

        ((GradientDrawable) item.findViewById(R.id.m4399_pad_tv_step).getBackground())
                .setColor(getResources().getColor(solidColor));
        ((TextView) item.findViewById(R.id.m4399_pad_tv_title)).setTextColor(getResources().getColor(textColor));
        item.findViewById(R.id.m4399_pad_tv_set_action).setVisibility(actionVisibility);

        View loader = item.findViewById(R.id.m4399_pad_progress);
        loader.setVisibility(loaderVisibility);
        // Idle rows get no icon change and no animation.
        if (stepItem[3] != -1) {
            // Done or needs-action: shows or hides the ok icon and stops the spinner.
            if (loaderVisibility == View.GONE) {
                item.findViewById(R.id.m4399_pad_iv_ok).setVisibility(okVisibility);
                loader.clearAnimation();
            } else if (!animating) {
                loader.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.m4399_ope_rotate_refresh));
                GameCenterRouter.startPaidCheck(this);
                animating = true;
            }
        }
    }

    private void reportPurchase(String reportUrl, String uid) {
        final UsageReporter reporter = new UsageReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUserId(uid);

        // Step 3 is marked done right away; reporting and the animation follow after 500 ms.
        stepItems[2][1] = R.string.m4399_pad_purchased_this_game;
        stepItems[2][3] = 0;
        updateStep(stepItems[2]);

        findView(R.id.m4399_pad_verify_layout).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.startReporting(getContext());
                playVerifyAnimation();
            }
        }, 500);
    }

    private void playVerifyAnimation() {
        final RelativeLayout verifyLayout = (RelativeLayout) findView(R.id.m4399_pad_verify_layout);
        // The animation starts from the panel's current measured height.
        final int oldHeight = verifyLayout.getMeasuredHeight();
        // Falls back to a fixed density when the fragment is detached.
        final int newHeight = (int) ((isAdded() ? getResources().getDisplayMetrics().density : 2.162162F) * 74.0F + 0.5F);

        // Target height is 74dp rounded; at density 2.0 that is 148.5, which truncates to 148 px.
        ValueAnimator va = ValueAnimator.ofInt(oldHeight, newHeight);
        va.setDuration(500);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The verification rows are swapped for the success views as the panel shrinks.
                setViewVisibility(R.id.m4399_pad_verify_container, false);
                setViewVisibility(R.id.m4399_pad_success, true);
                setViewVisibility(R.id.m4399_pad_tv_verify_pass_tip, true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits 800 ms after the final height is reached, then reports OK through
                // GameCenterRouter.resultCallback and closes the activity.
                verifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameCenterRouter.resultCallback
                                .onResult(AlResult.OK);
                        closeActivity();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = verifyLayout.getLayoutParams();
                // Each frame applies the animated height, moving from oldHeight to newHeight over
                // 500 ms.
                lp.height = (Integer) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(lp);
            }
        });
        va.start();
    }
}
