/*
 * Performs the share without any UI. On creation it reads the picture flag, content URI, channel
 * and config from its arguments, builds a share intent for the game-center app and starts it for a
 * result. When that activity returns, whatever the outcome, it reports OK through the SDK's
 * gameInitCallback, which the share dialog uses to close itself, and then closes its own activity.
 * Without arguments it closes at once.
 */
package cn.m4399.operate.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

public class ShareFragment extends OperateFragment {
    @Override
    protected int getLayoutId() {
        // Layout id 0, empty initViews and a null view: this fragment has no screen of its own.
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * An image share carries image_uri and a game share carries shareData, never both; for
     * example, picGenerated true sends only the URI. Any throwable while filling extras is
     * swallowed, so the intent is still returned with the extras set before the failure.
     */
    private Intent buildSharingIntent(boolean picGenerated, String uri, String channel, String shareData) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        String type = picGenerated ? "image" : "game";
        try {
            intent.putExtra("content_type", type);
            intent.putExtra("to_channel", channel);
            if (picGenerated) {
                intent.putExtra("image_uri", uri);
            } else {
                intent.putExtra("shareData", shareData);
            }

            // authentication
            SdkProvider sdk = getSdkProvider();
            intent.putExtra("uid", sdk.getUser().uid);
            // client_id falls back to an empty string when the runtime config or game config is
            // missing.
            intent.putExtra("client_id", sdk.getRuntimeConfig() != null && sdk.getRuntimeConfig().gameConfig != null ? sdk.getRuntimeConfig().gameConfig.clientId : "");
            intent.putExtra("access_token", sdk.getUser().accessToken);
            intent.putExtra("device_id", getSdkProvider().getDeviceId());
        } catch (Throwable ignored) {

        }
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes and the returned data are ignored; any return counts as OK.
        Callback<Void> cb = getSdkProvider().gameInitCallback;
        if (cb != null) {
            cb.onResult(AlResult.OK);
        }
        closeActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Request code 0 routes the result back to onActivityResult above.
            startActivityForResult(buildSharingIntent(
                    bundle.getBoolean(ShareDialogFragment.PIC_GENERATED_KEY, false),
                    bundle.getString(ShareDialogFragment.URI_KEY),
                    bundle.getString(ShareDialogFragment.TYPE_KEY),
                    bundle.getString(ShareDialogFragment.DATA_KEY)), 0);
        } else {
            closeActivity();
        }
    }
}
