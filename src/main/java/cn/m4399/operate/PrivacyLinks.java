/*
 * Stores a privacy sentence as a format string plus spans and returns them unchanged. The span
 * array is kept as passed, not copied, so a caller's later changes show through getSpans.
 * ColorTextSpan looks up its text and colour on every call, while LinkSpan returns fixed values.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Privacy sentence of the carrier auth page: a format whose arguments are the spans' texts, in
 * span order. Link spans open their url; the colour span holds the carrier's own terms.
 */
public class PrivacyLinks {
    private final String format;
    private final PrivacySpan[] spans;

    public PrivacyLinks(String format, PrivacySpan[] spans) {
        this.format = format;
        this.spans = spans;
    }

    public String getFormat() {
        return format;
    }

    public PrivacySpan[] getSpans() {
        return spans;
    }

    /**
     * Resource of the format, used when no format string is given; the sentence here always has one.
     */
    public int getTextRes() {
        return 0;
    }

    /**
     * Message resource of an invalid setup, 0 when valid.
     */
    public int getErrorRes() {
        return 0;
    }

    public abstract static class PrivacySpan {
        public abstract String getText();

        /**
         * A color value, not a resource id; 0 leaves the text uncoloured.
         */
        public abstract int getColor();
    }

    /**
     * The carrier's terms of the current network operator, in the given color resource.
     */
    public static class ColorTextSpan extends PrivacySpan {
        /**
         * A colour resource id, resolved through ResourceUtils each time getColor runs.
         */
        private final int colorRes;

        public ColorTextSpan(int colorRes) {
            this.colorRes = colorRes;
        }

        @Override
        public String getText() {
            // Resolved on every call, so the text follows whatever operator MNC.current returns at
            // that moment.
            return ResourceUtils.getStringById(MNC.current().privacyProtocol());
        }

        @Override
        public int getColor() {
            return ResourceUtils.getColorById(colorRes);
        }
    }

    public static class LinkSpan extends PrivacySpan {
        private final String name;
        /**
         * Returned as is by getColor, with no resource lookup.
         */
        private final int color;
        private final String url;

        public LinkSpan(String name, int color, String url) {
            this.name = name;
            this.color = color;
            this.url = url;
        }

        @Override
        public String getText() {
            return name;
        }

        @Override
        public int getColor() {
            return color;
        }

        /**
         * Same value as getText, so the link's title and its visible text are one string.
         */
        public String getTitle() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
