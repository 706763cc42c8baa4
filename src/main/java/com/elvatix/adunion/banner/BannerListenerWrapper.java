/*
 * Decorates a game's banner listener so that each of the four callbacks reaches it on the main
 * thread, whatever thread the platform reports from. Each call wraps the forward in a Runnable for
 * ThreadUtils.runOnMainThread. That runs it at once when already on the main thread; otherwise it
 * is posted, so background callbacks arrive later and in post order.
 */
package com.elvatix.adunion.banner;

import android.view.View;

import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.library.util.ThreadUtils;

/**
 * 在主线程回调游戏的Banner监听
 */
class BannerListenerWrapper implements OnAuBannerAdListener {
    private final OnAuBannerAdListener listener;

    BannerListenerWrapper(OnAuBannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBannerLoaded(final View bannerView) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null game listener is allowed: the event is dropped instead of throwing on the
                // main thread.
                if (listener != null) {
                    listener.onBannerLoaded(bannerView);
                }
            }
        });
    }

    @Override
    public void onBannerFailed(final String message) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBannerFailed(message);
                }
            }
        });
    }

    @Override
    public void onBannerClicked() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBannerClicked();
                }
            }
        });
    }

    @Override
    public void onBannerClosed() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBannerClosed();
                }
            }
        });
    }
}
