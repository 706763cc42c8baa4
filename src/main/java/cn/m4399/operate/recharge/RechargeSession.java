/*
 * Ties the recharge module to the current player. loadConfig fetches the module's GameUnionInfo
 * and then its pay config. When both succeed, onConfigLoaded stores the config, subscribes to
 * SdkProvider for user changes and binds the signed-in user. Binding opens that player's order
 * history, restarts the delivery queue when a delivering listener is set, and clears the cached
 * balance; update then routes later user changes to bind, switch or unbind. Binding reads
 * gameUnion.historyKey, so the config must be loaded before any user is bound, and
 * setDeliveringGoodsListener checks this through isReady.
 */
package cn.m4399.operate.recharge;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.PayConfigParser;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderHistoryDb;
import cn.m4399.operate.recharge.order.history.OrderQueue;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class RechargeSession implements Observer {
    static private final String CONF_URL =
            "https://service.example/openapiv2/conf.html";
    static private final String PAY_CONFIG_URL =
            "https://billing.example/sdk_pay_notify.php?ac=payconfig";

    GameUnionInfo gameUnion;
    OrderHistoryDb historyDb;
    OrderQueue orderQueue;

    private final BalanceQuery balance = new BalanceQuery();
    private final CouponProvider coupons = new CouponProvider();

    private String uid;
    private SingleGame.OnDeliveringGoodsListener deliveringListener;

    public RechargeSession() {
    }

    private void bindUser(String uid) {
        this.uid = uid;

        // Needs gameUnion to be set; the history is keyed by both the game's history key and the
        // uid.
        historyDb = new OrderHistoryDb(uid, gameUnion.historyKey);
        // Start the history of delivering.
        if (deliveringListener != null) {
            // The old queue is stopped before the new one starts, so two queues never poll for one
            // session; with no listener, no queue is built here.
            if (orderQueue != null) {
                orderQueue.stop();
            }
            orderQueue = new OrderQueue(deliveringListener);
            orderQueue.start();
        }

        // Any cached balance belonged to the previous user.
        balance.reset();
    }

    void unbindUser() {
        uid = null;
        historyDb = null;

        // Stop the history of delivering.
        if (orderQueue != null) {
            orderQueue.stop();
            orderQueue = null;
        }

        // Clean the cached balance.
        balance.reset();
    }

    void loadConfig() {
        // Failures are dropped here; callers that need the outcome use the overload that takes a
        // callback.
        loadConfig(new Callback<GameUnionInfo>() {
            @Override
            public void onResult(AlResult<GameUnionInfo> result) {
                if (result.success()) {
                    onConfigLoaded(result);
                }
            }
        });
    }

    BalanceQuery balance() {
        return balance;
    }

    @Override
    public void update(Observable observable, Object ext) {
        // Notifications that carry no UserModel are ignored.
        if (!(ext instanceof UserModel)) {
            return;
        }

        UserModel user = (UserModel) ext;

        // Three cases: with nobody bound, the new uid is bound; an empty uid means sign-out and
        // unbinds; a different uid switches. The same uid again changes nothing.
        if (uid == null) {
            bindUser(user.uid);
        } else {
            if (TextUtils.isEmpty(user.uid)) {
                unbindUser();
            } else if (!TextUtils.equals(user.uid, uid)) {
                switchUser(user.uid);
            }
        }
    }

    private void onConfigLoaded(AlResult<GameUnionInfo> result) {
        gameUnion = result.data();

        // gameUnion is set before subscribing, so update cannot reach bindUser or switchUser while
        // the config is missing.
        SdkProvider.getInstance().addObserver(this);
        UserModel user = SdkProvider.getInstance().getUser();
        // A user who is signed out at load time is bound later through update.
        if (user.isValid()) {
            bindUser(user.uid);
        }
    }

    /**
     * Loads the GameUnionInfo of this recharge module and then its pay config.
     */
    void loadConfig(final Callback<GameUnionInfo> callback) {
        Map<String, String> state = new HashMap<>();
        state.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        // device and func=pay are the parameters of the config request.
        state.put("func", "pay");

        HttpClient.create().url(CONF_URL).params(state).request(GameUnionInfo.class,
                new Callback<GameUnionInfo>() {
                    public void onResult(AlResult<GameUnionInfo> result) {
                        if (result.success()) {
                            // The pay-config request runs only after the first request succeeds; a
                            // failure at either step reaches callback with that step's error, and
                            // onConfigLoaded runs only when both succeed.
                            checkGameUnion(result.data(), new Callback<GameUnionInfo>() {
                                @Override
                                public void onResult(AlResult<GameUnionInfo> result) {
                                    if (result.success()) {
                                        onConfigLoaded(result);
                                    }

                                    // callback is told in every case, after the session state has
                                    // been updated.
                                    callback.onResult(result);
                                }
                            });
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }

    boolean isReady() {
        // Being non-null is not enough; an empty config also counts as not ready.
        return gameUnion != null && !gameUnion.isEmpty();
    }

    private void checkGameUnion(final GameUnionInfo union, final Callback<GameUnionInfo> callback) {
        HttpClient.create().url(PAY_CONFIG_URL).param("game_union", union.gameUnion)
                .param("sdk_version", SdkProvider.getVersion())
                .request(PayConfigParser.class, new Callback<PayConfigParser>() {
                    @Override
                    public void onResult(AlResult<PayConfigParser> result) {
                        if (result.success()) {
                            // Update the game union.
                            union.applyPayConfig(result.data());
                            callback.onResult(new AlResult<>(AlResult.OK, union));
                        } else {
                            // Re-wraps the failure so its status carries over under the
                            // GameUnionInfo type.
                            callback.onResult(new AlResult<GameUnionInfo>(result));
                        }
                    }
                });
    }

    void setDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        deliveringListener = listener;

        // Bind the current user if none is bound yet; binding needs the loaded config.
        UserModel user = SdkProvider.getInstance().getUser();
        // If the config is not ready yet, onConfigLoaded binds the user later and picks up this
        // listener at that point.
        if (TextUtils.isEmpty(uid) && user.isValid() && isReady()) {
            bindUser(user.uid);
        }
    }

    /**
     * Repeats the steps of bindUser for a user who replaces another with no sign-out in between.
     */
    private void switchUser(String uid) {
        this.uid = uid;
        historyDb = new OrderHistoryDb(uid, gameUnion.historyKey);
        // Reconnect to the history of delivering.
        if (deliveringListener != null) {
            if (orderQueue != null) {
                orderQueue.stop();
            }
            orderQueue = new OrderQueue(deliveringListener);
            orderQueue.start();
        }

        // Clean the cached balance.
        balance.reset();
    }

    CouponProvider couponProvider() {
        return coupons;
    }
}
