/*
 * Builds the styled privacy notice text. Each span's text is substituted into a format string or
 * string resource, then located in the result to receive an optional color and, for link spans, a
 * click handler. Subclasses supply the activity for a clicked view and handle the link click.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResourceUtils;

public abstract class PrivacyTextBuilder {

    public SpannableStringBuilder buildText(ExtraLoginBuilder loginBuilder) {
        PrivacyLinks links = loginBuilder.getPrivacyLinks();

        String text = formatText(links);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        // Any exception ends the loop; spans already applied stay on the returned builder.
        try {
            for (PrivacyLinks.PrivacySpan span : links.getSpans()) {
                final String spanText = span.getText();
                // indexOf finds the first occurrence, so if the same text also appears earlier in
                // the surrounding text, the style lands there instead.
                final int start = text.indexOf(spanText);

                // A color of 0 means no color span is added.
                if (span.getColor() != 0) {
                    builder.setSpan(new ForegroundColorSpan(span.getColor()),
                            start, start + spanText.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (span instanceof PrivacyLinks.LinkSpan) {
                    ClickSpan clickSpan = createClickSpan((PrivacyLinks.LinkSpan) span);
                    builder.setSpan(clickSpan, start, start + spanText.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    private ClickSpan createClickSpan(final PrivacyLinks.LinkSpan span) {
        return new ClickSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                final Activity activity = getActivity(widget);
                // Clicks when the activity is missing or not alive are dropped, and exceptions
                // from onLinkClick are only printed.
                if (AppChecker.isActivityAlive(activity)) {
                    try {
                        onLinkClick(activity, span);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private String formatText(PrivacyLinks links) {
        PrivacyLinks.PrivacySpan[] spans = links.getSpans();
        String[] parts = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            parts[i] = spans[i].getText();
        }
        // A non-null format string takes priority over the text resource, and the parts follow
        // span order. Example: format "%s and %s" with spans Terms and Privacy gives "Terms and
        // Privacy".
        if (links.getFormat() != null) {
            return String.format(links.getFormat(), (Object[]) parts);
        }

        return ResourceUtils.formatStringById(links.getTextRes(), (Object[]) parts);
    }

    public abstract Activity getActivity(View widget);

    protected abstract void onLinkClick(Activity activity, PrivacyLinks.LinkSpan linkSpan);

    private static abstract class ClickSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint drawState) {
            drawState.setUnderlineText(false);
        }
    }
}
