package com.qq.e.ads.cfg;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): video play options (the stand-in plays no video).
 */
public class VideoOption {

    public static class Builder {
        /**
         * Every setting is ignored in this stub. The real builder carries them into the
         * VideoOption.
         */
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
