/*
 * Builds the form for a payment order, posts it and routes the server's reply. submitOrder builds
 * the params, picks the endpoint and stores the configured HttpClient in the request field.
 * requestPayOrder then sends it. A successful transport result goes to handleOrderResult, which
 * switches on the reply's "stat" field. A "request_unusual" stat shows a captcha and, unless
 * evaded, resends the same stored request. Identity-card stats open an anti-addiction dialog whose
 * confirm path may finish the activity. submitOrder must run first, since later steps read the
 * request field.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.FileMd5;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayUtils;
import cn.m4399.operate.R;
import cn.m4399.operate.anti.AgaDialog;
import cn.m4399.operate.anti.AntiDialogHelper;
import cn.m4399.operate.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayOrderSubmitter {
    /**
     * Stat values matched in handleOrderResult; the four IDCARD values all share the
     * anti-addiction branch.
     */
    private static final String IDCARD_NONE = "idcard_none";
    private static final String IDCARD_LESS_8 = "idcard_less_8";
    private static final String IDCARD_LESS_16 = "idcard_less_16";
    private static final String IDCARD_LESS_18 = "idcard_less_18";
    private static final String BZ_SUCCESS = "bz_success";
    /**
     * Matched in handleOrderResult but handled exactly like an unknown stat, as a code 3 failure.
     */
    public static final String MARK_REPEAT = "mark_repeat";
    public static final String REQUEST_UNUSUAL = "request_unusual";

    /**
     * Code 256 is returned to the callback for identity-card stats; PayStatus has no row for it,
     * so it displays as failed (row 3).
     */
    public static final int AGA_FAILED_CODE = 0x100;

    /**
     * Set by submitOrder and reused by requestPayOrder and both failure reports, so a captcha
     * retry resends the same URL and params.
     */
    private HttpClient request;

    /**
     * Starts from a copy of order.extra, so the order's own map is not changed; any key put below
     * overrides an extra with the same name.
     */
    public static Map<String, String> buildPostParams(PayOrder order) {
        String subject = String.valueOf(order.resolvePrice().getCommodityName());
        String payType = order.getChannelId();

        Map<String, String> params = new HashMap<>(order.extra);
        // Channel 55 posts with ac "chinaums" and all others with "api"; submitOrder may still
        // overwrite ac with "department".
        if ("55".equals(payType)) {
            params.put("ac", "chinaums");
        } else {
            // others
            params.put("ac", "api");
        }

        // device
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        String mark = order.getMark();
        params.put("mark", mark);

        params.put("pay_money", String.valueOf(order.getAssign()));
        params.put("jelock", "1");

        // Channel 39 sends the name unencoded with every '+' removed, so "A+B" becomes "AB"; other
        // channels URL-encode it.
        if ("39".equals(payType)) {
            params.put("subject", subject.replaceAll("\\+", ""));
        } else {
            params.put("subject", PayUtils.urlEncode(subject));
        }
        params.put("pay_type", payType);
        final UserModel user = SdkProvider.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("uname", user.name);
        params.put("token", user.accessToken);
        params.put("server", user.server);

        ConfigModel cfg = SdkProvider.getInstance().getRuntimeConfig();
        String gameUnion = RechargeManager.getInstance().getPayConfig().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", cfg.basic.name);
        // The joined values are MD5-hashed and only characters 8 to 23 are kept, giving 16
        // characters. The user name is URL-encoded inside the signature but sent raw as "uname".
        params.put("sdk_sign",
                FileMd5.md5(PayUtils.base64EncodeJoined(new Object[]{gameUnion, payType,
                        order.getAssign(), mark, user.uid, PayUtils.urlEncode(user.name),
                        user.accessToken}))
                        .substring(8, 24));

        // Only channel 77 also sends the game name as "body".
        if ("77".equals(payType)) {
            params.put("body", cfg.basic.name);
        }

        return params;
    }

    private void requestPayOrder(final FragmentActivity activity,
                                 final PayOrder order,
                                 final Callback<ConfigResponse> callback) {
        // A transport failure is reported as a "pay.order" event with the URL and the result, then
        // passed on unchanged. Only a successful one is parsed.
        request.request(ConfigResponse.class, new Callback<ConfigResponse>() {
            @Override
            public void onResult(AlResult<ConfigResponse> result) {
                if (result.success()) {
                    handleOrderResult(activity, order, result, callback);
                } else {
                    new EventBuilder()
                            .key("pay.order")
                            .url(request.getUrl())
                            .detail(String.valueOf(result))
                            .code(result.code())
                            .report();

                    callback.onResult(result);
                }
            }
        }
        );
    }

    /**
     * Captcha status 1 ends the flow as failure code 1 with the "evaded" message. Any other status
     * resends the stored request.
     */
    private void showCaptcha(final FragmentActivity activity, final PayOrder order,
                             final Callback<ConfigResponse> callback) {
        new OrderCaptcha(activity) {
            @Override
            protected void onResult(int status) {
                if (status == 1) {
                    callback.onResult(new AlResult<>(
                            1, false,
                            R.string.m4399_pay_captcha_msg_evaded));
                } else {
                    requestPayOrder(activity, order, callback);
                }
            }
        }.show();
    }

    public void submitOrder(FragmentActivity activity, PayOrder order,
                            Callback<ConfigResponse> callback) {
        RechargeManager manager = RechargeManager.getInstance();

        Map<String, String> params = buildPostParams(order);
        String url;
        // Virtual recharge overrides ac with "department" and posts to the configured department
        // URL. Otherwise the fixed notify endpoint is used.
        if (manager.needVirtualRecharge()) {
            params.put("ac", "department");
            url = manager.getPayConfig().departmentUrl;
        } else {
            url = "https://pay.vendor.example/sdk_pay_notify.php";
        }

        // Kept in the field so a captcha retry and the event reports can reuse it.
        request = HttpClient.create().url(url).params(params);
        requestPayOrder(activity, order, callback);
    }

    private void handleOrderResult(FragmentActivity activity, PayOrder order,
                                   AlResult<ConfigResponse> result,
                                   Callback<ConfigResponse> callback) {
        JSONObject root = result.data().getJson();
        // A reply without "stat" becomes "error" and lands in the default failure branch.
        String stat = root.optString("stat", "error");
        // "msg" and "error_msg" are joined, so either may carry the text. If both are empty, the
        // generic parse-error string is used.
        String msg = root.optString("msg", "") + root.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = ResourceUtils.getStringById(R.string.m4399_network_error_parse);
        }

        switch (stat) {
            // Mapped to code 41, which PayStatus shows with its own BZ_MODE_RES row. The response
            // data is not passed on.
            case BZ_SUCCESS:
                callback.onResult(new AlResult<>(41, false,
                        R.string.m4399_pay_status_success_subject));
                break;
            case REQUEST_UNUSUAL:
                // Show captcha for user.
                showCaptcha(activity, order, callback);
                break;
            // Passes the original result, data included, straight to the caller.
            case "success":
                // Success
                callback.onResult(result);
                break;
            // mark_repeat and every unknown stat report code 3 with the raw JSON, then return code
            // 3 with the merged message and the response. The labels placed after default still
            // match on their own, since a switch selects by label.
            case MARK_REPEAT:
            default:
                // Failed
                new EventBuilder()
                        .key("pay.order")
                        .url(request.getUrl())
                        .detail(String.valueOf(root))
                        .code(3)
                        .report();
                callback.onResult(new AlResult<>(3, false, msg,
                        result.data()));
                break;
            // The dialog is shown and AGA_FAILED_CODE is returned at once, without waiting for the
            // user's choice.
            case IDCARD_NONE:
            case IDCARD_LESS_8:
            case IDCARD_LESS_16:
            case IDCARD_LESS_18:
                // Anti-addiction failed
                showAgaDialog(activity, order, root, msg);
                callback.onResult(new AlResult<>(AGA_FAILED_CODE, false,
                        R.string.m4399_pay_status_failed_details_aga, result.data()));
                break;
        }
    }

    /**
     * The model is parsed from the same reply JSON. The dialog's view click opens the model's
     * detail URL, and its button starts verifyAga.
     */
    private void showAgaDialog(final Activity activity, final PayOrder order, JSONObject data,
                               String msg) {
        final AddictionModel model = new AddictionModel();
        model.parse(data);

        new AgaDialog(activity, model, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPayUrl(activity, model.detailUrl, model.forumsId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyAga(activity, (AgaDialog) dialog, order);
            }
        }).show();
    }

    /**
     * Only a successful anti-addiction check while the activity is still alive notifies the
     * manager and finishes the activity. Otherwise nothing changes.
     */
    private void verifyAga(final Activity activity, AgaDialog agaDialog, final PayOrder order) {
        AntiDialogHelper.showAntiDialog(activity, agaDialog, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success() && AppChecker.isActivityAlive(activity)) {
                    RechargeManager.getInstance().notifyFinished();

                    activity.finish();
                }
            }
        });
    }

    /**
     * An empty URL is logged and ignored. With the game box installed, the game id is the text
     * after the last '-': ".../game-1234" gives 1234, and a non-numeric tail leaves 0. Without the
     * game box, the URL opens as a full-screen page with orientation 1.
     */
    private void openPayUrl(Activity activity, String bbsUrl, int forumsId) {
        if (TextUtils.isEmpty(bbsUrl)) {
            Logger.logErrorIfVisible("WARNING:  error for url isEmpty");
            return;
        }

        if (GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            int gameId = 0;
            if (bbsUrl.contains("-")) {
                // Parser the id of the game.
                String idString = bbsUrl.substring(bbsUrl.lastIndexOf("-") + 1);
                try {
                    gameId = Integer.parseInt(idString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            GameBoxLauncher launcher = new GameBoxLauncher()
                    .forGameForum(gameId, forumsId, "extra_pay_anti");
            launcher.showOn(activity);
        } else {
            HtmlFullScreenFragment54.builder()
                    .fragment(BBSFragment.class)
                    .url(bbsUrl)
                    .orientation(1)
                    .start(activity, OperateActivity.class);
        }
    }
}
