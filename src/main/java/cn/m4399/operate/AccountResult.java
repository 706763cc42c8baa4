/*
 * Fills its public fields from a JSON server answer through parse. It reads the token, the timing
 * values and the verified flag, then turns typed entries of pop_config, countdown, offline and
 * other_popups into model objects. Popups from pop_config of types 1 to 3 that carry a non-empty
 * key are also put into extras, unless other_popups already used that key, so extras works as one
 * lookup by key. isSuccess accepts only code 200.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class AccountResult implements ResponseParser {
    public String token;
    public int countdownSeconds;
    public int intervalSeconds;

    public DialogInfo dialog;
    public BubbleInfo bubble;
    public AuthDialogModel authDialog;
    public ManualCheckInfo reviewDialog;
    public AuthInfo authInfo;
    /**
     * 下线弹窗
     */
    public DialogInfo nextDialog;
    /**
     * 倒计时气泡配置
     */
    public CountdownConfig nextCallback;
    /**
     * 全部弹窗
     */
    public Map<String, Object> extras;
    /**
     * 是否已实名。
     */
    public boolean verified;
    /**
     * Whether the answer carries popups of its own (pop_config); a failed heartbeat then shows no
     * failure prompt over them.
     */
    public boolean showPopup;

    @Override
    public void parse(JSONObject node) {
        token = node.optString("token");
        intervalSeconds = node.optInt("interval");
        countdownSeconds = node.optInt("time_remaining");
        // Both fields must equal 1, and a missing field counts as 0, so verify_status 1 with no
        // idcard_status gives false.
        verified = node.optInt("verify_status", 0) == 1 &&
                node.optInt("idcard_status", 0) == 1;

        JSONArray ta = node.optJSONArray("pop_config");
        if (ta != null && ta.length() > 0) {
            // Set as soon as the array is non-empty, even if no entry has a known type.
            showPopup = true;
            for (int i = 0, size = ta.length(); i < size; i++) {
                JSONObject to = ta.optJSONObject(i);
                if (to == null) {
                    continue;
                }

                // A missing type reads as 0 and, like any other unknown type, is skipped; a later
                // entry of the same type replaces the earlier model.
                int type = to.optInt("type");
                if (type == 1) {
                    dialog = new DialogInfo();
                    dialog.load(to);
                } else if (type == 2) {
                    bubble = new BubbleInfo();
                    bubble.load(to);
                } else if (type == 3) {
                    authDialog = new AuthDialogModel();
                    authDialog.parse(to);
                } else if (type == 4) {
                    reviewDialog = new ManualCheckInfo();
                    reviewDialog.parse(to);
                } else if (type == 5) {
                    authInfo = new AuthInfo();
                    authInfo.parse(to);
                }
            }
        }

        JSONArray ca = node.optJSONArray("countdown");
        if (ca != null && ca.length() > 0) {
            // Stays null when countdown is absent or empty.
            nextCallback = new CountdownConfig();
            nextCallback.parseCountdown(ca);
        }

        JSONObject o1 = node.optJSONObject("offline");
        if (o1 != null) {
            // An offline entry whose type is not 1 ends parsing here, so other_popups is never
            // read, extras stays null and the fallbacks below are skipped.
            if (o1.optInt("type") != 1) {
                return;
            }
            nextDialog = new DialogInfo();
            nextDialog.load(o1);
        }

        JSONObject o2 = node.optJSONObject("other_popups");
        // Created here, so it is non-null whenever parsing gets this far; it stays empty if
        // other_popups is absent.
        extras = new HashMap<>();
        if (o2 != null) {
            Iterator<String> oi = o2.keys();
            while (oi.hasNext()) {
                String key = oi.next();
                JSONObject oo = o2.optJSONObject(key);
                if (oo == null) {
                    // A non-object value under any key ends parse at once, so the remaining keys
                    // and the fallbacks below are skipped and extras is left partly filled.
                    return;
                }

                Object item;
                int type = oo.optInt("type");
                // Type numbers here do not match pop_config: 5 is a DialogInfo and 1 is an
                // AntiTipInfo (the visitor tip).
                if (type == 5) {
                    item = new DialogInfo();
                    ((DialogInfo) item).load(oo);
                    extras.put(key, item);

                } else if (type == 1) {
                    item = new AntiTipInfo();
                    ((AntiTipInfo) item).load(oo);
                    extras.put(key, item);

                } else if (type == 2) {
                    item = new BubbleInfo();
                    ((BubbleInfo) item).load(oo);
                    extras.put(key, item);

                } else if (type == 3) {
                    item = new AuthDialogModel();
                    ((AuthDialogModel) item).parse(oo);
                    extras.put(key, item);

                } else if (type == 4) {
                    item = new ManualCheckInfo();
                    ((ManualCheckInfo) item).parse(oo);
                    extras.put(key, item);
                }
            }
        }

        // Fallbacks never replace an entry from other_popups, and dialog is tried before bubble
        // and authDialog, so it wins when they share a key; reviewDialog and authInfo are never
        // added.
        if (dialog != null && !TextUtils.isEmpty(dialog.key) && !extras.containsKey(dialog.key)) {
            extras.put(dialog.key, dialog);
        }
        if (bubble != null && !TextUtils.isEmpty(bubble.key) && !extras.containsKey(bubble.key)) {
            extras.put(bubble.key, bubble);
        }
        if (authDialog != null && !TextUtils.isEmpty(authDialog.key) && !extras.containsKey(authDialog.key)) {
            extras.put(authDialog.key, authDialog);
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Only the code decides success; data is not examined.
        return code == 200;
    }

    public static class CountdownConfig {
        /**
         * moments keeps array order, duplicates included, while itemsByMoment keeps only the last
         * bubble per moment.
         */
        public SparseArray<BubbleInfo> itemsByMoment = new SparseArray<>();
        public List<Integer> moments = new ArrayList<>();

        private void parseCountdown(JSONArray items) {
            for (int i = 0, size = items.length(); i < size; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                // Only type 2 entries become countdown bubbles; other entries are ignored.
                if (item.optInt("type") == 2) {
                    // With no moment field the bubble is stored under -1; for example, two such
                    // entries add -1 to moments twice and keep only the second bubble in
                    // itemsByMoment.
                    int moment = item.optInt("moment", -1);
                    BubbleInfo itemInfo = new BubbleInfo();
                    itemInfo.load(item);

                    moments.add(moment);
                    itemsByMoment.put(moment, itemInfo);
                }
            }
        }
    }
}
