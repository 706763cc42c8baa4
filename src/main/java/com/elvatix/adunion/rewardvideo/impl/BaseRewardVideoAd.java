/*
 * Shared load path for platform reward-video ads. load connects the dispatcher to the listener and
 * position and saves the activity and position for subclasses. It then either fails at once when
 * the position is cooling down or calls doLoad. Subclasses report SDK events through the inherited
 * callback.
 */
package com.elvatix.adunion.rewardvideo.impl;

import android.app.Activity;

import com.elvatix.adunion.rewardvideo.api.RewardVideoAd;
import com.elvatix.adunion.core.base.AdBase;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.message.AdErrorMessages;

/**
 * <p> 激励视频广告基类.
 *
 */
public abstract class BaseRewardVideoAd extends AdBase implements RewardVideoAd {
    /**
     * Constructed with true, which is passed to the reporting base class; the dispatcher checks
     * reportEnabled before each report.
     */
    protected RewardVideoCallbackDispatcher callback = new RewardVideoCallbackDispatcher(true);

    protected Activity activity;
    protected AdPosition position;

    @Override
    public void load(Activity activity, AdPosition position, OnAuRewardVideoAdListener listener) {
        callback.setListener(listener);
        callback.setPosition(position);

        this.position = position;
        this.activity = activity;

        if (isCoolingDown(position.coolingTime)) {
            // The cooldown failure goes straight to the listener rather than through callback, so
            // the dispatcher neither logs nor reports it and does not post it to the main thread.
            listener.onVideoAdFailed(AdErrorMessages.tooFrequentMessage(position.coolingTime));
        } else {
            doLoad();
        }
    }

    @Override
    public void release() {
        callback.setListener((OnAuRewardVideoAdListener) null);
    }

    protected abstract void doLoad();
}
