/*
 * Single shared entry for platform orders and pages. The availability checks read the SDK runtime
 * config, the login state and the recharge manager. request posts an order to the platform order
 * endpoint and passes the reply on. openPage shows a url through GameBoxLauncher.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * The exclusive agent's payment part: its platform orders and pages.
 */
public class PayModule {
    private static final String PLATFORM_ORDER_URL = "https://dujia.example/openapiv2/platform-order.html";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final PayModule instance = new PayModule();

    public static PayModule getInstance() {
        return instance;
    }

    /**
     * Basic pay is on and a user is logged in.
     */
    public boolean isAvailable() {
        SdkProvider sdk = SdkProvider.getInstance();
        return sdk.getRuntimeConfig().pay.basic && sdk.isLoggedIn();
    }

    /**
     * No recharge is under way.
     */
    public boolean isExitAvailable() {
        // RechargeManager holds an order while a recharge runs, so any pending order makes this
        // false.
        return isAvailable() && RechargeManager.getInstance().getOrder() == null;
    }

    public void request(String orderId, String extra, final OpeResultListener listener) {
        SdkProvider sdk = SdkProvider.getInstance();
        // Besides the caller's order id and extra, the request sends the current user's state and
        // the device info JSON, both read at the moment request is called.
        HttpClient.create().url(PLATFORM_ORDER_URL)
                .param("order_id", orderId)
                .param("extra", extra)
                .param("state", sdk.getUser().state)
                .param("device", sdk.getDeviceInfoJson())
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Success and failure both reach the listener through
                        // DujiaActivityHelper.tell.
                        DujiaActivityHelper.tell(listener, result);
                    }
                });
    }

    public void openPage(Activity activity, String url) {
        new GameBoxLauncher().forUrl(url).showOn(activity);
    }
}
