/*
 * Lets GameBoxOauth launch the game box oauth from a fragment and routes the activity result back
 * to it. onCreate launches only when a config exists and the host activity reports a valid state.
 * Otherwise, if a context is available, it initializes the support Sdk again, reports a code 5
 * broken-state failure to AccountLoginManager and closes the activity. The action passed to
 * launchGameBox comes from the arguments, with a default when the key is absent.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

/**
 * Headless fragment: getLayoutId() is 0 and onCreateView returns null. It exists only to launch the
 * game box oauth and receive its activity result.
 */
public class GameBoxFragment extends OperateFragment {
    /**
     * One handler per fragment instance, shared by the launch in onCreate and the result in
     * onActivityResult.
     */
    private final GameBoxOauth oauthHandler = new GameBoxOauth();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its requestCode; any filtering is left to
        // GameBoxOauth.
        oauthHandler.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateConfig config = OperateCenter.getInstance().getConfig();
        try {
            if (null != config && hostActivity().isValidState()) {
                Bundle bundle = getArguments();
                if (null != bundle) {
                    // The key is the literal string LoginRelayFragment.KEY_ACTION_OAUTH, the same
                    // one LoginWebFragment reads, so both fragments take the same arguments.
                    oauthHandler.launchGameBox(this, bundle.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                            "com.m4399.gamecenter.action.OAUTH"));
                } else {
                    Logger.logDebugValue("GameBoxFragment onCreate getArguments is null");
                }
            } else if (null != getContext()) {
                // Reached when config is null or the host state is invalid. The support Sdk is
                // initialized with these options before the failure is shown; the app id is null
                // when config is missing.
                Sdk.Options options = new Sdk.Options(getContext().getApplicationContext());
                options.setAppId(null == config ? null : config.getGameKey())
                        .setSdkName(SdkProvider.SDK_NAME)
                        .setSdkTag(ResourceUtils.getStringById(R.string
                                .m4399_ope_init_prompt_sdk_name))
                        .setSdkVersion(SdkProvider.getVersion())
                        .setSdkBuildType("release")
                        .setAuthority("operate")
                        .setThemeResId(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setStartEnterAnim(R.anim.m4399_ope_support_slide_in_right)
                        .setStartExitAnim(R.anim.m4399_ope_support_slide_out_left)
                        .setFinishEnterAnim(R.anim.m4399_ope_support_slide_in_left)
                        .setFinishExitAnim(R.anim.m4399_ope_support_slide_out_right)
                        .setWindowAnimations(R.style.m4399_Anim_Slide)
                        .setCompatNotch(null != config && config.compatNotch())
                        .setUploadCrash(true);
                Sdk.init(options);
                ActivityUtils.showToastResource(R.string.m4399_error_broken_state);
                // Waiting login callers receive code 5 with the broken-state message before the
                // activity is closed.
                AccountLoginManager.getInstance().handleOauthResult(
                        new AlResult<OauthModel>(5, false, R.string.m4399_error_broken_state));
                closeActivity();
            } else {
                Logger.logDebugValue("GameBoxFragment onCreate getContext is null");
            }
        } catch (Exception e) {
            // Exceptions from either branch are only printed. One thrown before launchGameBox or
            // handleOauthResult leaves the login with no result from this fragment.
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
