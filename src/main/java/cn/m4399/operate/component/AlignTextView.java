/*
 * Draws a string that may contain a few HTML-like tags (colored font, bold, links, font size, line
 * break) as justified text, painting each character on its own. parseText turns the markup into a
 * flat list of TextChar records that carry color, weight and link. onMeasure then calls
 * measureHeight, which breaks that list into TextLine rows and spreads each wrapped row's leftover
 * width as a per-character gap. onDraw paints the rows and stores each character's hit box, which
 * onTouchEvent reads to report a tapped link's href through the click callback. Text should come
 * through updateLabel or updateLabelAndInvalidate, which set color, spacing and size before
 * parsing, because parseText reads the current color.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持少量 html 标签、两端对齐的文本控件
 */
public class AlignTextView extends View {
    /**
     * Capture groups by alternative: 1-2 font color and content, 3-4 bold font color and content,
     * 5 bold content, 6-7 link href and content, 8-10 link href, style color and content, 11
     * self-closing font size; the br alternative has no group. Content uses \S, so a tag whose
     * inner text holds whitespace does not match and is shown as literal characters.
     */
    private static final String PATTERN =
            "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|"
                    + "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|"
                    + "<b\\s*?>(\\S*?)</b\\s*?>|"
                    + "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
                    + "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
                    + "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|"
                    + "<br\\s*?/\\s*?>";
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Baseline y of each drawn row, rebuilt on every onDraw; drawLine reads the previous row's
     * entry as the top of a character's hit box.
     */
    private final ArrayList<Float> lineTops = new ArrayList<Float>();
    private final List<TextLine> lines = new ArrayList<TextLine>();
    /**
     * Flat per-character list rebuilt by parseText; rows, drawing and touch handling all share
     * these same objects.
     */
    private final List<TextChar> chars = new ArrayList<TextChar>();

    private Callback<String> labelClickListener;
    private float pixelDensity;
    private float paddingHorizontal;
    private float paddingTop;
    private float textSize;
    private int textColor;
    private float lineSpacing;
    /**
     * Taken from bold font metrics, so every row has the same height whatever weight its
     * characters use.
     */
    private float lineHeight;

    private float textSizeUnit;

    /**
     * One wrapped row; gap is extra horizontal space added after each of its characters to justify
     * the row.
     */
    private static class TextLine {
        TextChar[] chars;
        float gap;
    }

    /**
     * One drawable unit: usually a single character, or an empty string for a size tag or line
     * break. rangeX and rangeY hold the hit box and stay null until the first draw.
     */
    private static class TextChar {
        TextChar(int textColor) {
            this.color = textColor;
        }

        String text;
        boolean newLine;
        boolean bold;
        int color;
        float width;
        String href;
        float[] rangeX;
        float[] rangeY;
    }

