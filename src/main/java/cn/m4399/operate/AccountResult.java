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
    public int timeRemaining;
    public int interval;

    public DialogInfo popupOne;
    public BubbleInfo popupTwo;
    public PopupInfo popupThree;
    public ManualCheckInfo popupFour;
    public AuthInfo popupFive;
    /**
     * 下线弹窗
     */
    public DialogInfo offlinePopup;
    /**
     * 倒计时气泡配置
     */
    public CountdownConfig countdown;
    /**
     * 全部弹窗
     */
    public Map<String, Object> otherPopups;
    /**
     * 是否已实名。
     */
    public boolean verified;

    @Override
    public void parse(JSONObject node) {
        token = node.optString("token");
        interval = node.optInt("interval");
        timeRemaining = node.optInt("time_remaining");
        // Counts as verified only when both verify_status and idcard_status equal 1; a missing
        // field reads as 0.
        verified = node.optInt("verify_status", 0) == 1 &&
                node.optInt("idcard_status", 0) == 1;

        JSONArray ta = node.optJSONArray("pop_config");
        if (ta != null && ta.length() > 0) {
            for (int i = 0, size = ta.length(); i < size; i++) {
                JSONObject to = ta.optJSONObject(i);
                if (to == null) {
                    continue;
                }

                // When several entries share a type, the later one overwrites the earlier. Unknown
                // types are ignored.
                int type = to.optInt("type");
                if (type == 1) {
                    popupOne = new DialogInfo();
                    popupOne.load(to);
                } else if (type == 2) {
                    popupTwo = new BubbleInfo();
                    popupTwo.load(to);
                } else if (type == 3) {
                    popupThree = new PopupInfo();
                    popupThree.parse(to);
                } else if (type == 4) {
                    popupFour = new ManualCheckInfo();
                    popupFour.parse(to);
                } else if (type == 5) {
                    popupFive = new AuthInfo();
                    popupFive.parse(to);
                }
            }
        }

        JSONArray ca = node.optJSONArray("countdown");
        if (ca != null && ca.length() > 0) {
            countdown = new CountdownConfig();
            countdown.parseCountdown(ca);
        }

        JSONObject o1 = node.optJSONObject("offline");
        if (o1 != null) {
            // An offline entry whose type is not 1 ends parsing here, so other_popups is never
            // read, otherPopups stays null and the fallbacks below are skipped.
            if (o1.optInt("type") != 1) {
                return;
            }
            offlinePopup = new DialogInfo();
            offlinePopup.load(o1);
        }

        JSONObject o2 = node.optJSONObject("other_popups");
        // Built even when other_popups is absent, so it is non-null whenever parsing gets this
        // far.
        otherPopups = new HashMap<>();
        if (o2 != null) {
            Iterator<String> oi = o2.keys();
            while (oi.hasNext()) {
                String key = oi.next();
                JSONObject oo = o2.optJSONObject(key);
                // One non-object value stops the whole parse, leaving the keys after it and the
                // fallbacks below unprocessed.
                if (oo == null) {
                    return;
                }

                Object item;
                int type = oo.optInt("type");
                // Type numbers here do not match pop_config: 5 is a DialogInfo and 1 is a
                // DialogPopupInfo.
                if (type == 5) {
                    item = new DialogInfo();
                    ((DialogInfo) item).load(oo);
                    otherPopups.put(key, item);

                } else if (type == 1) {
                    item = new DialogPopupInfo();
                    ((DialogPopupInfo) item).load(oo);
                    otherPopups.put(key, item);

                } else if (type == 2) {
                    item = new BubbleInfo();
                    ((BubbleInfo) item).load(oo);
                    otherPopups.put(key, item);

                } else if (type == 3) {
                    item = new PopupInfo();
                    ((PopupInfo) item).parse(oo);
                    otherPopups.put(key, item);

                } else if (type == 4) {
                    item = new ManualCheckInfo();
                    ((ManualCheckInfo) item).parse(oo);
                    otherPopups.put(key, item);
                }
            }
        }

        // The single popups fill in only under keys that other_popups did not already supply, so
        // entries from other_popups win.
        if (popupOne != null && !TextUtils.isEmpty(popupOne.key) && !otherPopups.containsKey(popupOne.key)) {
            otherPopups.put(popupOne.key, popupOne);
        }
        if (popupTwo != null && !TextUtils.isEmpty(popupTwo.key) && !otherPopups.containsKey(popupTwo.key)) {
            otherPopups.put(popupTwo.key, popupTwo);
        }
        if (popupThree != null && !TextUtils.isEmpty(popupThree.key) && !otherPopups.containsKey(popupThree.key)) {
            otherPopups.put(popupThree.key, popupThree);
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return code == 200;
    }

    /**
     * Countdown bubbles, listed in arrival order and looked up by their moment.
     */
    public static class CountdownConfig {
        public SparseArray<BubbleInfo> itemsByMoment = new SparseArray<>();
        public List<Integer> moments = new ArrayList<>();

        private void parseCountdown(JSONArray items) {
            for (int i = 0, size = items.length(); i < size; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                if (item.optInt("type") == 2) {
                    // A missing moment becomes -1. Duplicate moments appear twice in moments, but
                    // only the last bubble is kept in itemsByMoment.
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
