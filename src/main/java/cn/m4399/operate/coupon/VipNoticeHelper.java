/*
 * Shows a VIP notice dialog and marks the notice read when the user leaves it through either
 * button. It can be triggered on demand through fetchNotice, or on a server-configured schedule
 * set up by scheduleNotice. scheduleNotice remembers the target activity weakly, reads a comma
 * list of delays and posts retryTask once per delay on the main thread. Each scheduled run fetches
 * with shouldRetry switched off. A successful fetch caches the notice statically, cancels the
 * remaining runs and shows VipNoticeDialog. While shouldRetry is still on, a failed fetch or
 * leaving the dialog continues to VipCouponHelper.fetchVipCoupons.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.notice.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class VipNoticeHelper {
    private static final String NOTICE_URL = "https://m.gameapi.example/openapiv2/boxVip-notice.html";
    private static final String READ_URL = "https://m.gameapi.example/openapiv2/boxVip-read.html";
    private static final String LABEL_URL = "https://m.gameapi.example/openapiv2/label-index.html";
    // To avoid leak of the activity.
    private static WeakReference<Activity> pendingActivity;

    /**
     * Static cache of the last notice fetched. VipNoticeDialog.initEvents reads it, so fetchNotice
     * sets it before constructing the dialog.
     */
    private static VipNoticeInfo cachedNotice;

    /**
     * Starts true for a direct fetchNotice call. retryTask sets it to false, so a scheduled fetch
     * neither falls back to VIP coupons on failure nor chains to them after the dialog.
     */
    public boolean shouldRetry = true;
    /**
     * Bound to the main looper, so every scheduled fetch starts on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The same runnable is posted once per schedule entry. removeCallbacks in fetchNotice can
     * therefore cancel all pending runs at once.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            shouldRetry = false;

            fetchNotice();
        }
    };

    /**
     * Asynchronous fetch of the current notice. The dialog captures shouldRetry as it stands when
     * the response arrives.
     */
    public void fetchNotice() {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());

        HttpClient.create().url(NOTICE_URL).params(params)
                  .request(VipNoticeInfo.class, new Callback<VipNoticeInfo>() {
                      @Override
                      public void onResult(AlResult<VipNoticeInfo> result) {
                          if (result.success()) {
                              // The first success cancels every scheduled run still pending. With
                              // "30,60", a success at 30 s means the 60 s run never fires.
                              handler.removeCallbacks(retryTask);
                              cachedNotice = result.data();

                              // Create dialog works on the activity context.
                              if (pendingActivity != null &&
                                      AppChecker.isActivityAlive(pendingActivity.get())) {
                                  new VipNoticeDialog(pendingActivity.get(),
                                          shouldRetry).show();
                              } else {
                                  // When the scheduled activity is gone or was never set, the
                                  // SDK's current activity is used. The weak reference is then
                                  // cleared so a later scheduleNotice is not blocked.
                                  new VipNoticeDialog(SdkProvider.getInstance().getActivity()
                                          , shouldRetry).show();

                                  if (pendingActivity != null) {
                                      pendingActivity.clear();
                                  }
                              }
                          } else {
                              // A failed scheduled fetch (shouldRetry false) ends here with
                              // nothing shown.
                              if (shouldRetry) {
                                  // Fall back to the vip coupons when failed.
                                  VipCouponHelper.fetchVipCoupons();
                              }
                          }
                      }
                  });
    }

    /**
     * Prepare to pop up vip dialog
     *
     * @param activity the activity to show the dialog on
     */
    public void scheduleNotice(Activity activity) {
        // Only one schedule is active at a time across all instances: while a remembered activity
        // is still alive, later calls do nothing.
        if (pendingActivity != null && pendingActivity.get() != null) {
            return;
        }
        pendingActivity = new WeakReference<>(activity);

        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        // Fetch the notice schedule
        params.put("key", "sdk_pay_vip_notice");

        // The label config request for key "sdk_pay_vip_notice" supplies the delay list. If it
        // fails, nothing is scheduled.
        HttpClient.create().url(LABEL_URL).params(params).request(ConfigResponse.class,
                new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.success()) {
                            // "cycle" is a comma list of delays in seconds, each posting its own
                            // retry. For example, "30,60" fires at 30s and 60s. Empty entries
                            // are skipped; a non-numeric entry throws NumberFormatException.
                            String raw = result.data().getJson().optString("cycle");
                            // Spaces around entries are trimmed below, so "30, 60" works like
                            // "30,60". An empty "cycle" gives one empty entry, which is skipped.
                            String[] secs = raw.split(",");
                            for (String s : secs) {
                                s = s.trim();
                                if (TextUtils.isEmpty(s)) {
                                    continue;
                                }
                                // Multiplying by the long 1000L makes the product a long. For
                                // example, "45" posts with a delay of 45000 ms.
                                handler.postDelayed(retryTask,
                                        Integer.parseInt(s) * 1000L);
                            }
                        }
                    }
                });
    }

    /**
     * Notice model read by VipNoticeDialog through cachedNotice. title and content become "" when
     * missing, and buttonName stays null when there is no "button" object.
     */
    private static class VipNoticeInfo implements ResponseParser {
        String title;
        String content;
        String buttonName;

        public VipNoticeInfo() {
        }

        @Override
        public boolean isSuccess(int status, JSONObject result) {
            // Delegates to ResponseChecker, which is set up to expect 200 in "code" and to require
            // "result".
            return new ResponseChecker().expect(200, "code").require("result")
                                        .check(result);
        }

        @Override
        public void parse(JSONObject result) {
            this.title = result.optString("title");
            this.content = result.optString("content");

            JSONObject button = result.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
            }
        }
    }

    /**
     * Notice popup. Both of its buttons run markReadAndDismiss, and all texts come from the static
     * cachedNotice.
     */
    private static class VipNoticeDialog extends AbsDialog {
        private final boolean showCouponAfter;

        private VipNoticeDialog(Activity ctx, boolean retry) {
            super(ctx, new DialogParams().setLayout(R.layout.m4399_ope_vip_upgrade_dialog)
                                         .setWidthRes(
                                                 R.dimen.m4399_operate_vip_new_dialog_width)
                                         .setStyle(
                                                 R.style.m4399_Operate_Theme_Dialog_Content_Translucent));

            // The flag is fixed at construction, so a later change to shouldRetry does not affect
            // this dialog.
            showCouponAfter = retry;
        }

        @Override
        protected void initViews() {
        }

        /**
         * The read report runs on its own thread because execute() blocks. The coupon fetch
         * starts only when showCouponAfter is set.
         */
        private void markReadAndDismiss() {
            // The coupon request is started before the dialog closes and before the read report is
            // sent. The two network calls run independently of each other.
            if (showCouponAfter) {
                // Retrieve the vip coupons afterwards.
                VipCouponHelper.fetchVipCoupons();
            }

            // Mark as read now.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("state", SdkProvider.getInstance().getUser().state);
                    params.put("device", SdkProvider.getInstance().getDeviceInfoJson());

                    // The read report is fire-and-forget; its result is not examined.
                    HttpClient.create().url(READ_URL).params(params).execute();
                }
            }).start();

            dismiss();
        }

        @Override
        protected void initEvents() {
            MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) findViewById(
                    R.id.m4399_ope_id_vip_max_scroll);
            maxHeightScrollView.setMaxHeight(R.dimen.m4399_operate_vip_max_height);

            TextView tvTitle = (TextView) findViewById(
                    R.id.m4399_ope_id_tv_coupon_dialog_title);
            // The title is parsed as HTML. A missing title arrives as "", which renders as an
            // empty title.
            tvTitle.setText(Html.fromHtml(cachedNotice.title));

            setText(R.id.m4399_ope_id_btn_coupon_get, cachedNotice.buttonName);

            // Fill the upgrade description part.
            // Ignore if the content is empty.
            LinearLayout upgradeLayout = (LinearLayout) findViewById(R.id.m4399_ope_vip_upgrade_ll);
            // When content is empty, no items are added and the layout keeps the visibility it
            // already had.
            if (!TextUtils.isEmpty(cachedNotice.content)) {
                upgradeLayout.setVisibility(View.VISIBLE);

                // Each line becomes one item. For example, "a\nb\nc\nd" adds a, b and c and drops
                // d.
                String[] items = cachedNotice.content.split("\n");
                // Maximum:3 items
                for (int i = 0; i < items.length && i != 3; ++i) {
                    addUpgradeItem(upgradeLayout, items[i]);
                }
            }

            // The button and the close icon share one handler, so either way out reports the read
            // and may chain to VIP coupons.
            setClickListener(R.id.m4399_ope_id_btn_coupon_get,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            markReadAndDismiss();
                        }
                    });
            setClickListener(R.id.m4399_ope_id_iv_coupon_close,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            markReadAndDismiss();
                        }
                    });
        }

        /**
         * Inflates one row, attaches it to the layout, then sets its description from HTML, so
         * markup in a content line is styled.
         */
        private void addUpgradeItem(LinearLayout layout, String item) {
            View itemView = Sdk.inflateView(R.layout.m4399_ope_vip_upgrade_item);
            layout.addView(itemView);

            TextView itemDesc
                    = (TextView) itemView.findViewById(R.id.m4399_ope_vip_upgrade_desc);
            itemDesc.setText(Html.fromHtml(item));
        }
    }
}
