package com.elvatix.adunion.banner.platform;

import android.app.Activity;

import com.elvatix.adunion.ads.banner.api.BannerPlatform;
import com.elvatix.adunion.core.base.AdBase;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.message.AdErrorMessages;

import java.lang.ref.WeakReference;

/**
 * Shared base for platform banners. load stores the activity weakly along with the position, and
 * rejects the request with a too-frequent message while the position's cooling time applies.
 * Otherwise it calls the subclass's loadAd. Subclasses fetch the activity through getActivity,
 * which returns null once the activity is gone or finishing.
 */
public abstract class BasePlatformBanner extends AdBase implements BannerPlatform {

    protected WeakReference<Activity> activityRef;
    protected AdPosition position;

    @Override
    public void load(final Activity activity, final AdPosition position, final OnAuBannerAdListener listener) {
        activityRef = new WeakReference<>(activity);
        this.position = position;
        if (isCoolingDown(position.coolingTime)) {
            listener.onBannerFailed(AdErrorMessages.tooFrequentMessage(position.coolingTime));
            return;
        }
        loadAd(listener);
    }

    public Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        Activity activity = activityRef.get();
        // A finishing activity is treated like a collected one, so subclasses get null instead of
        // a closing screen.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    protected abstract void loadAd(final OnAuBannerAdListener listener);

    @Override
    public void destroy() {
    }

}
