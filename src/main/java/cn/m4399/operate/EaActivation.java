/*
 * Sends the device info JSON, the game key and the activity's package name to the activation
 * endpoint. It then reports the server's code and message, or the network failure, to a
 * ResultListener by way of DujiaActivityHelper.tell.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks the exclusive agent whether this device's copy of the game is activated.
 */
public class EaActivation {
    private static final String ACTIVATION_URL = "https://dujia.example/openapiv2/activation.html";

    public interface ResultListener {
        void onResult(int code, @NonNull String message);
    }

    public static void launch(Activity activity, final ResultListener listener) {
        HttpClient.create().url(ACTIVATION_URL)
                .param("device", SdkProvider.getInstance().getDeviceInfoJson())
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("package", activity.getPackageName())
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // The adapter keeps the NonNull promise, since String.valueOf turns a null
                        // message into the text "null". The listener is called directly, so it
                        // must not be null.
                        DujiaActivityHelper.tell(new OpeResultListener() {
                            @Override
                            public void onResult(int code, String message) {
                                listener.onResult(code, String.valueOf(message));
                            }
                        }, result);
                    }
                });
    }
}
