/*
 * Banner callbacks for the game. BannerListenerWrapper delivers them on the main thread.
 */
package com.elvatix.adunion.listener;

import android.view.View;

public interface OnAuBannerAdListener {
    /**
     * @param bannerView 加载好的Banner, 由游戏添加到界面上
     */
    void onBannerLoaded(View bannerView);

    void onBannerFailed(String message);

    void onBannerClicked();

    void onBannerClosed();
}
