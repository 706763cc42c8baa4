/*
 * Banner platform backed by the mbridge MBBannerView. loadAd checks for a live activity and the
 * SDK class, then createBannerView configures the view and loads it, with this object as the SDK's
 * listener forwarding each result. Unlike the other platforms, the view is kept and reused across
 * loads until destroy releases it and clears the field. onCloseBanner releases the view and
 * detaches it when the ad is closed.
 */
package com.elvatix.adunion.banner.platform;

import static com.elvatix.adunion.message.AdErrorMessages.loadFailedMessage;
import static com.elvatix.adunion.message.AdErrorMessages.missingSdkClass;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.DensityUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ObjectUtils;
import com.elvatix.library.util.ThreadUtils;

public class MbBanner extends BasePlatformBanner implements BannerAdListener {

    private static final String TAG = "";
    private MBBannerView bannerView;
    private Activity activity;
    private OnAuBannerAdListener listener;

    @Override
    protected void loadAd(OnAuBannerAdListener listener) {
        this.activity = getActivity();
        this.listener = listener;

        if (null == this.activity) {
            listener.onBannerFailed(loadFailedMessage("Banner", "Activity is null"));
            return;
        }

        // The class is looked up by name so that a build without this SDK gets a failure callback
        // before any of its types are touched.
        if (ClassUtils.isClassMissing("com.mbridge.msdk.out.MBBannerView")) {
            if (ObjectUtils.isNotNull(listener)) {
                listener.onBannerFailed(loadFailedMessage("Banner", missingSdkClass("com.mbridge.msdk.out.MBBannerView")));
            }
            return;
        } else {
            createBannerView();
        }
    }

    private void createBannerView() {
        // The view and its 320 x 50 dp layout are created once; later loads only run init and load
        // again on the same view.
        if (this.bannerView == null) {
            this.bannerView = new MBBannerView(activity);
            //default banner width 320dp, height 50dp
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(this.activity, 320.0F), DensityUtils.dpToPx(this.activity, 50.0F));
            this.bannerView.setLayoutParams(adParams);
        }

        LogUtils.debug(TAG, "unityId = " + position.positionId);
        // init runs on every load with the current position's placement id and position id, so a
        // reused view follows the latest position.
        this.bannerView.init(new BannerSize(4, 320, 50), position.placementId, position.positionId);
        this.bannerView.setAllowShowCloseBtn(true); // 设置是否允许显示关闭按钮
        this.bannerView.setRefreshTime(0); // 数字为时间间隔，单位为秒
        // Registered on every load, making this object the receiver of the view's callbacks.
        this.bannerView.setBannerAdListener(this); // BANNER广告加载接口
        this.bannerView.load();// 加载广告
    }

    @Override
    public void onLoadFailed(MBridgeIds ids, String errMsg) {
        String message = loadFailedMessage("Banner", errMsg);
        LogUtils.debug(TAG, message);
        if (ObjectUtils.isNotNull(this.listener)) {
            this.listener.onBannerFailed(message);
        }
    }

    @Override
    public void onLoadSuccessed(MBridgeIds ids) {
        // Runs through the main-thread helper before handing out the view; the loaded event is
        // recorded only if a listener is still set.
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

    @Override
    public void onClick(MBridgeIds ids) {

        if (ObjectUtils.isNotNull(this.listener)) {
            listener.onBannerClicked();
            AdEventReporter.reportClick(position, "1");
        }
    }

    @Override
    public void onCloseBanner(MBridgeIds ids) {

        // Releases the view and removes it from its parent before telling the listener; the field
        // itself still holds the view.
        bannerView.release();

        ViewParent viewParent = bannerView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(bannerView);
        }

        if (ObjectUtils.isNotNull(this.listener)) {
            this.listener.onBannerClosed();
        }

    }

    @Override
    public void destroy() {
        // bannerView is nulled so the next load builds a new view, and clearing listener turns
        // later callbacks that check it into no-ops.
        if (bannerView != null) {
            bannerView.release();
            bannerView = null;
        }
        listener = null;
    }

    /**
     * Full-screen, leave-app and impression events are accepted but not forwarded.
     */
    @Override
    public void closeFullScreen(MBridgeIds ids) {

    }

    @Override
    public void onLeaveApp(MBridgeIds ids) {

    }

    @Override
    public void onLogImpression(MBridgeIds ids) {

    }

    @Override
    public void showFullScreen(MBridgeIds ids) {

    }
}
