/*
 * Submits an order to the pay index endpoint and reports a Void result. requestPay builds a form
 * from the current user, the runtime config and the order, signs it with computeSign, posts it,
 * and parses the reply as ConfigResponse. It then folds the reply's code into one of three
 * callback results, keeping the server message for non-200 codes.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.FileMd5;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayUtils;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class PayIndexRequest {
    static private final String PAY_INDEX_URL =
            "https://service.example/openapiv2/pay-index.html";

    void requestPay(final Order order, final Callback<Void> callback) {
        HttpClient.create().url(PAY_INDEX_URL).params(buildParams(order))
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        // 200 maps to the shared AlResult.OK. 58 and every other code are rebuilt
                        // with the server's code and message, and differ only in the boolean
                        // passed (true for 58, false otherwise).
                        switch (result.code()) {
                            case 200:
                                callback.onResult(AlResult.OK);
                                break;
                            case 58:
                                callback.onResult(
                                        new AlResult<Void>(result.code(), true, result.message()));
                                break;
                            default:
                                callback.onResult(
                                        new AlResult<Void>(result.code(), false, result.message()));
                                break;
                        }
                    }
                });
    }

    private Map<String, String> buildParams(Order order) {
        SdkProvider provider = SdkProvider.getInstance();
        UserModel user = provider.getUser();
        ConfigModel configModel = provider.getRuntimeConfig();

        Map<String, String> params = new HashMap<>();
        params.put("device", provider.getDeviceInfoJson());
        params.put("state", user.state);
        params.put("mark", order.mark());
        params.put("pay_type", "77");
        params.put("token", user.accessToken);
        // subject is sent only when the order has a commodity; otherwise the key is absent from
        // the map.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        params.put("jelock", order.supportExcess() ? "1" : "0");
        // The signature reads the same user and order fields sent here, so changing money, mark or
        // token handling means changing computeSign too.
        params.put("sdk_sign",
                computeSign(user, order, RechargeManager.getInstance().getPayConfig().gameUnion));
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", configModel.basic.body);

        return params;
    }

    private String computeSign(UserModel user, Order order, String gameUnion) {
        // If URL-encoding throws, the raw user name stays in nick and goes into the key unencoded.
        String nick = user.name;
        try {
            nick = URLEncoder.encode(nick, "UTF-8");
        } catch (UnsupportedEncodingException ignorable) {
            ignorable.printStackTrace();
        }
        // The key is built by plain concatenation in a fixed order: gameUnion, "77" (the pay_type
        // value sent in buildParams), money, mark, uid, encoded nick, then token.
        StringBuilder key = new StringBuilder().append(gameUnion).append("77").append(order.money())
                .append(order.mark()).append(user.uid).append(nick).append(user.accessToken);

        // The key is Base64-encoded and hashed. Only characters 8 through 23 of the hash string
        // are kept, giving 16 characters.
        return FileMd5.md5(PayUtils.base64Encode(key)).substring(8, 24);
    }
}
