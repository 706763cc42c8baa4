/*
 * Shows a splash by creating a SplashAD for the position id with a listener and calling
 * fetchAndShowIn on the saved container. Dismissed, no-ad, present and clicked callbacks are
 * mapped onto the reporting proxy; tick, exposure and loaded callbacks are ignored.
 */
package com.elvatix.adunion.strategy.splash.impl;

import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class QqSplashAdapter extends BaseSplashAdapter {
    private static final String TAG = "";

    @Override
    protected void doShow() {
        if (ClassUtils.isClassMissing("")) {
            listenerProxy.onSplashLoadFailed(AdErrorMessages.loadFailedMessage("Splash" , AdErrorMessages.missingSdkClass("")));
            return;
        }
        //创建开屏广告实例
        new SplashAD(activity, adPosition.positionId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                listenerProxy.onSplashDismissed();
            }

            @Override
            public void onNoAD(AdError adError) {
                // The SDK's error code and message are folded into the failure text, which makes
                // SplashLoader try the next platform.
                String msg = AdErrorMessages.loadFailedWithCode("Splash", adError.getErrorCode(), adError.getErrorMsg());
                LogUtils.debug(new String[]{TAG, msg});
                listenerProxy.onSplashLoadFailed(msg);

            }

            @Override
            public void onADPresent() {
                // Exposure is taken from onADPresent. onADExposure below is empty, so each ad
                // reports exposure once.
                listenerProxy.onSplashExposure();
            }

            @Override
            public void onADClicked() {
                listenerProxy.onSplashClicked();
            }

            @Override
            public void onADTick(long l) {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADLoaded(long l) {
            }
        }).fetchAndShowIn(container);
    }
}
