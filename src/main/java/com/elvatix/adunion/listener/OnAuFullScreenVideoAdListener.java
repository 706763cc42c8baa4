/*
 * Full-screen video callbacks from load through show, click and close; completion also reports
 * whether the video was skipped.
 */
package com.elvatix.adunion.listener;

public interface OnAuFullScreenVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdShow();

    void onVideoAdFailed(String message);

    void onAdVideoBarClick();

    void onVideoAdClosed();

    /**
     * @param skip 视频是否被跳过
     */
    void onVideoAdComplete(boolean skip);
}
