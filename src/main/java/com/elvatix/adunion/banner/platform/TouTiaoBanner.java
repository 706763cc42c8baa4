/*
 * Banner platform backed by com.bytedance openadsdk express ads. loadAd checks for a live activity
 * and two SDK classes, creates a TTAdNative for that activity, and requestBannerAd asks for one
 * 320 x 50 express banner. When ads arrive, only the first is kept; its interaction and dislike
 * listeners are bound, plus a download listener for download-type ads, and then render is called.
 * The listener hears of success only from onRenderSuccess, with the rendered view. Errors from the
 * request and from rendering both go to onBannerFailed, and a dislike choice is reported as a
 * close.
 */
package com.elvatix.adunion.banner.platform;

import static com.elvatix.adunion.message.AdErrorMessages.loadFailedMessage;
import static com.elvatix.adunion.message.AdErrorMessages.loadFailedWithCode;
import static com.elvatix.adunion.message.AdErrorMessages.missingSdkClass;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ObjectUtils;

import java.util.List;

public class TouTiaoBanner extends BasePlatformBanner {

    private static final String TAG = "";

    /**
     * Replaced on every load with one created for the current activity.
     */
    private TTAdNative adNative = null;
    /**
     * Holds the first ad of the latest successful request; render and all listener bindings act on
     * it.
     */
    private TTNativeExpressAd nativeAd;
    private OnAuBannerAdListener listener;

    @Override
    protected void loadAd(OnAuBannerAdListener listener) {
        this.listener = listener;

        final Activity activity = getActivity();
        if (activity == null) {
            listener.onBannerFailed(loadFailedMessage("Banner", "Activity is null"));
            return;
        }

        // Both the manager class and the native class are looked up by name before use, so either
        // missing piece ends in a failure callback; only this first case is logged.
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdManager")) {
            String error = loadFailedMessage("Banner", missingSdkClass("com.bytedance.sdk.openadsdk.TTAdManager"));
            LogUtils.debug(TAG, error);
            if (ObjectUtils.isNotNull(listener)) {
                listener.onBannerFailed(error);
            }
            return;
        }

        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdNative")) {
            if (ObjectUtils.isNotNull(listener)) {
                listener.onBannerFailed(loadFailedMessage("Banner", missingSdkClass("com.bytedance.sdk.openadsdk.TTAdNative")));
            }
            return;
        }

        // requestBannerAd relies on this being set, so it must come before the request.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        // Passes the inherited position, which the base class's load sets before calling loadAd.
        requestBannerAd(position, activity);
    }

    private void requestBannerAd(AdPosition position, final Activity activity) {
        int width = 320;
        int height = 50;
        // The express size is 320 x 50, and height * 2 makes the accepted image size 640 x 100.
        AdSlot adSlot = new AdSlot.Builder()
                //广告位id
                .setCodeId(position.positionId)
                //是否支持DeepLink
                .setSupportDeepLink(true)
                //请求广告数量
                .setAdCount(1)
                //期望的模板广告宽高
                .setExpressViewAcceptedSize(width, height)
                //图片尺寸
                .setImageAcceptedSize(640, height * 2)
                .build();

        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                //Banner广告错误回调
                String error = loadFailedWithCode("Banner", code, message);
                LogUtils.debug(TAG, error);
                if (ObjectUtils.isNotNull(listener)) {
                    listener.onBannerFailed(error);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                //Banner广告加载到广告后的回调
                if (list == null || list.size() == 0) {
                    // A null or empty list returns without any callback to the listener.
                    return;
                }

                //轮播时间间隔
                nativeAd = list.get(0);
                // 30 * 1000 gives 30000 milliseconds between carousel slides.
                nativeAd.setSlideIntervalTime(30 * 1000);

                // Listeners are bound before render so the render result reaches onRenderSuccess
                // or onRenderFail below.
                bindAdListeners(activity, nativeAd);
                //调用render方法后会回调onRenderSuccess或onRenderFail
                nativeAd.render();
            }
        });
    }

    private void bindAdListeners(Activity activity, TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                if (ObjectUtils.isNotNull(listener)) {
                    listener.onBannerClicked();
                    // The click is reported only when a listener is set.
                    AdEventReporter.reportClick(position, "1");
                }
            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onRenderFail(View view, String message, int code) {
                //模版渲染失败的回调
                String error = loadFailedWithCode("Banner", code, message);
                LogUtils.debug(TAG, error);
                if (ObjectUtils.isNotNull(listener)) {
                    listener.onBannerFailed(error);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                //渲染成功的回调
                if (ObjectUtils.isNotNull(listener)) {
                    // The view produced by render is handed out, and the loaded event uses the
                    // inherited position.
                    listener.onBannerLoaded(view);
                    AdEventReporter.reportLoaded(position, "1");
                }
            }

        });
        // The dislike callback is bound for every ad; the download listener below only for
        // download-type ads.
        bindDislikeCallback(activity, ad);
        // For any other interaction type, no download listener is attached.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        // Every download stage is accepted without action.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }
        });
    }

    /**
     * 设置广告的不喜欢回调
     */
    private void bindDislikeCallback(Activity activity, TTNativeExpressAd ad) {
        // Bound to the activity captured when loadAd ran.
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Picking any dislike option is reported as a close; cancel and show do nothing.
                if (ObjectUtils.isNotNull(listener)) {
                    listener.onBannerClosed();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShow() {

            }
        });
    }

}
