/*
 * Adapter for an advanced native SDK under com.mbridge. loadPlatformAd checks that the handler
 * class exists, resolves the view size, then builds and configures an MBNativeAdvancedHandler that
 * reports back to this class, and starts the load. On success, the handler's view group, read
 * during configuration, is detached from any old parent and passed on as the ad view.
 */
package com.elvatix.adunion.nativead.platform;

import android.app.Activity;
import android.view.ViewGroup;

import com.mbridge.msdk.out.MBMultiStateEnum;
import com.mbridge.msdk.out.MBNativeAdvancedHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.NativeAdvancedAdListener;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.model.NativeAdSize;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

import org.json.JSONObject;

public class MintegralNativeAd extends BaseNativeAd implements NativeAdvancedAdListener {
    private static final String TAG = "";
    private MBNativeAdvancedHandler handler;

    private ViewGroup adViewGroup;
    /**
     * Defaults of 640 by 320, used when no size is given or a sentinel value is given.
     */
    private int nativeWidth = 640;
    private int nativeHeight = 320;

    @Override
    protected void loadPlatformAd() {
        if (ClassUtils.isClassMissing("com.mbridge.msdk.out.MBNativeAdvancedHandler")) {
            dispatcher.onNativeAdError(AdErrorMessages.loadFailedMessage("Native",
                            AdErrorMessages.missingSdkClass("com.mbridge.msdk.out.MBNativeAdvancedHandler")));
            return;
        }
        applySize(adSize);
        createHandler(activity, position);
        if (handler != null) {
            handler.load();
        }
    }

    private void applySize(NativeAdSize size) {
        if (size == null) {
            return;
        }

        // Unlike the com.qq.e adapter, sentinels reset to the defaults rather than keeping the
        // last value, so (-1, 250) becomes 640 by 250.
        if (size.getWidth() == -1) {
            nativeWidth = 640;
        } else {
            nativeWidth = size.getWidth();
        }

        if (size.getHeight() == -2) {
            nativeHeight = 320;
        } else {
            nativeHeight = size.getHeight();
        }
    }

    private void createHandler(Activity activity, AdPosition position) {
        try {
            // Any exception during construction or styling is reported through the dispatcher as a
            // load failure.
            handler = new MBNativeAdvancedHandler(activity, position.placementId, position.positionId);
            handler.setNativeViewSize(nativeWidth, nativeHeight);
            handler.setCloseButtonState(MBMultiStateEnum.positive);
            handler.setPlayMuteState(1);
            handler.autoLoopPlay(3);


            // Style JSON for two view elements. The title gets left padding 15, a yellow
            // background, font size 15 and red text, and mediaContent gets left padding 60.
            String cusStr = "{\"list\": [{\n" +
                    "\"target\": \"title\",\n" +
                    "\"values\": {\n" +
                    "\"paddingLeft\": 15,\"backgroundColor\": \"yellow\",\n" +
                    "                    \"fontSize\": 15,\n" +
                    "                    \"color\": \"red\"\n" +
                    "                  }\n" +
                    "              },{\n" +
                    "                  \"target\": \"mediaContent\",\n" +
                    "\n" +
                    "                  \"values\": {\n" +
                    "                      \"paddingLeft\": 60\n" +
                    "                  }\n" +
                    "              }]\n" +
                    "            }";
            JSONObject jsonObject = new JSONObject(cusStr);
            handler.setViewElementStyle(jsonObject);

            // Read once here and reused in onLoadSuccessed as the ad view.
            adViewGroup = handler.getAdViewGroup();
            handler.setAdListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            dispatcher.onNativeAdError(AdErrorMessages.loadFailedMessage("Native", ex.getMessage()));
        }
    }

    @Override
    public void destroy() {
        if (handler != null) {
            handler.release();
        }
    }

    @Override
    public void onLoadFailed(MBridgeIds mBridgeIds, String errorMessage) {
        String error = AdErrorMessages.loadFailedMessage("Native", errorMessage);
        LogUtils.debug(TAG, error);
        dispatcher.onNativeAdError(error);
    }

    @Override
    public void onLoadSuccessed(MBridgeIds mBridgeIds) {
        // A view can have only one parent, so it is detached first in case an earlier load's host
        // still holds it.
        if (adViewGroup != null && adViewGroup.getParent() != null) {
            ((ViewGroup) adViewGroup.getParent()).removeView(adViewGroup);
        }
        dispatcher.onNativeAdLoaded(adViewGroup);
        handler.onResume();

    }

    @Override
    public void onLogImpression(MBridgeIds mBridgeIds) {
        // Impressions map to exposure, which the dispatcher reports.
        dispatcher.onNativeAdExposure();
    }

    @Override
    public void onClick(MBridgeIds mBridgeIds) {
        dispatcher.onNativeAdClicked();
    }


    /**
     * Leave-app and full-screen callbacks are not forwarded.
     */
    @Override
    public void onLeaveApp(MBridgeIds mBridgeIds) {

    }

    @Override
    public void showFullScreen(MBridgeIds mBridgeIds) {

    }

    @Override
    public void closeFullScreen(MBridgeIds mBridgeIds) {

    }

    @Override
    public void onClose(MBridgeIds mBridgeIds) {
        dispatcher.onNativeAdClosed();
    }


}
