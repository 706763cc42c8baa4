/*
 * Entry point that app code calls to load and destroy native ads per position id. loadAd records
 * the listener, checks that the SDK has a context and that the repository knows the position, then
 * reuses or creates one NativeAdRequest for that id and starts it. destroyAd releases that request
 * and drops both map entries. Errors found at this level are posted to the listener on the main
 * thread through notifyError.
 */
package com.elvatix.adunion.nativead;

import android.app.Activity;

import com.elvatix.adunion.strategy.AdManager;
import com.elvatix.adunion.core.AdSdk;
import com.elvatix.adunion.core.config.AdPositionRepository;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.model.NativeAdSize;
import com.elvatix.library.util.LogUtils;
import com.elvatix.library.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeAdManager extends AdManager {
    private static final String TAG = "";
    /**
     * One request per position id, kept across loads so a second loadAd for the same id reuses its
     * strategy state.
     */
    private Map<String, NativeAdRequest> requests;
    /**
     * Latest listener per position id; each loadAd call overwrites the previous one.
     */
    private Map<String, AuNativeAdListener> listeners;

    public NativeAdManager() {
        this.requests = new ConcurrentHashMap<>();
        this.listeners = new HashMap<>();
    }

    public void loadAd(Activity activity, String positionId, NativeAdSize adSize, AuNativeAdListener listener) {
        // Stored before the checks below, so even a call that fails here replaces the listener for
        // this id.
        listeners.put(positionId, listener);
        if (AdSdk.getContext() == null) {
            notifyError(listener, "Mob4399 SDK need initialization first");
            return;
        }
        AdPositionMeta adPositionMeta = AdPositionRepository.getAdPositionMeta("4", positionId);
        LogUtils.debug(TAG, "positionId = " + positionId + ", adPositionMeta = " + adPositionMeta);
        if (adPositionMeta == null) {
            notifyError(listener, "Can not load ad,please check the posId is correct");
            return;
        }
        NativeAdRequest nativeAdRequest = requests.get(positionId);
        if (nativeAdRequest == null) {
            nativeAdRequest = new NativeAdRequest(adPositionMeta);
            requests.put(positionId, nativeAdRequest);
        }
        if (nativeAdRequest != null) {
            nativeAdRequest.load(activity, adSize, listeners.get(positionId));
        }
    }

    public void destroyAd(String positionId) {
        // Null is turned away here because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (positionId == null) {
            return;
        }
        if (requests != null && requests.get(positionId) != null) {
            requests.get(positionId).release();
            requests.remove(positionId);
        }
        if (listeners != null) {
            listeners.remove(positionId);
        }
    }

    public static NativeAdManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final NativeAdManager instance = new NativeAdManager();
    }

    private static void notifyError(final AuNativeAdListener listener, final String message) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdError(message);
            }
        });
    }

}
