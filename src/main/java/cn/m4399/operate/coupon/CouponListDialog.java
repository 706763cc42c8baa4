/*
 * Opens a cancelable dialog whose list is backed by the coupons field through an ItemAdapter.
 * initEvents requests the coupon list with the user's state, device info, game key, uid and coupon
 * id, then appends the returned coupons array to the adapter. Each row's button calls receive,
 * which disables it and posts the coupon's id. On success, receive marks the coupon's JSON as
 * received, so later rebinds keep the received look.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupons this game offers the player, each with a button to receive it; couponId is the one
 * to show first.
 */
public class CouponListDialog extends AbsDialog {
    static final String LIST_URL = "https://m.gameapi.example/openapiv2/gbcoupon-list.html";
    static final String RECEIVE_URL = "https://m.gameapi.example/openapiv2/gbcoupon-receive.html";

    private final String uid;
    private final String couponId;
    /**
     * Handed to the adapter as its backing list.
     */
    private final List<JSONObject> coupons = new ArrayList<>();
    private ItemAdapter<JSONObject> adapter;

    public CouponListDialog(Activity activity, String uid, String couponId) {
        super(activity, new DialogParams().setLayout(R.layout.m4399_ope_coupon_list_dialog)
                .setWidthRes(R.dimen.m4399_dialog_width_large).setCancelable(true));
        this.uid = uid;
        this.couponId = couponId;
    }

    @Override
    protected void initViews() {
        setClickListener(R.id.m4399_ope_id_iv_coupon_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initEvents() {
        ListView list = (ListView) findViewById(R.id.m4399_ope_coupon_list);
        // Built before the request is sent, so the callback always finds adapter set.
        adapter = new ItemAdapter<>(list, coupons, CouponHolder.class, R.layout.m4399_ope_coupon_list_item);
        list.setAdapter(adapter);

        SdkProvider provider = SdkProvider.getInstance();
        // Sent on each initEvents run; the list stays empty until the reply arrives.
        HttpClient.create().url(LIST_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("uid", uid)
                .param("coupon_id", couponId)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        // On failure only a toast shows, and the list stays as it was.
                        if (!result.success()) {
                            ActivityUtils.showToast(result.message());
                            return;
                        }
                        // A missing coupons array leaves items null. The loop condition then adds
                        // nothing, and addItems receives an empty list.
                        JSONArray items = result.data().getJson().optJSONArray("coupons");
                        List<JSONObject> loaded = new ArrayList<>();
                        for (int i = 0; items != null && i < items.length(); i++) {
                            // optJSONObject gives null for an element that is not an object, and
                            // that null is added as it is.
                            loaded.add(items.optJSONObject(i));
                        }
                        adapter.addItems(loaded);
                    }
                });
    }

    /**
     * Static and given both the coupon and its button, because a row holder calls it with its own
     * view.
     */
    static void receive(final JSONObject coupon, final TextView button) {
        // Disabled before the request, so a second tap cannot send another request while the first
        // is in flight.
        button.setEnabled(false);
        SdkProvider provider = SdkProvider.getInstance();
        HttpClient.create().url(RECEIVE_URL)
                .param("state", provider.getUser().state)
                .param("device", provider.getDeviceInfoJson())
                .param("id", coupon.optString("id"))
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        // The server message is shown whatever the outcome.
                        ActivityUtils.showToast(result.message());
                        if (result.success()) {
                            try {
                                // Written into the same JSONObject the list holds, so bindData
                                // later reads received as 1. The checked JSONException that put
                                // declares is ignored.
                                coupon.put("received", 1);
                            } catch (Exception ignored) {
                            }
                            // The button stays disabled after a success.
                            button.setText(R.string.m4399_ope_coupon_received);
                        } else {
                            // Re-enabled on failure, so the player can try again.
                            button.setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Holds one row's views, looked up once per row view and rebound for each coupon shown in it.
     */
    static class CouponHolder extends ItemHolder<JSONObject> {
        TextView quotaView;
        TextView nameView;
        TextView conditionView;
        TextView receiveView;

        @Override
        protected void initView(View view) {
            quotaView = (TextView) view.findViewById(R.id.m4399_ope_id_tv_coupon_quota);
            nameView = (TextView) view.findViewById(R.id.m4399_ope_id_tv_coupon_name);
            conditionView = (TextView) view.findViewById(R.id.m4399_ope_id_tv_condition);
            receiveView = (TextView) view.findViewById(R.id.m4399_ope_id_btn_coupon_get);
        }

        @Override
        protected void bindData(int position, final JSONObject coupon) {
            quotaView.setText(coupon.optString("quota"));
            nameView.setText(coupon.optString("name"));
            conditionView.setText(coupon.optString("condition"));
            // received 1 disables the button and shows the received label; any other or missing
            // value shows the receive label.
            boolean received = coupon.optInt("received") == 1;
            receiveView.setEnabled(!received);
            receiveView.setText(received ? R.string.m4399_ope_coupon_received : R.string.m4399_ope_coupon_receive);
            // A new listener on every bind ties the click to the coupon bound now, so a recycled
            // row acts on its current coupon.
            receiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receive(coupon, receiveView);
                }
            });
        }
    }
}
