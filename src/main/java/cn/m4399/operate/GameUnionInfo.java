/*
 * Holds the game-union answer of the config service and, once a pay config is applied, its channel
 * list. The object is its own ResponseParser: isSuccess decides whether a reply counts, parse
 * fills the public fields, and applyPayConfig later replaces the channels and the visible count.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game union of this game (from the config service) and, once applied, its pay config: the
 * channels and how many of them the cashier shows.
 */
public class GameUnionInfo implements ResponseParser {
    public String gameUnion;
    public String historyKey;
    public boolean virtualRecharge;
    public String departmentUrl;
    public String serviceTel;
    public Currency currency = new Currency();

    private final List<PayChannel> channels = new ArrayList<>();
    private int maxVisible;

    public GameUnionInfo() {
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Both a 200 code and a result object are required; any other reply is a failure.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        gameUnion = json.optString("game_union");
        // Without a history_key the game union doubles as the history key.
        historyKey = json.optString("history_key", gameUnion);
        virtualRecharge = json.optInt("virtual_recharge") == 1;
        departmentUrl = json.optString("department_url");
        serviceTel = json.optString("service_tel");
        currency = Currency.parse(json.optJSONObject("currency"));
    }

    public void applyPayConfig(PayConfigParser config) {
        // Clearing first makes a repeated apply replace the list instead of appending duplicates.
        channels.clear();
        channels.addAll(config.channels);
        maxVisible = config.maxVisible;
    }

    public PayChannel getChannel(String id) {
        for (PayChannel channel : channels) {
            // Returns the first channel whose id matches; an unknown or null id gives null.
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    public List<PayChannel> getChannels() {
        // The live list, not a copy, so a caller's changes show up here.
        return channels;
    }

    public int getMaxVisible() {
        return maxVisible;
    }

    /**
     * Loaded, but with no channel to pay on.
     */
    public boolean isBroken() {
        // Also true before any pay config is applied.
        return channels.isEmpty();
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(gameUnion);
    }
}
