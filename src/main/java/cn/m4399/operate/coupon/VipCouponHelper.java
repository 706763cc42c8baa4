/*
 * Requests the VIP coupon list for the current user and shows it as a swipeable pager dialog, one
 * page per coupon, with one shared title and button set. fetchVipCoupons sends the stored
 * "connects" blob, and VipCouponInfo.isSuccess replaces that blob whenever a response carries a
 * new one. parse fills the fields that the dialog reads through its static info. A failed request
 * and every dismissal of the dialog both continue to NewCouponHelper.fetchNewCoupon. Button clicks
 * lead to a game box launch for the coupon on the visible page, a dismissal or a toast, each
 * recorded with StatsTracker.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.account.notice.MaxHeightScrollView;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.StatsTracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VipCouponHelper {
    private static final String VIP_COUPON_URL = "https://m.gameapi.example/openapiv2/gbcoupon-vipNew.html";

    /**
     * The key is per uid and separate from NewCouponHelper's connects key, so the two endpoints
     * never overwrite each other's blob.
     */
    private static String getVipConnectsKey() {
        return "key_vip_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    /**
     * Asynchronous. Either a VIP dialog is shown, or, on failure, the flow moves straight on to
     * the new-coupon request. Either way NewCouponHelper.fetchNewCoupon runs eventually, because
     * the dialog's dismiss chains to it.
     */
    public static void fetchVipCoupons() {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        // Unlike NewCouponHelper, this sends the stored blob without any expiry check. Before
        // anything has been stored, the value is "".
        params.put("connects", PrefsStore.get(getVipConnectsKey(), ""));

        HttpClient.create().url(VIP_COUPON_URL).params(params).request(VipCouponInfo.class,
                new Callback<VipCouponInfo>() {
                    @Override
                    public void onResult(AlResult<VipCouponInfo> result) {
                        if (result.success()) {
                            new VipCouponDialog(SdkProvider.getInstance().getActivity(),
                                    result.data()).show();
                        } else {
                            // When there are no VIP coupons, the single-coupon popup is tried
                            // instead.
                            NewCouponHelper.fetchNewCoupon();
                        }
                    }
                });
    }

    /**
     * Response model. Its package-private fields are read by VipCouponDialog through the static
     * info. Button objects stay null when their key is absent, and the dialog uses that null to
     * pick its button layout.
     */
    private static class VipCouponInfo implements ResponseParser {
        JSONArray coupons;
        String title;
        String cancelName;
        String okName;
        String cancelUrl;
        String cancelFunc;
        String okUrl;
        String okFunc;
        JSONObject config;
        JSONObject okButton;
        JSONObject cancelButton;
        JSONObject closeButton;

        public VipCouponInfo() {
        }

        /**
         * Stores any "connects" object before judging success, so even a non-200 reply can replace
         * the stored blob. Success requires code 200 and a "result" that is neither absent nor
         * JSON null.
         */
        @Override
        public boolean isSuccess(int status, JSONObject result) {
            JSONObject connects = result.optJSONObject("connects");
            if (connects != null) {
                PrefsStore.put(getVipConnectsKey(), String.valueOf(connects));
            }
            return result.optInt("code") == 200 && !result.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            // This is null when "coupons" is missing or not an array; initEvents treats that as
            // zero pages.
            coupons = result.optJSONArray("coupons");

            // Without "config", the title, button names, funcs and urls stay null and all button
            // objects stay null, so no action buttons are shown and the close icon is hidden.
            config = result.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");

                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }

                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }
                closeButton = config.optJSONObject("btn_x");
            }
        }
    }

    /**
     * Pager popup for VIP coupons. All listeners and view set-up live in initEvents, and
     * onButtonClick resolves the coupon-specific action from the page currently shown.
     */
    private static class VipCouponDialog extends AbsDialog {
        /**
         * Static, so it is shared by every instance. Each constructor call overwrites it, and the
         * listeners read whatever it holds at click time.
         */
        private static VipCouponInfo info;
        /**
         * Index of the page selected in the pager. It starts at 0 and is updated by the
         * page-change listener, so jump-to-post-coupon picks the coupon the user is looking at.
         */
        private int pageIndex;
        private String statsParams;

        private VipCouponDialog(Activity ctx, VipCouponInfo couponInfo) {
            super(ctx, new DialogParams().setLayout(R.layout.m4399_ope_vip_coupon_new_dialog)
                    .setWidthRes(R.dimen.m4399_operate_vip_new_dialog_width).setStyle(
                    R.style.m4399_Operate_Theme_Dialog_Content_Translucent));
            info = couponInfo;
            setOwnerActivity(ctx);
        }

        @Override
        protected void initViews() {
            // Button is configed in a separate way.
        }

        /**
         * Every dismissal goes through here, including the close icon and the "close" and
         * "close_get" actions, so the new-coupon request always follows the VIP dialog.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            // Try NewCoupon
            NewCouponHelper.fetchNewCoupon();
        }

        @Override
        protected void initEvents() {
            MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) findViewById(
                    R.id.m4399_ope_id_vip_max_scroll);
            maxHeightScrollView.setMaxHeight(R.dimen.m4399_operate_vip_max_height);

            // Config ViewPager
            ViewPager pager = (ViewPager) findViewById(R.id.m4399_ope_vip_coupon_new_viewPager);
            VipCouponPagerAdapter adapter = new VipCouponPagerAdapter();
            // A missing "coupons" list counts as no coupons.
            int couponsCnt = info.coupons == null ? 0 : info.coupons.length();
            for (int i = 0; i < couponsCnt; ++i) {
                adapter.addCoupon(new VipCouponPagerAdapter.CouponItem(info.coupons.optJSONObject
                        (i)));
            }
            pager.setAdapter(adapter);
            // Only onPageSelected matters; it keeps pageIndex in step with swipes.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int newPageNum) {
                    pageIndex = newPageNum;
                }

                @Override
                public void onPageScrolled(int position, float v, int i2) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            // The limit equals the page count, so every coupon page is kept alive instead of being
            // rebuilt while swiping.
            pager.setOffscreenPageLimit(couponsCnt);

            // Enable indicator only if the number of vip coupons is greater than 1
            UnderlinePageIndicator indicator
                    = (UnderlinePageIndicator) findViewById(R.id.m4399_ope_vip_coupon_line_indicator);
            // With zero coupons or one, the underline indicator is removed, because there is
            // nothing to page between.
            if (couponsCnt <= 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(pager);
            }

            // The title is rendered as HTML, so server markup is styled.
            setText(R.id.m4399_ope_id_tv_coupon_dialog_title, Html.fromHtml(info.title));

            // Click listeners.
            // Get button
            setClickListener(R.id.m4399_ope_id_btn_coupon_get, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All three action buttons are wired whether or not they end up visible.
                    // Visibility is decided further down.
                    onButtonClick(info.okFunc, info.okUrl);
                }
            });
            setClickListener(R.id.m4399_ope_id_btn_coupon_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(info.cancelFunc, info.cancelUrl);
                }
            });
            setClickListener(R.id.m4399_ope_id_btn_coupon_box, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(info.okFunc, info.okUrl);
                }
            });
            // Close button
            setClickListener(R.id.m4399_ope_id_iv_coupon_close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });


            // With both buttons present, the two-button row is used. With only ok, the single
            // "get" button is used. With only cancel, no button is revealed here.
            if (info.cancelButton != null && info.okButton != null) {
                setViewVisibleOrInvisible(R.id.m4399_ope_id_rl_coupon_btn_parent, true);
                setText(R.id.m4399_ope_id_btn_coupon_cancel, info.cancelName);
                setText(R.id.m4399_ope_id_btn_coupon_box, info.okName);
            } else if (info.okButton != null) {
                setViewVisibleOrInvisible(R.id.m4399_ope_id_btn_coupon_get, true);
                setText(R.id.m4399_ope_id_btn_coupon_get, info.okName);
            }

            // Close button
            if (info.closeButton == null) {
                // The close icon is hidden only when "btn_x" is absent; otherwise it keeps the
                // layout's own visibility.
                setViewVisibleOrInvisible(R.id.m4399_ope_id_iv_coupon_close, false);
            }

            // Stats
            try {
                // The payload is fixed apart from the uid, for example {"vip_month":1,"uid":…}. It
                // is sent with every stats record from this dialog.
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("vip_month").value(1L);
                stringer.key("uid").value(SdkProvider.getInstance().getUser().uid);
                stringer.endObject();
                statsParams = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps the button's func string to an action. An unmatched func does nothing. Both jump
         * actions leave the dialog open.
         */
        private void onButtonClick(String func, String url) {
            switch (func) {
                case "jump-to-game-box-activies": // jump to game box part
                    // The activity id comes from the url's last path segment with ".html" removed:
                    // "2048.html" gives 2048.
                    new GameBoxLauncher().forActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment()
                            .replace(".html", "")), url).showOn(getOwnerActivity());

                    // stats
                    StatsTracker.record(37, statsParams);
                    break;
                case "jump-to-post-coupon":
                    // The coupon id is read from the JSON entry at the currently selected page,
                    // for example entry 1 after one swipe.
                    new GameBoxLauncher().forCoupon(
                            info.coupons.optJSONObject(pageIndex).optString("id")).showOn(
                            getOwnerActivity());

                    // stats
                    StatsTracker.record(36, statsParams);

                    break;
                case "close":
                    // Calls the overridden dismiss, so the new-coupon request is issued before the
                    // stats record below.
                    dismiss();

                    // stats
                    StatsTracker.record(38, statsParams);

                    break;
                case "close_get": // 关闭并领取成功
                    ActivityUtils.showToastResource(R.string.m4399_ope_account_coupon_dialog_get_success);
                    // The toast is shown before dismiss, and dismiss then starts the new-coupon
                    // request.
                    dismiss();
                    StatsTracker.record(39, statsParams);

                    break;
            }
        }
    }
}
