/*
 * Shared load step for platform adapters. It stores the request's Activity, position and
 * orientation for the subclass, points its MainThreadVideoListener at the caller's listener, and
 * calls requestAd unless isCoolingDown reports the position's coolingTime still running.
 */
package com.elvatix.adunion.fullscreen.platform;

import android.app.Activity;

import com.elvatix.adunion.fullscreen.adapter.FullScreenAdapter;
import com.elvatix.adunion.core.base.AdBase;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.message.AdErrorMessages;

public abstract class BaseFullScreenAdapter extends AdBase implements FullScreenAdapter {

    protected Activity activity;
    /**
     * Built with true, unlike the loader's proxy; subclasses send every SDK event through it.
     */
    protected MainThreadVideoListener callback = new MainThreadVideoListener(true);
    protected AdPosition position;
    protected int orientation;

    @Override
    public void load(Activity activity, AdPosition adPosition, int orientation, OnAuFullScreenVideoAdListener videoAdLoadParams) {
        callback.setListener(videoAdLoadParams);
        callback.setPosition(adPosition);
        this.position = adPosition;
        this.activity = activity;
        this.orientation = orientation;
        if (isCoolingDown(adPosition.coolingTime)) {
            // This failure goes straight to the given listener, bypassing the callback's logging,
            // reporting and main-thread posting.
            videoAdLoadParams.onVideoAdFailed(AdErrorMessages.tooFrequentMessage(adPosition.coolingTime));
        } else {
            requestAd();
        }
    }

    protected abstract void requestAd();

    @Override
    public void release() {
        callback.setListener(null);
    }

}
