/*
 * Builds the privacy statement for the login screen. Text size, text color and tag color come from
 * the matching view. applyPrivacyConfig turns the developer's PrivacyLinks into the final text, an
 * ordered list of link spans, and the operator and link colors. The getters and resolve methods
 * then expose up to four name/URL pairs and the colors, falling back to the tag color when no span
 * set one.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 协议链接属性
 */
class PrivacyTextAttr extends ViewAttrParser {

    /**
     * 透明色
     */
    private static final int transparentColor = android.R.color.transparent;

    String text;
    int textSize;
    int textColor;

    /**
     * transparentColor is a resource id used only as an "unset" marker, so a span color with that
     * exact value is also treated as unset.
     */
    private int opColor = transparentColor;
    private int tagColor;
    private int apColor = transparentColor;

    /**
     * Filled in span order by applyPrivacyConfig and never cleared, so each call appends.
     */
    private final List<PrivacyLinks.LinkSpan> privacyPairs = new ArrayList<>();

    @Override
    boolean matchesViewId(int viewId) {
        return R.id.ct_auth_privacy_text == viewId;
    }

    /**
     * Example: if no LinkSpan is configured, apColor stays at the marker, so the tag color from
     * the layout is returned.
     */
    int resolveApColor() {
        return apColor == transparentColor ? tagColor : apColor;
    }

    int resolveOpColor() {
        return opColor == transparentColor ? tagColor : opColor;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("textColor".equals(attrName)) {
            textColor = parseColor(attrValue, 0x66000000);
        } else if ("textSize".equals(attrName)) {
            textSize = parseSp(attrValue, 12);
        } else if ("tag".equals(attrName)) {
            // The tag attribute carries a color here, used as the fallback for both resolve
            // methods.
            tagColor = parseColor(attrValue, 0xFF0090FF);
        }
    }

    String getPrivacyUrl(int idx) {
        // Out-of-range indexes, including negative ones, give an empty string rather than
        // throwing.
        if (idx > -1 && idx < privacyPairs.size()) {
            return privacyPairs.get(idx).getUrl();
        }
        return "";
    }

    String getPrivacyName(int idx) {
        if (idx > -1 && idx < privacyPairs.size()) {
            return privacyPairs.get(idx).getText();
        }
        return "";
    }

    /**
     * 根据协议配置生成协议文本，并记录各协议链接及颜色。
     *
     * @param privacyConfig {@link PrivacyLinks} 实例
     */
    public void applyPrivacyConfig(PrivacyLinks privacyConfig) {
        PrivacyLinks.PrivacySpan[] spans = privacyConfig.getSpans();
        // One placeholder per span, in span order, so format argument i+1 is span i.
        String[] passThrough = new String[spans.length];
        // 分析和缓存用户指定的协议链接配置
        for (int i = 0; i < spans.length; i++) {
            PrivacyLinks.PrivacySpan span = spans[i];
            // 运营商条款使用 $$运营商条款$$ 占位，其它协议使用其显示名
            if (span instanceof PrivacyLinks.ColorTextSpan) {
                passThrough[i] = "$$" + "运营商条款" + "$$";
            } else {
                passThrough[i] = span.getText();
            }
            if (span instanceof PrivacyLinks.ColorTextSpan) {
                opColor = span.getColor();
            } else if (span instanceof PrivacyLinks.LinkSpan) {
                // 记录最后一个链接颜色作为所有链接的颜色
                apColor = span.getColor();
                // Only link spans are recorded, so link index 0 is the first LinkSpan, not the
                // first span.
                privacyPairs.add(((PrivacyLinks.LinkSpan) span));
            }
        }
        // 开发者自定义了格式，将 passThrough 作为参数填充到格式中即可
        if (privacyConfig.getFormat() != null) {
            // Example: format "%1$s and %2$s" with spans [ColorTextSpan, LinkSpan "Terms"] yields
            // "$$运营商条款$$ and Terms".
            text = String.format(privacyConfig.getFormat(), (Object[]) passThrough);
        } else {
            // 使用资源中的格式填充
            text = ResourceUtils.formatStringById(privacyConfig.getTextRes(), passThrough);
        }
    }
}
