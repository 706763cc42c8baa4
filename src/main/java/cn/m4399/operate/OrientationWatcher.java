package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.extension.index.DialogHelper;

/**
 * Watches the layout changes and the lifecycle of an activity and forwards them to a listener.
 */
class OrientationWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {

  /**
   * The watcher is bound to one activity; every callback is compared with it by identity.
   */
  private final Activity activity;
  private final View contentView;
  private boolean attached;

  // Receiver of the close broadcast, registered on the watched activity.
  private BroadcastReceiver receiver;

  // Notified of the layout and lifecycle changes of the activity.
  private WatcherListener listener;

  // Set when the watched activity stopped, cleared when another activity resumes afterwards.
  private boolean resumePending;

  // Receives the size changes of the activity's content view.
  interface FloatHost {
    void onSizeChanged(int w, int h);
  }

  interface WatcherListener extends FloatHost {
    // Called when the watched activity stopped.
    void onPageShown(Activity activity);

    // Called with false when the watched activity stopped or the close broadcast arrived, and with
    // true when another activity resumed after the stop.
    void onVisibilityChanged(boolean show, boolean topMore);

    // Called when the watched activity is destroyed.
    void onPageHidden(Activity activity);

    // Called when the watched activity is started.
    void onPageStarted(Activity host);
  }

  /**
   * The constructor already adds the layout listener and registers the close receiver, before
   * attach is called.
   */
  OrientationWatcher(Activity activity) {
    this.activity = activity;
    this.contentView = activity.findViewById(android.R.id.content);
    contentView.addOnLayoutChangeListener(this);

    registerCloseReceiver(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Only the watched activity ends the watch; other activities being destroyed are ignored.
    if (listener != null && activity == this.activity) {
      // The watched activity is gone, stop watching.
      listener.onPageHidden(activity);
      detach();
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Fires at most once per stop, and only for a different activity than the watched one.
    if (resumePending && listener != null && activity != this.activity) {
      resumePending = false;
      listener.onVisibilityChanged(true, true);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (listener != null && activity == this.activity) {
      listener.onPageStarted(activity);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Visibility goes false first, then the flag is set, and onPageShown is called last.
    if (listener != null && activity == this.activity) {
      listener.onVisibilityChanged(false, true);

      // Wait for another activity to be resumed.
      resumePending = true;
      listener.onPageShown(activity);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom,
                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Layout events are dropped while the activity is finishing.
    if (listener != null && !activity.isFinishing()) {
      if (DeviceHelper.getRotation() == 0) {
        // Use the size of the content view.
        listener.onSizeChanged(right - left, bottom - top);
      } else {
        // Use the right and bottom edges of the content view.
        listener.onSizeChanged(right, bottom);
      }
    }
  }

  /**
   * A second attach does nothing, so the first listener stays until detach.
   */
  void attach(WatcherListener watcherListener) {
    if (attached) {
      return;
    }
    this.listener = watcherListener;
    attached = true;

    // The constructor already added this listener, so after attach the view holds it twice and one
    // removal in detach leaves one behind.
    contentView.addOnLayoutChangeListener(this);
    activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  void detach() {
    if (attached) {
      attached = false;
      this.listener = null;

      contentView.removeOnLayoutChangeListener(this);

      // The receiver is unregistered only here, so a watcher that was never attached keeps it
      // registered.
      activity.unregisterReceiver(receiver);
      receiver = null;

      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
  }

  /**
   * Registers a receiver of the close broadcast which hides the listener.
   *
   * @param host The activity the receiver is registered on.
   */
  private void registerCloseReceiver(final Activity host) {
    // The receiver field is set inside the call, before registration.
    host.registerReceiver(
        this.receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            try {
              // Reads the listener when the broadcast arrives, so after detach nothing is called.
              if (listener != null) {
                listener.onVisibilityChanged(false, false);
              }
            } catch (final Throwable e) {
              e.printStackTrace();
            }
          }
        }, DialogHelper.createCloseFilter()
    );
  }
}
