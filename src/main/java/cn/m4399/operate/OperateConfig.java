/*
 * Carries the game's immutable SDK settings. The Builder starts with an empty game key, sensor
 * landscape orientation and both switches off; build copies its fields, so later builder changes
 * do not touch a config already built.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * The settings a game gives the SDK before init: its game key, screen orientation, debug switch
 * and notch handling. Built with {@link Builder}.
 */
public class OperateConfig {
    private final String gameKey;
    private final int orientation;
    private final boolean debugEnabled;
    private final boolean compatNotch;

    private OperateConfig(Builder builder) {
        gameKey = builder.gameKey;
        orientation = builder.orientation;
        debugEnabled = builder.debugEnabled;
        compatNotch = builder.compatNotch;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * One of the {@link ActivityInfo} SCREEN_ORIENTATION_* values.
     */
    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        // Only the three portrait constants count; landscape, unspecified or any other value gives
        // false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public static class Builder {
        /**
         * Empty is the default; build does not check that a key was set.
         */
        private String gameKey = "";
        /**
         * Landscape is assumed unless setOrientation says otherwise.
         */
        private int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        private boolean debugEnabled;
        private boolean compatNotch;

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * Any int is accepted; it is not checked against the ActivityInfo constants.
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }
    }
}
