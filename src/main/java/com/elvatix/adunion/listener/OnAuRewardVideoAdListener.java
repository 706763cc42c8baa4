/*
 * Reward video callbacks covering load, show, failure with a message, click, close and completion.
 */
package com.elvatix.adunion.listener;

public interface OnAuRewardVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdShow();

    void onVideoAdFailed(String message);

    void onVideoAdClicked();

    void onVideoAdClosed();

    /**
     * 视频播放完成, 可发放奖励
     */
    void onVideoAdComplete();
}
