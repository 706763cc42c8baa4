/*
 * Carries the auth page options a game sets through chained setters, plus the fixed resources and
 * defaults the carrier pages read. These are the auth, privacy dialog, privacy webview and title
 * layouts, no custom logo, closing on failure, system transitions and no extra token params.
 */
package cn.m4399.operate;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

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

    /**
     * The array is stored as given, and ExtendViewBinder later binds each entry by its view id.
     */
    public ExtraLoginBuilder setExtraButtons(ExtraButton[] extraButtons) {
        this.extraButtons = extraButtons;
        return this;
    }

    public ExtraButton[] getExtraButtons() {
        return extraButtons;
    }

    /**
     * Auth page layout; it holds the ct_account_* views the carrier pages bind.
     */
    public int getLayoutId() {
        return R.layout.ct_account_auth_activity;
    }

    public int getPrivacyDialogLayoutId() {
        return R.layout.ct_account_privacy_dialog;
    }

    public int getWebviewLayoutId() {
        return R.layout.ct_account_privacy_webview_activity;
    }

    public int getTitleLayoutId() {
        return R.layout.umcsdk_title_layout;
    }

    /**
     * 0 keeps the layout's logo, or the carrier's default one.
     */
    public int getAppLogo() {
        return 0;
    }

    /**
     * Whether a failed login closes the auth page (when it offers no other login way).
     */
    public boolean isFinishOnFailure() {
        // Always true here, so a failed login closes the page.
        return true;
    }

    /**
     * Activity transitions of the auth page; 0 is the system default.
     */
    public int getStartEnterAnim() {
        return 0;
    }

    public int getStartExitAnim() {
        return 0;
    }

    public int getFinishEnterAnim() {
        return 0;
    }

    public int getFinishExitAnim() {
        return 0;
    }

    /**
     * Params added to the token exchange.
     */
    public Map<String, String> getExtraParams() {
        // A new empty map on each call, so changes a caller makes to it are not kept.
        return new HashMap<>();
    }

    /**
     * Pairs a view id in the auth layout with the listener its click should run; both are fixed at
     * construction.
     */
    public static class ExtraButton {
        public final int viewId;
        public final View.OnClickListener listener;

        public ExtraButton(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
