/*
 * Opens the game-center app's comment page for the current game and user, then reports back when
 * that page returns. It builds no view: onCreate sends an explicit router intent carrying the game
 * id, user uid, client id, access token and device id. If no activity can take the intent, it
 * shows a message dialog and closes the host activity. Otherwise onActivityResult runs the
 * provider's game-exit callback and then closes it.
 */
package cn.m4399.operate.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.MessageDialog;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;

/**
 * 跳转到游戏盒评论页面
 */
public class CommentFragment extends OperateFragment {

    @Override
    protected int getLayoutId() {
        // No layout is used; onCreateView returns null and all the work happens in onCreate.
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //启动游戏盒
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        SdkProvider cxt = SdkProvider.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", cxt.getRuntimeConfig().gameInfo.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", cxt.getUser().uid);
        intent.putExtra("client_id", cxt.getRuntimeConfig().sdkInfo.clientId);
        intent.putExtra("access_token", cxt.getUser().accessToken);
        intent.putExtra("device_id", cxt.getDeviceId());
        // Checked before launching, so a missing game-center app leads to the message dialog
        // instead of a failed start.
        if (AppChecker.isIntentResolvable(intent)) {
            startActivityForResult(intent, 0);
        } else {
            MessageDialog.show(getSdkProvider().getActivity(), ResourceUtils.getStringById(R.string.m4399_ope_game_box_down_msg_ask), false);
            closeActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored, and the callback decides whether the user
        // commented. The callback is set while a CommentDialog is open and is null once that
        // dialog is dismissed.
        Callback<Void> callback = getSdkProvider().gameExitCallback;
        if (callback != null) {
            callback.onResult(AlResult.OK);
        }
        closeActivity();
    }
}
