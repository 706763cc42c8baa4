/*
 * Banner platform backed by the com.qq.e UnifiedBannerView. loadAd checks for a live activity and
 * the SDK class, then builds a fresh view for the position and starts its load. The class itself
 * receives the SDK callbacks and forwards them to the stored listener. The bannerView field
 * survives across loads, so the next createBannerView can detach and destroy the previous view.
 */
package com.elvatix.adunion.banner.platform;

import static com.elvatix.adunion.message.AdErrorMessages.loadFailedMessage;
import static com.elvatix.adunion.message.AdErrorMessages.loadFailedWithCode;
import static com.elvatix.adunion.message.AdErrorMessages.missingSdkClass;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ObjectUtils;
import com.elvatix.library.util.ThreadUtils;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class GdtBanner extends BasePlatformBanner implements UnifiedBannerADListener {

    private static final String TAG = "";

    private UnifiedBannerView bannerView = null;
    private OnAuBannerAdListener listener;
    private Activity activity;

    @Override
    protected void loadAd(OnAuBannerAdListener listener) {
        this.activity = getActivity();
        this.listener = listener;

        if (null == this.activity) {
            listener.onBannerFailed(loadFailedMessage("Banner",
                    "Activity is null"));
            return;
        }

        // The class is looked up by name before any SDK type is used, so a build without this SDK
        // gets a failure callback.
        if (ClassUtils.isClassMissing("com.qq.e.ads.banner2.UnifiedBannerView")) {
            if (ObjectUtils.isNotNull(listener)) {
                listener.onBannerFailed(loadFailedMessage("Banner",
                        missingSdkClass("com.qq.e.ads.banner2.UnifiedBannerView")));
            }
            return;
        }

        UnifiedBannerView unifiedBannerView = createBannerView();
        unifiedBannerView.loadAD();
    }

    private UnifiedBannerView createBannerView() {
        // An old view is detached and destroyed only while it still has a parent; an unattached
        // one is simply replaced.
        if (bannerView != null && bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerView.destroy();
        }
        // The position id is passed as the SDK's ad id and this object as its listener, so every
        // callback below comes from this view.
        bannerView = new UnifiedBannerView(activity, position.positionId, this);
        bannerView.setRefresh(0);
        return bannerView;
    }

    /**
     * 广告加载失败
     *
     * @param adError 具体错误可查看com.qq.e.comm.util.AdError
     */
    @Override
    public void onNoAD(AdError adError) {
        // A null error is ignored and the listener is not told.
        if (adError == null) {
            return;
        }

        String error = loadFailedWithCode("Banner", adError.getErrorCode(), adError.getErrorMsg());
        LogUtils.debug(TAG, error);

        if (ObjectUtils.isNotNull(listener)) {
            listener.onBannerFailed(error);
        }
    }

    /**
     * 广告加载成功
     */
    @Override
    public void onADReceive() {
        // Goes through the main-thread helper because it hands out the view itself; the loaded
        // event is reported only when a listener is set.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ObjectUtils.isNotNull(listener)) {
                    listener.onBannerLoaded(bannerView);
                    AdEventReporter.reportLoaded(position, "1");
                }
            }
        });
    }

    /**
     * 广告曝光
     */
    @Override
    public void onADExposure() {
        LogUtils.debug("", "onADExposure");
    }

    /**
     * Banner广告展示后关闭
     */
    @Override
    public void onADClosed() {
        if (ObjectUtils.isNotNull(listener)) {
            listener.onBannerClosed();
        }
    }

    /**
     * 广告被点击
     */
    @Override
    public void onADClicked() {
        if (ObjectUtils.isNotNull(listener)) {
            listener.onBannerClicked();
            // The click is reported only when a listener is present, matching the loaded report.
            AdEventReporter.reportClick(position, "1");
        }
    }

    @Override
    public void onADLeftApplication() {
    }
}
