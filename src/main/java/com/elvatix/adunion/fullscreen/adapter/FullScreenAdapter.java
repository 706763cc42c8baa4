/*
 * Platform adapter contract used by PositionVideoLoader: load an ad for a position and
 * orientation, show it in an Activity, then release.
 */
package com.elvatix.adunion.fullscreen.adapter;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;

public interface FullScreenAdapter {
  void load(Activity context, AdPosition position, int orientation, OnAuFullScreenVideoAdListener videoAdLoadParams);

  void show(Activity context, AdPosition adPosition);

  void release();
}
