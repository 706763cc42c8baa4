/*
 * Builder-style setters store the banner's view and placement. duration then posts a show task and
 * a delayed hide task to one main-looper handler. Both tasks are fixed Runnables, so
 * removeCallbacks can cancel exactly the pending show or hide. show reads the provider's current
 * activity when it runs and replaces any open PopupWindow, and closing clears the window
 * reference. The shared instance and each created one have their own window and tasks.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Logger;

/**
 * A banner floating over the SDK's current activity: a content view shown in a window at the
 * given gravity, hidden again after a while. Setters may follow duration()/schedule(), because
 * the window opens on the next turn of the main loop.
 */
public class BannerManager {
    private static final BannerManager INSTANCE = new BannerManager();

    /**
     * Posting to the main looper lets setters run on any thread while the window work happens on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private View contentView;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    /**
     * Passed to setAnimationStyle, where -1 keeps the platform's default animation.
     */
    private int animation = -1;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Used as the y offset of showAtLocation; with the default bottom gravity it lifts the banner
     * up from the edge.
     */
    private int bottomOffset;
    private boolean dismissable;
    private PopupWindow window;

    public static BannerManager getInstance() {
        return INSTANCE;
    }

    public static BannerManager create() {
        return new BannerManager();
    }

    public BannerManager view(View view) {
        contentView = view;
        return this;
    }

    public BannerManager gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * A window animation style.
     */
    public BannerManager animation(int style) {
        animation = style;
        return this;
    }

    public BannerManager width(int px) {
        width = px;
        return this;
    }

    public BannerManager setBottomOffset(int px) {
        bottomOffset = px;
        return this;
    }

    /**
     * A dismissable banner closes on a touch outside it.
     */
    public BannerManager setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
        return this;
    }

    /**
     * Shows the text and listener on the content's button view (id m4399_ope_id_tv_banner_button).
     */
    public void setButton(CharSequence text, View.OnClickListener listener) {
        // Needs view() to have been called first, since contentView is dereferenced directly. A
        // layout without the button id is ignored.
        TextView button = contentView.findViewById(R.id.m4399_ope_id_tv_banner_button);
        if (button != null) {
            button.setText(text);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the banner and hides it after the given time.
     */
    public BannerManager duration(long millis) {
        // Removing first keeps repeated calls from queuing several shows. The show still waits for
        // the next loop turn.
        handler.removeCallbacks(showTask);
        handler.post(showTask);
        // The hide countdown starts now, not when the window opens. For example, duration(3000)
        // hides about 3 s after this call.
        hideAfter(millis);
        return this;
    }

    /**
     * Shows the banner under a key (for the log) for the given time.
     */
    public void schedule(String key, long millis) {
        Logger.logDebug("Banner %s for %s ms", key, millis);
        duration(millis);
    }

    /**
     * Replaces any pending hide.
     */
    public void hideAfter(long millis) {
        handler.removeCallbacks(hideTask);
        // Only the latest delay counts: hideAfter(5000) followed by hideAfter(1000) hides after 1
        // s.
        handler.postDelayed(hideTask, millis);
    }

    public void hide() {
        // Cancels a queued hide, so it cannot close a banner shown later.
        handler.removeCallbacks(hideTask);
        closeWindow();
    }

    private void closeWindow() {
        if (window != null && window.isShowing()) {
            try {
                // Dismiss errors are only printed; the window reference is cleared anyway.
                window.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        window = null;
    }

    /**
     * Hides the banner now and drops a show that has not happened yet.
     */
    public void dismiss() {
        // Calling hide alone would let an already-posted show open the window afterwards.
        handler.removeCallbacks(showTask);
        hide();
    }

    private void show() {
        // The activity is looked up when the task runs, so the banner lands on whatever activity
        // is current then.
        Activity activity = SdkProvider.getInstance().getActivity();
        // Without a view or a live activity nothing shows, but the hide task posted by duration
        // stays pending.
        if (contentView == null || !AppChecker.isActivityAlive(activity)) {
            return;
        }
        // Closes any window left from an earlier show, so each instance has at most one open.
        closeWindow();
        // A view can have only one parent, so it is detached from a previous container before it
        // is reused.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        // Width is the configured one; height always wraps the content.
        window = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(animation);
        // Whether a touch outside closes the window follows the setDismissable flag.
        window.setOutsideTouchable(dismissable);
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, bottomOffset);
    }
}
