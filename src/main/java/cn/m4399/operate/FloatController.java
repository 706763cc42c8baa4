/*
 * Drives a draggable float icon together with a menu panel and a status panel, reacting to the
 * float view's touch callbacks, orientation changes and page lifecycle events. The constructor
 * builds the views, and stopSession is the shared teardown that hides the views, dismisses the
 * panels and detaches the orientation sensor. A callback registered through onPayError gates the
 * stats records and lock toasts. markTiming and markResumed set flags that onVisibilityChanged
 * reads to decide whether to report the accumulated display duration or keep accumulating it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppChecker;

import org.json.JSONObject;

/**
 * The controller of the pay-status float view.
 */
class FloatController implements PayView, OrientationWatcher.WatcherListener,
        DraggableFloatView.FloatWindowListener {
    private DraggableFloatView floatView;
    private MenuPanel menu;
    private DetailPanel statusPanel;
    private OrientationWatcher sensor;
    private FloatConfig.FloatCallback callback;

    private boolean timing;
    private boolean resumed;
    private long startTime;
    private long totalDuration;

    FloatController(FloatConfig.FloatParams params) {
        final Activity activity = params.activity;
        // With a dead activity the constructor returns early and every view field stays null;
        // hideViews, showViews and isMenuShown check for null, while the other methods assume
        // construction finished.
        if (!AppChecker.isActivityAlive(activity)) return;

        sensor = new OrientationWatcher(activity);
        // The icon starts at the configured offset and uses the configured size style.
        floatView = CheckBoxView
                .builder(activity)
                .setOffset(params.position)
                .setStyle(params.size)
                .build();

        menu = new MenuPanel(activity);
        statusPanel = new DetailPanel(activity);
    }

    @Override
    public void onClick() {
        // A click while the menu is showing ends the session and asks for the position to be
        // saved.
        if (menu.isShown()) {
            stopSession(true);
        } else {
            menu.hide();
        }
    }

    @Override
    public void onReleased() {
        // Finishing a drag disables the account session and calls savePosition with false.
        SdkProvider.getInstance().getAccountSession().setEnabled(false);
        floatView.savePosition(false);
    }

    @Override
    public void onMove(int x, int y) {
        // During a drag the status panel is closed and the menu follows the pointer; stat 1 is
        // recorded only once a callback has been registered.
        statusPanel.dismiss();
        menu.show();
        menu.updateHover(x, y);
        if (callback != null) { // stats
            StatsTracker.record(1);
        }
    }

    @Override
    public void onHide() {
        // Repeated calls are no-ops while the icon is visible; the saved position is restored
        // before show() so the icon appears where it was left.
        if (floatView.isShowing()) return;

        floatView.restorePosition();
        // Listen for rotation event.
        sensor.attach(this);
        // Prepare for show.
        floatView.setListener(this);
        floatView.show();
    }

    @Override
    public void onShow() {
        int x = floatView.getOffsetX();
        int y = floatView.getOffsetY();
        int size = floatView.getIconSize();
        // The status panel is placed relative to the icon's current offset and size.
        statusPanel.locate(x, y, size);
    }

    @Override
    public void onRetry() {
        statusPanel.retry();
    }

    /**
     * Only a false argument reports timing stats first, with attachedToWindow false; the position
     * is saved only if the view was showing before hide().
     */
    private void stopSession(boolean shouldSavePosition) {
        // Only the false path reports timing, and it does so first, before the view is hidden.
        if (!shouldSavePosition) {
            onVisibilityChanged(false, false);
        }

        if (null != floatView) {
            // savePosition runs only while the view is still showing, so it must come before
            // hide().
            if (floatView.isShowing()) {
                floatView.savePosition(shouldSavePosition);
            }
        }
        if (null != floatView) {
            floatView.hide();
        }

        if (callback != null) { // stats
            StatsTracker.record(2);
        }
        menu.hide();
        statusPanel.dismiss();
        // Detaching stops rotation events until onHide attaches the sensor again.
        sensor.detach();
    }

    @Override
    public void onPageStarted(Activity activity) {
        onHide();
    }

    @Override
    public void onPageShown(Activity activity) {
        if (floatView.isShowing()) {
            floatView.savePosition(false);
        }
    }

    @Override
    public void onPageHidden(Activity activity) {
        // Hiding the page ends the session through onShow2, which calls stopSession(false) and so
        // also reports timing.
        onShow2();
    }

    @Override
    public void onShow2() {
        stopSession(false);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        statusPanel.onScreenSizeChanged(width, height);
        floatView.onScreenSizeChanged(width, height);
        menu.onSizeChanged(width, height);
    }

    @Override
    public void setLoading(boolean loading) {
        if (!isActive()) return;

        floatView.setShowDot(loading);
    }

    @Override
    public boolean isActive() {
        return floatView.isShowing();
    }

    @Override
    public void onPayInfo(FloatConfig.FloatEvent event) {
        onPayResult(event, null);
    }

    @Override
    public void onPayResult(FloatConfig.FloatEvent event, FloatConfig.FloatState state) {
        // Results are dropped unless the icon is showing; after the panel updates, onShow moves it
        // next to the icon.
        if (!isActive()) return;

        statusPanel.show(event, state);
        onShow();
    }

    @Override
    public void onPayError(FloatConfig.FloatCallback callback) {
        // Storing this callback enables the stat records and the lock toasts elsewhere in this
        // class.
        this.callback = callback;
    }

    @Override
    public void onAttachChanged(boolean attached) {
        if (callback != null) {
            if (!attached) {// Reset the stat time while detaching from the window.
                // Passing attachedToWindow true restamps startTime before the callback is told
                // about the detach.
                onVisibilityChanged(true, false);
            }
            callback.onAttachChanged(attached);
        }
    }

    @Override
    public void onLockChanged(boolean locked) {
        if (callback != null) {
            ActivityUtils.showToastResource(
                    locked ? R.string.m4399_ope_fab_lock_touch_prompt
                            : R.string.m4399_ope_fab_unlock_prompt);
        }
    }

    /**
     * Example: attach at 1000 stamps startTime; detaching at 6000 with timing set and not resumed
     * records stat 73 with duration "5000", records 72 because nothing was accumulated, then
     * clears the counters. If instead changedToVisible and resumed are both true, 5000 is added to
     * totalDuration, the clock restarts and resumed is cleared, so the next report includes it.
     */
    @Override
    public void onVisibilityChanged(boolean attachedToWindow, boolean changedToVisible) {
        if (attachedToWindow) {
            startTime = System.currentTimeMillis();
        } else if (timing) {
            long endTime = System.currentTimeMillis();
            /* Report the accumulated duration, unless the view becomes visible again after
             * a resume, in which case the duration keeps accumulating.
             */
            if (!changedToVisible || !resumed) {
                JSONObject j = new JSONObject();
                try {
                    // JSONObject.put declares JSONException, so a failed put leaves the duration
                    // out of the recorded JSON.
                    j.put("duration", String.valueOf(totalDuration + endTime - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatsTracker.record(73, j.toString());

                if (!resumed && totalDuration <= 0) {
                    StatsTracker.record(72);
                }

                totalDuration = 0;
                timing = false;

            } else {
                totalDuration += endTime - startTime;
                startTime = System.currentTimeMillis();
                resumed = false;
            }
        }
    }

    Pair<Integer, Integer> getPosition() {
        return new Pair<>(floatView.getOffsetX(), floatView.getOffsetY());
    }

    void hideViews() {
        if (null != floatView) {
            // GONE hides the views without hiding the session, so showViews can bring them back as
            // they were.
            floatView.setVisibility(View.GONE);
        }
        if (null != statusPanel) {
            statusPanel.setVisibility(View.GONE);
        }
    }

    void markTiming() {
        timing = true;
    }

    public void markResumed() {
        resumed = true;
    }

    boolean isMenuShown() {
        return null != menu && menu.isShown();
    }

    void showViews() {
        if (null != floatView) {
            floatView.setVisibility(View.VISIBLE);
        }
        if (null != statusPanel) {
            statusPanel.setVisibility(View.VISIBLE);
        }
    }
}
