/*
 * Callback a page uses to report that a different channel id was chosen.
 */
package cn.m4399.operate.recharge.channel;

public interface ChannelChangeListener {
    void onChannelChanged(String channelId);
}