    /**
     * One regex match; raw is the full matched markup, used later to find where the match sits in
     * text.
     */
    private static class SpanInfo {
        int color;
        String content;
        boolean bold;
        String href;
        String raw;
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        //textSizeUnit 为 1sp 对应的像素尺寸。
        textSizeUnit = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1f, getResources().getDisplayMetrics());
        //pixelDensity 为 1dp 对应的像素尺寸。
        pixelDensity = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Runs after both unit sizes are known, since init multiplies by them.
        init();
    }

    public void setHorizontalPadding(float dp) {
        // Only stores the value; it takes effect at the next measure.
        this.paddingHorizontal = dp * pixelDensity;
    }

    public void setVerticalPadding(float dp) {
        this.paddingTop = dp * pixelDensity;
    }

    private void applyTextColor(int textColor) {
        this.textColor = textColor;
        this.paint.setColor(textColor);
    }

    private void applyTextSize(float sp) {
        // With textSizeUnit of 3, 13 sp becomes 39 px.
        this.textSize = sp * textSizeUnit;
        this.paint.setTextSize(this.textSize);
    }

    private void setLineSpacing(float spacing) {
        // Takes dp, unlike the default in init, which is 10% of the text size.
        this.lineSpacing = spacing * pixelDensity;
    }

    private void init() {
        textSize = 13 * textSizeUnit;
        paddingHorizontal = 0f * pixelDensity;
        paddingTop = paddingHorizontal;
        lineSpacing = 0.1f * textSize;
        textColor = Color.BLACK;
        text = "";
        // Parsing the empty default text leaves chars empty, so the first measure yields a single
        // empty row.
        parseText();
        updatePaintMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * Measures with the bold typeface so lineHeight fits bold glyphs; the paint stays bold, but
     * drawing and measuring set the typeface again for each character.
     */
    private void updatePaintMetrics() {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        lineTops.clear();

        // The first baseline is paddingTop + textSize, and each later row moves down by lineHeight
        // + lineSpacing; with 0, 39, 45 and 3.9 the baselines are 39, 87.9 and 136.8. Each top is
        // added after its row is drawn, so row i reads row i-1's baseline.
        float curY = paddingTop + textSize;
        for (int i = 0; i < lines.size(); ++i) {
            drawLine(canvas, lines.get(i), curY, i);
            lineTops.add(curY);
            curY += lineHeight + lineSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming width is used only as the wrapping limit; the height spec is ignored.
        // measureHeight must run first because it rebuilds lines, which measureContentWidth then
        // reads.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float height = measureHeight(width);
        float contentWidth = measureContentWidth();

        // The view takes the width of its widest row, not the parent's width, so one short line
        // shrinks it.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Hit boxes exist only after a draw; the first character whose box contains the touch and
        // has an href is reported, and then the method returns false.
        for (TextChar textChar : chars) {
            float[] rangeX = textChar.rangeX;
            float[] rangeY = textChar.rangeY;
            if (null == rangeX || null == rangeY) {
                continue;
            }
            boolean inRangeX = isBetween(x, rangeX[0], rangeX[1]);
            boolean inRangeY = isBetween(y, rangeY[0], rangeY[1]);
            if (inRangeX && inRangeY && !TextUtils.isEmpty(textChar.href)) {
                if (null != labelClickListener) {
                    labelClickListener.onResult(new AlResult<String>(AlResult.OK, textChar.href));
                    return false;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public void setOnALabelClick(Callback<String> onALabelClick) {
        this.labelClickListener = onALabelClick;
    }

    /**
     * Each row's width is twice the horizontal padding plus the width and gap of each character;
     * three 10 px characters with a 2 px gap and no padding give 36. The list is never empty,
     * because measureHeight always adds a final row.
     */
    private float measureContentWidth() {
        ArrayList<Float> widths = new ArrayList<Float>();
        for (TextLine line : lines) {
            float width = paddingHorizontal * 2;
            for (TextChar textChar : line.chars) {
                width += textChar.width + line.gap;
            }
            widths.add(width);
        }
        return Collections.max(widths);
    }

    public boolean isBetween(float x, float min, float max) {
        // For min <= max this holds exactly when x lies in [min, max]; with min 5 and max 10, x =
        // 7 gives 7 == 7, while x = 12 gives 12 != 10.
        return Math.max(min, x) == Math.min(x, max);
    }

    /**
     * textColor is a color resource id resolved through ResourceUtils, lineSpacing is in dp and
     * textSize in sp. Color and size are applied before setText so untagged characters pick up the
     * new color. Null or empty text hides the view; null also keeps the previous text.
     */
    public void updateLabel(String text, int textColor, float lineSpacing,
                                         int textSize) {
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        this.applyTextColor(ResourceUtils.getColorById(textColor));
        this.setLineSpacing(lineSpacing);
        this.applyTextSize(textSize);
        this.setText(text);
    }


    /**
     * Same as updateLabel, then invalidates so the view redraws even if layout leaves its size
     * unchanged.
     */
    public void updateLabelAndInvalidate(String label, int colorResId, float lineSpacing,
                                         int textSize) {
        this.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        this.applyTextColor(ResourceUtils.getColorById(colorResId));
        this.setLineSpacing(lineSpacing);
        this.applyTextSize(textSize);
        this.setText(label);
        this.invalidate();
    }

    /**
     * Only call this function when you want to reset the text.
     */
    private void setText(String text) {
        // Null keeps the previous text and layout.
        if (null == text) {
            return;
        }

        this.text = text;
        parseText();
        updatePaintMetrics();

        // Triggers a new measure, which rebuilds lines from the fresh chars.
        requestLayout();
    }

    /**
     * Paints each character at curX with its own typeface and color. Its hit box spans its width
     * plus the row gap horizontally, and vertically runs from the previous row's baseline (0 for
     * the first row) down to this row's baseline.
     */
    private void drawLine(Canvas canvas, TextLine line, float y, int i) {
        int numChars = line.chars.length;
        float curX = paddingHorizontal;
        for (int j = 0; j < numChars; ++j) {
            TextChar textChar = line.chars[j];
            Typeface typeface = textChar.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);

            paint.setColor(textChar.color);
            canvas.drawText(textChar.text, curX, y, paint);
            textChar.rangeX = new float[]{curX, curX + textChar.width + line.gap};
            textChar.rangeY = 0 == i ? new float[]{0f, y}
                    : new float[]{lineTops.get(i - 1), y};
            curX += textChar.width + line.gap;
        }
    }

    /**
     * 测量文字所占的高度
     */
    private float measureHeight(float width) {
        // Walks chars and adds up widths. A newline char ends the row with no gap and belongs to
        // neither row. When a char overflows, the row ends before it and gap = leftover width /
        // chars in the row. With leftWidth 100 and 30 px chars, the 4th char makes 120, so gap =
        // (100 - 120 + 30) / 3 ≈ 3.33, and chars 0-2 fill exactly 100. The next row starts at char
        // 3 with a total of 30.
        lines.clear();

        float leftWidth = width - paddingHorizontal * 2;

        int lineStart = 0;
        int lineCount = 0;
        float totalWidth = 0f;
        for (int i = 0; i < chars.size(); ++i) {
            TextChar textChar = chars.get(i);

            if (textChar.newLine) {
                lines.add(createLine(lineStart, i, 0f));
                lineStart = i + 1;
                totalWidth = 0f;
                lineCount += 1;
            } else {
                if (textChar.bold) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    paint.setTypeface(Typeface.DEFAULT);
                }
                float charWidth = paint.measureText(textChar.text);
                textChar.width = charWidth;
                totalWidth += charWidth;
                if (totalWidth > leftWidth) {
                    float gap = (leftWidth - totalWidth + charWidth) / (i - lineStart);
                    lines.add(createLine(lineStart, i, gap));
                    lineStart = i;
                    totalWidth = charWidth;
                    lineCount += 1;
                }
            }
        }

        // The final row is always added, even when empty, so empty text still yields one row.
        lines.add(createLine(lineStart, chars.size(), 0f));
        lineCount += 1;

        // Rows times lineHeight, plus one spacing between each pair of rows, plus padding above
        // and below; 3 rows of 45 with spacing 4 and no padding give 143.
        return lineSpacing * (lineCount - 1)
                + lineCount * lineHeight + paddingTop * 2;
    }

    private TextLine createLine(int start, int end, float gap) {
        TextLine line = new TextLine();
        // Holds references to the objects in chars, so hit boxes written by drawLine are visible
        // to onTouchEvent through chars.
        line.chars = new TextChar[end - start];
        line.gap = gap;
        for (int i = start; i < end; ++i) {
            line.chars[i - start] = chars.get(i);
        }
        return line;
    }

    /**
     * Falls back to textColor as it stands at parse time.
     */
    private int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return this.textColor;
        }
    }

    /**
     * Pass one collects every tag match in order; pass two walks text, emitting each character
     * between matches as a plain TextChar and then the match's own characters.
     */
    private void parseText() {
        chars.clear();
        Pattern pattern = Pattern.compile(PATTERN);
        List<SpanInfo> spans = new ArrayList<SpanInfo>();

        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            SpanInfo spanInfo = new SpanInfo();
            spanInfo.raw = matcher.group(0);
            if (null != matcher.group(1)) {
                // An unknown color string falls back to the current default color.
                spanInfo.color = parseColor(matcher.group(1));
                spanInfo.content = matcher.group(2);
            } else if (null != matcher.group(3)) {
                spanInfo.color = parseColor(matcher.group(3));
                spanInfo.content = matcher.group(4);
                spanInfo.bold = true;
            } else if (null != matcher.group(5)) {
                spanInfo.content = matcher.group(5);
                spanInfo.bold = true;
                spanInfo.color = this.textColor;
            } else if (null != matcher.group(6)) {
                spanInfo.href = matcher.group(6);
                spanInfo.content = matcher.group(7);
                spanInfo.color = this.textColor;
            } else if (null != matcher.group(8)) {
                spanInfo.href = matcher.group(8);
                spanInfo.color = parseColor(matcher.group(9));
                spanInfo.content = matcher.group(10);
            } else if (null != matcher.group(11)) {
                // A size tag changes the shared text size for the whole view, not only for the
                // text after it; an unparsable value resets it to 13 sp.
                float size = 13;
                try {
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                applyTextSize(size);
                spanInfo.content = "";
            } else {
                // Only the br alternative reaches here; the "enter" content marks a line break.
                spanInfo.content = "enter";
            }
            spans.add(spanInfo);
        }

        int nextStart = 0;
        for (SpanInfo span : spans) {
            // Searching from the end of the previous match finds this match's own markup, since
            // find returns matches in text order.
            int start = this.text.indexOf(span.raw, nextStart);
            for (int i = nextStart; i < start; ++i) {
                TextChar textChar = new TextChar(this.textColor);
                textChar.text = String.valueOf(this.text.charAt(i));
                chars.add(textChar);
            }
            // Reached by a size tag or an empty bold tag such as <b></b>, whose group 5 is ""
            // rather than null; either adds one zero-width character.
            if (span.content.isEmpty()) {
                TextChar textChar = new TextChar(this.textColor);
                textChar.text = "";
                chars.add(textChar);
            } else if (span.content.equals("enter")) {
                TextChar tc = new TextChar(this.textColor);
                tc.text = "";
                tc.newLine = true;
                chars.add(tc);
            } else {
                for (char c : span.content.toCharArray()) {
                    String span_ch = String.valueOf(c);
                    TextChar textChar = new TextChar(this.textColor);
                    textChar.text = span_ch;
                    textChar.color = span.color;
                    textChar.bold = span.bold;
                    textChar.href = span.href;
                    chars.add(textChar);
                }
            }
            nextStart = start + span.raw.length();
        }
        // Copies the plain text after the last tag.
        for (int i = nextStart; i < this.text.length(); ++i) {
            TextChar textChar = new TextChar(textColor);
            textChar.text = String.valueOf(this.text.charAt(i));
            chars.add(textChar);
        }
    }
}
