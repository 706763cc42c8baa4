/*
 * Parses one pay channel from JSON and answers amount questions about it. An amount must lie in
 * min..max inclusive and, when allow_money lists fixed amounts, be one of them; resolveMoney may
 * raise an amount to the next fixed one when excess is allowed, and isPayable checks the raised
 * amount.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One pay channel of the pay config: its amount limits, fixed amounts (cards), maintenance state,
 * help text and how many times its result is polled.
 */
public class PayChannel {
    public String id;
    public String name;
    public String shortName;
    public String iconUrl;
    public int rank;
    public String introduction;
    public boolean inMtState;
    public String maintainNotice;
    public String helpContent;
    public int inquiryTimeout;

    private int minMoney;
    private int maxMoney;
    /**
     * The only amounts the channel takes, such as card denominations; empty takes any amount in
     * the limits.
     */
    private final List<Integer> allowMoney = new ArrayList<>();

    static PayChannel parse(JSONObject json) {
        PayChannel channel = new PayChannel();
        channel.id = json.optString("id");
        channel.name = json.optString("name");
        // A channel without short_name uses its full name.
        channel.shortName = json.optString("short_name", channel.name);
        channel.iconUrl = json.optString("icon");
        channel.rank = json.optInt("rank");
        channel.introduction = json.optString("intro");
        channel.inMtState = json.optInt("maintain") == 1;
        channel.maintainNotice = json.optString("maintain_notice");
        channel.helpContent = json.optString("help");
        // A missing inquiry_timeout defaults to 30.
        channel.inquiryTimeout = json.optInt("inquiry_timeout", 30);
        // Missing limits default to 1 and 50000.
        channel.minMoney = json.optInt("min", 1);
        channel.maxMoney = json.optInt("max", 50000);
        JSONArray allow = json.optJSONArray("allow_money");
        for (int i = 0; allow != null && i < allow.length(); i++) {
            // Entries that are not numbers read as 0.
            channel.allowMoney.add(allow.optInt(i));
        }
        return channel;
    }

    public boolean isAllowMoneyEnabled() {
        return !allowMoney.isEmpty();
    }

    public boolean isMoneyAllowed(int money) {
        // Both bounds are inclusive; with fixed amounts, an amount inside the limits but not in
        // the list is still refused.
        return money >= minMoney && money <= maxMoney
                && (allowMoney.isEmpty() || allowMoney.contains(money));
    }

    /**
     * Payable as it is, or, with excess allowed, by raising it to the next fixed amount.
     */
    public boolean isPayable(int money, boolean excess, boolean hasCommodity) {
        return isMoneyAllowed(resolveMoney(money, excess, hasCommodity));
    }

    /**
     * The amount this channel charges for the money: the money itself, or with excess allowed the
     * smallest fixed amount above it.
     */
    public int resolveMoney(int money, boolean excess, boolean hasCommodity) {
        // No change without excess, without fixed amounts, or when the money already is one of
        // them.
        if (!excess || !isAllowMoneyEnabled() || allowMoney.contains(money)) {
            return money;
        }
        int resolved = money;
        for (int allowed : allowMoney) {
            // Keeps the smallest fixed amount above the money, whatever the list order: for [50,
            // 30, 10] and money 20, 50 is taken first, then replaced by 30, and 10 is skipped.
            // With no larger amount the money comes back unchanged and then fails isMoneyAllowed.
            if (allowed > money && (resolved == money || allowed < resolved)) {
                resolved = allowed;
            }
        }
        return resolved;
    }

    public List<Integer> getHandyMoney() {
        // A copy, so callers cannot change the channel's list.
        return new ArrayList<>(allowMoney);
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel{id='" + id + "', name='" + name + "', rank=" + rank + ", inMtState="
                + inMtState + ", allowMoney=" + allowMoney + '}';
    }
}
