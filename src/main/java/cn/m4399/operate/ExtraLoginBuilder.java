package cn.m4399.operate;

import android.view.View;

/**
 * Options of the carrier auth page: the privacy sentence, whether its box starts checked, and
 * extra buttons (by view id in the auth layout) with their click listeners.
 */
public class ExtraLoginBuilder {
    private PrivacyLinks privacyLinks;
    private boolean privacyChecked;
    private ExtraButton[] extraButtons;

    public ExtraLoginBuilder setPrivacy(PrivacyLinks privacyLinks) {
        this.privacyLinks = privacyLinks;
        return this;
    }

    public PrivacyLinks getPrivacyLinks() {
        return privacyLinks;
    }

    public ExtraLoginBuilder setPrivacyChecked(boolean privacyChecked) {
        this.privacyChecked = privacyChecked;
        return this;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public ExtraLoginBuilder setExtraButtons(ExtraButton[] extraButtons) {
        this.extraButtons = extraButtons;
        return this;
    }

    public ExtraButton[] getExtraButtons() {
        return extraButtons;
    }

    public static class ExtraButton {
        public final int viewId;
        public final View.OnClickListener listener;

        public ExtraButton(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
