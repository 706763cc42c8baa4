/*
 * Wraps the app's splash listener: each event is logged, exposure and clicks are also reported
 * when reportEnabled is set, and then the event is forwarded if a listener is present. position
 * and reportEnabled come from AdEventDispatcher. Dismissals and load failures are logged and
 * forwarded but never reported.
 */
package com.elvatix.adunion.strategy.splash;

import com.elvatix.adunion.core.report.AdEventReporter;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.strategy.AdEventDispatcher;
import com.elvatix.library.util.LogUtils;

public class SplashListenerProxy extends AdEventDispatcher implements OnAuSplashAdListener {
    private OnAuSplashAdListener listener;
    public SplashListenerProxy(){}
    public SplashListenerProxy(boolean reportEnabled){
        super(reportEnabled);
    }

    /**
     * A null listener is allowed: events are still logged and reported, just not forwarded.
     */
    public void setListener(OnAuSplashAdListener listener) {
        this.listener = listener;
    }


    @Override
    public void onSplashExposure() {
        LogUtils.debug("au4399-splash", "splash ad show");
        if(reportEnabled){
            // Uses whatever position was last set through setPosition. A proxy with reporting on
            // needs that set before exposure fires.
            AdEventReporter.reportExposure(position,"2");
        }
        if (listener != null)
            listener.onSplashExposure();
    }

    @Override
    public void onSplashDismissed() {
        LogUtils.debug("au4399-splash", "splash ad dismissed");
        if (listener != null)
            listener.onSplashDismissed();
    }

    @Override
    public void onSplashLoadFailed(String message) {
        LogUtils.debug("au4399-splash", message);
        if (listener != null)
            listener.onSplashLoadFailed(message);
    }

    @Override
    public void onSplashClicked() {
        LogUtils.debug("au4399-splash", "splash ad click");
        if(reportEnabled) AdEventReporter.reportClick(position,"2");
        if (listener != null) {
            listener.onSplashClicked();
        }
    }
}
