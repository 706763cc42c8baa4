/*
 * Keeps two preference values: the last channel the user paid with, and a record of which of
 * channels "54" and "55" the current config offers. syncChannels runs on each recharge before
 * channel selection. It clears the remembered channel in two cases where the offered set changed
 * around channel "54", and then records the new set.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.support.Logger;

/**
 * Remembers the latest used pay channel and the available wechat channels.
 */

public class PayChannelPrefs {
    // 最后一次使用的渠道
    private static final String KEY_LATEST_CHANNEL = "PayPref.KEY_LATEST_CHANNEL";
    private static final String KEY_WECHAT_CHANNEL = "GiabPref.KEY_WECHAT_CHANNEL";

    public static String getLatestChannel(String defaultStr) {
        return PrefsStore.get(KEY_LATEST_CHANNEL, defaultStr);
    }

    public static void saveLatestChannel(String channel) {
        Logger.logDebug("--- save channel: %s", channel);
        PrefsStore.put(KEY_LATEST_CHANNEL, channel);
    }

    public static void syncChannels(GameUnionInfo config) {
        String memoChannel = getLatestChannel("");
        String prevWechat = getWechatChannel();
        boolean hasWechatH5 = null != config.getChannel("54");
        boolean hasWechatMp = null != config.getChannel("55");

        Logger.logDebug("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);

        // Example: the memo is "54", the stored record is "54", and the config now has both
        // channels. The remembered channel is dropped, so selection falls back to the configured
        // list. The second block does the same when the record was "5455" and only "54" remains.
        if ("54".equals(memoChannel) &&
                "54".equals(prevWechat) &&
                hasWechatH5 && hasWechatMp) {
            saveLatestChannel("");
        }
        if ("54".equals(memoChannel) &&
                "5455".equals(prevWechat) &&
                hasWechatH5 && !hasWechatMp) {
            saveLatestChannel("");
        }

        saveWechatChannel(hasWechatH5, hasWechatMp);

        Logger.logDebug("*** currChannel: %s currWechat: %s",
                getLatestChannel(""), getWechatChannel());
    }

    private static String getWechatChannel() {
        return PrefsStore.get(KEY_WECHAT_CHANNEL, "");
    }

    private static void saveWechatChannel(boolean hasWechatH5, boolean hasWechatMp) {
        // Both channels are encoded as "5455", one as "54" or "55", and neither as "".
        PrefsStore.put(KEY_WECHAT_CHANNEL, hasWechatH5 && hasWechatMp ?
                "5455" :
                hasWechatH5 ? "54" :
                        hasWechatMp ? "55" :
                                "");
    }
}
