package cn.com.chinatelecom.account.sdk;

import android.text.SpannableStringBuilder;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): what the
 * auth page puts into the host layout (logo, privacy text) and which clicks it hands back.
 */
public class AuthViewConfig {
    public int logoViewId;
    public int logoRes;
    public int privacyTextViewId;
    public SpannableStringBuilder privacyText;
    public int webviewTitleId;
    public List<Integer> clickViewIds = new ArrayList<>();
    public OnViewClickListener clickListener;

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        /**
         * Width, height, hidden and marginTop are ignored in this stub, unlike the real SDK, which
         * sizes, hides and places the logo with them.
         */
        public Builder setLogoView(int viewId, int drawableRes, int width, int height, boolean hidden,
                                   int marginTop) {
            config.logoViewId = viewId;
            config.logoRes = drawableRes;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, SpannableStringBuilder text) {
            config.privacyTextViewId = viewId;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleViewId) {
            config.webviewTitleId = titleViewId;
            return this;
        }

        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            config.clickViewIds = viewIds;
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
