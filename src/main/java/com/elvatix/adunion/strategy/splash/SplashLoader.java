/*
 * Tries the platforms configured for one splash position in turn until one shows. load stores the
 * activity and container weakly, wraps the listener in a non-reporting proxy and starts at
 * currentIndex. loadPlatform asks the factory for an adapter, reports the request and calls show.
 * A missing adapter or an adapter failure increments attemptCount and calls the inherited
 * moveToNext. Once attemptCount reaches positionCount, the app gets one failure and the counter
 * resets. An exposure also resets it to zero.
 */
package com.elvatix.adunion.strategy.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.strategy.PositionStrategy;
import com.elvatix.adunion.strategy.splash.api.SplashAdapter;
import com.elvatix.library.util.AdLoadLogger;

import java.lang.ref.WeakReference;

public class SplashLoader extends PositionStrategy {
    private static final String TAG = "";
    private SplashListenerProxy listenerProxy;
    /**
     * Weak references let a loader cached by SplashManager avoid holding the screen. If either is
     * collected before a platform is tried, loadPlatform fails with the parameter message.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<ViewGroup> viewGroupRef;

    public SplashLoader(AdPositionMeta adPositionMeta) {
        super(adPositionMeta);
    }


    public void load(Activity activity, ViewGroup container, OnAuSplashAdListener listener) {
        activityRef = new WeakReference<>(activity);
        viewGroupRef = new WeakReference<>(container);
        // A new proxy on every load sends later events to the latest listener. It is built without
        // reporting because each adapter's own proxy reports exposure and clicks, so reporting
        // here would count them twice.
        listenerProxy = new SplashListenerProxy();
        listenerProxy.setListener(listener);
        if (positionMeta == null) {
            listenerProxy.onSplashLoadFailed("Can not load ad,please check the posId is correct");
            return;
        }
        {
            if (hasPositions()) {
                // Starts from currentIndex as PositionStrategy holds it, not necessarily the first
                // platform.
                loadPosition(currentIndex);
            } else {
                listenerProxy.onSplashLoadFailed("Not found the target ad platform");
            }
        }
    }


    @Override
    protected void loadPlatform(AdPosition adPosition) {
        SplashAdapter splashAdapter = SplashAdapterFactory.getInstance().createAdapter(adPosition);
        if (splashAdapter == null) {
            // Example with positionCount 3: if no platform has an adapter, attemptCount goes 1 and
            // 2, moving on each time. The third makes it 3, which reports the missing platform and
            // resets the counter.
            if (++attemptCount < positionCount) {
                moveToNext();
            } else {
                listenerProxy.onSplashLoadFailed(AdErrorMessages.missingSdkPlatform(adPosition.platformName));
                attemptCount = 0;
            }
            return;
        }
        AdEventReporter.reportRequest(adPosition,"");
        final AdPosition position = adPosition;
        // The request is already reported before this check. A missing activity or container ends
        // the load without counting an attempt or trying the next platform.
        Activity activity = activityRef == null ? null : activityRef.get();
        ViewGroup viewGroup = viewGroupRef == null ? null : viewGroupRef.get();
        if (activity == null || viewGroup == null) {
            listenerProxy.onSplashLoadFailed("The parameter cannot be null");
            return;
        }
        splashAdapter.show(activity, viewGroup, adPosition, new OnAuSplashAdListener() {
            @Override
            public void onSplashExposure() {
                listenerProxy.onSplashExposure();
                //加载成功,把次数重置为0
                attemptCount = 0;
                AdLoadLogger.logSuccess(TAG, position);
            }

            @Override
            public void onSplashDismissed() {
                listenerProxy.onSplashDismissed();
            }

            @Override
            public void onSplashLoadFailed(String message) {
                //报错信息上报
                attemptCount++;
                AdLoadLogger.logFailure(TAG, attemptCount, currentIndex, position, message);
                // Example with positionCount 2: the first failure makes attemptCount 1 and moves
                // on. The second makes it 2, so the app receives that last platform's message and
                // the counter resets to 0.
                if (attemptCount >= positionCount) {
                    //滑动了一圈,一直没喊成功
                    listenerProxy.onSplashLoadFailed(message);
                    attemptCount = 0;
                } else {
                    //当前失败,找下一个
                    moveToNext();
                }
            }

            @Override
            public void onSplashClicked() {
                listenerProxy.onSplashClicked();
            }
        });
    }
}
