/*
 * Accepts a pay config reply only when HTTP 200 comes with stat "success". parse then stores the
 * number of visible chips and turns each channel object in the list into a PayChannel, keeping
 * list order. A channel is kept only when StringUtils.isKnownCode accepts its id.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the pay config of a game union: its channels in display order and the number of chips
 * shown before the overflow button.
 */
public class PayConfigParser implements ResponseParser {
    final List<PayChannel> channels = new ArrayList<>();
    int maxVisible;

    public PayConfigParser() {
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return 200 == httpCode && "success".equals(json.optString("stat"));
    }

    @Override
    public void parse(JSONObject json) {
        // A missing max_visible gives 3.
        maxVisible = json.optInt("max_visible", 3);
        JSONArray list = json.optJSONArray("channels");
        // Entries that are not objects, or that carry an unknown id, are skipped. parse appends to
        // channels and never clears channels from an earlier call.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject channel = list.optJSONObject(i);
            if (channel != null && StringUtils.isKnownCode(channel.optString("id"))) {
                channels.add(PayChannel.parse(channel));
            }
        }
    }
}
