/*
 * Requests one promotional coupon for the current user and, if the server returns one, shows it in
 * a dialog built from the parsed response. fetchNewCoupon sends the user state, game key, device
 * info, the last pop time and, while it has not expired, a server-supplied "connects" blob kept in
 * PrefsStore per uid. CouponInfo.isSuccess rewrites that blob on every response, and parse fills
 * the fields NewCouponDialog reads. Control always ends in CenterNavigator.proceed: at once on
 * failure, or when the dialog is dismissed. Button clicks map a server-given func string to a game
 * box launch, a dismissal or a toast, each recorded with StatsTracker.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.account.notice.MaxHeightScrollView;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.CenterNavigator;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AndroidEnv;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.StatsTracker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class NewCouponHelper {
    private static final String COUPON_NEW_URL = "https://m.gameapi.example/openapiv2/gbcoupon-getNew.html";

    /**
     * The key carries the uid, so each account keeps its own blob. CouponInfo.isSuccess writes it,
     * and checkConnectsExpired and fetchNewCoupon read it.
     */
    private static String getConnectsKey() {
        return "key_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    /**
     * Returns false while the stored blob may still be sent. Returns true after blanking the blob,
     * which happens when it is empty, past its "cmd.expire" second, or fails to parse.
     */
    private static boolean checkConnectsExpired() {
        // The empty default makes a first-time user take the clear-and-return-true path.
        String safeJson = PrefsStore.get(getConnectsKey(), "");
        if (!TextUtils.isEmpty(safeJson)) {
            try {
                JSONObject json = new JSONObject(safeJson);
                JSONObject cmd = json.optJSONObject("cmd");
                // A blob without "cmd" counts as not expired, so it is kept and sent as it is.
                if (cmd == null) {
                    return false;
                }
                String expire = cmd.optString("expire");
                // A missing or empty "expire" also keeps the blob, because optString gives "" for
                // an absent key.
                if (TextUtils.isEmpty(expire)) {
                    return false;
                }
                // The comparison is in seconds. For example, expire "1700000600" is still valid
                // while now/1000 is 1700000599. A non-numeric expire throws NumberFormatException,
                // which is caught below so the blob is cleared.
                if (System.currentTimeMillis() / 1000 < Long.parseLong(expire)) {
                    return false;
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Writing "" means the next call finds an empty blob and returns true again without
        // parsing.
        PrefsStore.put(getConnectsKey(), "");
        return true;
    }

    /**
     * Holds the second-based time of the last successful fetch for this uid. It is written in
     * onResult and sent back as "last_time".
     */
    private static String getPopTimeKey() {
        return "key_coupon_pop_time_" + SdkProvider.getInstance().getUser().uid;
    }

    /**
     * Issues the request asynchronously. On success the result is shown as a dialog, and
     * CenterNavigator.proceed runs either after that dialog closes or straight away on failure.
     * VipCouponHelper calls this both when its own request fails and when its dialog is dismissed.
     */
    public static void fetchNewCoupon() {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("type", String.valueOf(1));
        // This is empty before the first successful fetch and a Unix time in seconds afterwards,
        // for example "1700000000".
        params.put("last_time", PrefsStore.get(getPopTimeKey(), ""));

        // The expiry check must run before the read below, because it may blank the stored value.
        // Expired connects are therefore never sent, and the key is left out altogether.
        if (!checkConnectsExpired()) {
            params.put("connects", PrefsStore.get(getConnectsKey(), ""));
        }

        HttpClient.create().url(COUPON_NEW_URL)
                  .params(params)
                  .request(CouponInfo.class, new Callback<CouponInfo>() {
                      @Override
                      public void onResult(AlResult<CouponInfo> result) {
                          // Success means CouponInfo.isSuccess saw code 200 and a non-null
                          // "result". A non-200 reply therefore takes the else branch, even though
                          // its "connects" blob has already been stored.
                          if (result.success()) {
                              // Save the last pop time.
                              PrefsStore.put(getPopTimeKey(), String
                                      .valueOf(System.currentTimeMillis() / 1000));

                              // Pop up the dialog
                              final NewCouponDialog dialog = new NewCouponDialog(SdkProvider
                                      .getInstance().getActivity(), result.data());
                              // Attaching proceed to dismissal covers every way the dialog closes:
                              // the close icon, a "close" or "close_get" button, or any other
                              // dismiss.
                              dialog.setOnDismissListener(
                                      new DialogInterface.OnDismissListener() {
                                          @Override
                                          public void onDismiss(DialogInterface dialogInterface) {
                                              CenterNavigator.proceed(SdkProvider.getInstance()
                                                      .getActivity());
                                          }
                                      });
                              dialog.show();
                          } else {
                              // When no coupon comes back, the flow moves on without showing
                              // anything.
                              CenterNavigator.proceed(SdkProvider.getInstance()
                                      .getActivity());
                          }
                      }
                  });
    }

    /**
     * Response model that the HTTP client fills in through the ResponseParser interface. Its
     * package-private fields are read directly by NewCouponDialog. The JSON button objects stay
     * null when the server omits them, and the dialog uses that null to decide which buttons to
     * show.
     */
    public static class CouponInfo implements ResponseParser {
        int id;
        int quota;
        int type;
        int iconType;
        String title;
        String iconTitle;
        String name;
        String desc;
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

        public CouponInfo() {
        }

        /**
         * Saves any "connects" object before judging success, so a reply with, for example, code
         * 500 and a connects object still replaces the stored blob. A reply without the key leaves
         * the old blob untouched.
         */
        @Override
        public boolean isSuccess(int status, JSONObject result) {
            JSONObject connects = result.optJSONObject("connects");
            if (connects != null) {
                PrefsStore.put(getConnectsKey(), String.valueOf(connects));
            }

            // isNull is true for both an absent key and a JSON null, so either one fails the
            // check.
            return result.optInt("code") == 200 && !result.isNull("result");
        }

        /**
         * The optInt and optString calls turn missing keys into 0 and "", so the dialog never sees
         * null for id, quota, type, name, desc, iconType or iconTitle.
         */
        @Override
        public void parse(JSONObject result) {
            id = result.optInt("id");
            quota = result.optInt("quota");
            type = result.optInt("type");
            name = result.optString("name");
            desc = result.optString("desc");

            // Without "config", the title, button names, funcs and urls stay null and all three
            // button objects stay null. The dialog then shows no buttons and hides the close icon.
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
                // Only whether "btn_x" is present is used; its contents are never read.
                closeButton = config.optJSONObject("btn_x");
            }

            iconType = result.optInt("icon_type");
            iconTitle = result.optString("icon_title");
        }
    }

    /**
     * Coupon popup. initViews wires the click handlers, and initEvents fills the texts, lays out
     * the buttons by coupon type and builds statsParams. Every click ends in onButtonClick, apart
     * from the close icon.
     */
    private static class NewCouponDialog extends AbsDialog {
        private final CouponInfo coupon;
        private String statsParams;

        /**
         * The owner activity is set because onButtonClick launches the game box pages on
         * getOwnerActivity().
         */
        private NewCouponDialog(Activity ctx, CouponInfo couponInfo) {
            super(ctx, new DialogParams()
                    .setWidthRes(R.dimen.m4399_operate_vip_new_dialog_width).setStyle(
                    R.style.m4399_Operate_Theme_Dialog_Content_Translucent)
                    .setLayout(R.layout.m4399_ope_coupon_new_dialog));
            coupon = couponInfo;
            setOwnerActivity(ctx);
        }

        /**
         * The "get" and "box" buttons both run the ok action, since the single-button layout
         * (types 1 and 2) and the two-button row (type 3) each have their own ok view.
         */
        @Override
        protected void initViews() {
            setClickListener(R.id.m4399_ope_id_btn_coupon_get, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(coupon.okFunc, coupon.okUrl);
                }
            });
            setClickListener(R.id.m4399_ope_id_btn_coupon_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(coupon.cancelFunc, coupon.cancelUrl);
                }
            });
            setClickListener(R.id.m4399_ope_id_btn_coupon_box, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(coupon.okFunc, coupon.okUrl);
                }
            });
            setClickListener(R.id.m4399_ope_id_iv_coupon_close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    // statsParams is built in initEvents, and it stays null if building the JSON
                    // threw.
                    StatsTracker.record(38, statsParams);
                }
            });
        }

        @Override
        protected void initEvents() {
            MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) findViewById(
                    R.id.m4399_ope_id_vip_max_scroll);
            // The limit lets a long description scroll instead of stretching the dialog.
            maxHeightScrollView.setMaxHeight(R.dimen.m4399_operate_vip_max_height);

            setText(R.id.m4399_ope_id_tv_coupon_dialog_title, coupon.title);
            // The coupon name is rendered as HTML, so markup sent by the server is styled, not
            // shown as raw text.
            setText(R.id.m4399_ope_id_tv_coupon_name, Html.fromHtml(coupon.name));
            setText(R.id.m4399_ope_id_tv_coupon_desc, coupon.desc);
            // quota is 0 when the key is missing, so the view then shows "0".
            setText(R.id.m4399_ope_id_tv_coupon_quota, String.valueOf(coupon.quota));

            // Set up the buttons according to the coupon's type.
            if (coupon.type == 1 || coupon.type == 2) {
                // Types 1 and 2 use only the single "get" button, and only when the server sent
                // btn_ok. btn_cancel is ignored for these types.
                if (coupon.okButton != null) {
                    setViewVisibleOrInvisible(R.id.m4399_ope_id_btn_coupon_get, true);
                    setText(R.id.m4399_ope_id_btn_coupon_get, coupon.okName);
                }
            } else if (coupon.type == 3) {
                // Type 3 shows a two-button row. Each button appears only if its JSON object
                // exists, and the row is revealed as soon as either one is present.
                Button cancelBtn = (Button) findViewById(R.id.m4399_ope_id_btn_coupon_cancel);
                Button okBtn = (Button) findViewById(R.id.m4399_ope_id_btn_coupon_box);
                if (coupon.cancelButton != null) {
                    setViewVisibleOrInvisible(R.id.m4399_ope_id_rl_coupon_btn_parent, true);
                    cancelBtn.setText(coupon.cancelName);
                    // If there is a cancel button but no ok button, the ok view is removed and
                    // cancel is re-centred at 160×37 dp with 16 sp text, so it does not sit off to
                    // one side.
                    if (coupon.okButton == null) {
                        okBtn.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ResourceUtils.dpToPx(160), ResourceUtils.dpToPx(37));
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        cancelBtn.setLayoutParams(lp);
                        cancelBtn.setTextSize(16);
                    }
                }
                if (coupon.okButton != null) {
                    setViewVisibleOrInvisible(R.id.m4399_ope_id_rl_coupon_btn_parent, true);
                    okBtn.setText(coupon.okName);
                    // This is the mirror case: only ok is present, so cancel is removed and ok
                    // gets the same centred 160×37 dp, 16 sp layout.
                    if (coupon.cancelButton == null) {
                        cancelBtn.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ResourceUtils.dpToPx(160), ResourceUtils.dpToPx(37));
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        okBtn.setLayoutParams(lp);
                        okBtn.setTextSize(16);
                    }
                }
                // View.setBackground needs API 16
                if (AndroidEnv.apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
                    View view = findViewById(R.id.m4399_ope_id_ll_coupon_quota_bg);
                    view.setBackground(ContextCompat
                            .getDrawable(getContext(), R.drawable
                            .m4399_ope_coupon_shape_content_bg_left_yellow));
                }
                TextView yuan = (TextView) findViewById(R.id.m4399_ope_id_tv_coupon_yuan);
                TextView quota = (TextView) findViewById(R.id.m4399_ope_id_tv_coupon_quota);
                // Type 3 also switches the quota and currency label to the white colour, to match
                // the yellow background set above.
                int color = getContext().getResources().getColor(R.color.m4399_ope_color_ffffff);
                quota.setTextColor(color);
                yuan.setTextColor(color);
            }

            // Coupon icon: hidden, exclusive or vip
            TextView exclusive = (TextView) findViewById(R.id.m4399_ope_new_coupon_icon);
            // An iconType of 0, which includes a missing "icon_type", hides the badge. A value of
            // 1 selects the exclusive drawable, and any other non-zero value falls through to the
            // vip drawable.
            if (coupon.iconType == 0) {
                exclusive.setVisibility(View.GONE);
            } else {
                exclusive.setText(coupon.iconTitle);
                exclusive.setBackgroundResource(
                        coupon.iconType == 1 ? R.drawable.m4399_ope_coupon_shape_icon_available_exclusive : R.drawable
                                .m4399_ope_coupon_shape_icon_available_vip);
            }

            // The close icon is shown only when the server sent "btn_x".
            setViewVisibleOrInvisible(R.id.m4399_ope_id_iv_coupon_close, coupon.closeButton != null);

            // Stats
            try {
                // Builds the payload sent with every stats record from this dialog, for example
                // {"coupon_type":3,"uid":…}.
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("coupon_type").value(coupon.type);
                stringer.key("uid").value(SdkProvider.getInstance().getUser().uid);
                stringer.endObject();
                statsParams = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps the func string from the button's JSON to an action. A func that matches none of
         * the cases does nothing and leaves the dialog open. Both jump actions leave the dialog
         * open as well.
         */
        private void onButtonClick(String func, String url) {
            switch (func) {
                case "jump-to-game-box-activies": // jump to game box part
                    // The activity id is taken from the last URL path segment: "1024.html" becomes
                    // "1024" after the replace, then the int 1024. The full url is passed along
                    // too.
                    new GameBoxLauncher().forActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment()
                            .replace(".html", ""))
                            , url).showOn(getOwnerActivity());
                    // stats
                    StatsTracker.record(37, statsParams);

                    break;
                case "jump-to-post-coupon":
                    // The coupon id, an int, is passed to the launcher as a string.
                    new GameBoxLauncher().forCoupon(String.valueOf(coupon.id)).showOn(getOwnerActivity());

                    //stats
                    StatsTracker.record(36, statsParams);

                    break;
                case "close":
                    // Dismissing also fires the OnDismissListener set in fetchNewCoupon, so
                    // proceed runs after this.
                    dismiss();

                    // stats
                    StatsTracker.record(38, statsParams);

                    break;
                case "close_get": // 关闭并领取成功
                    // The toast is shown before dismissing. The dismissal then triggers proceed,
                    // just as the "close" case does.
                    ActivityUtils.showToastResource(R.string.m4399_ope_account_coupon_dialog_get_success);
                    dismiss();

                    // stats
                    StatsTracker.record(39, statsParams);

                    break;
            }
        }
    }
}
