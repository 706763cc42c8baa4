package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): the host
 * layouts of the auth page and the ids of its views.
 */
public class AuthPageConfig {
    public int authLayoutId;
    /**
     * nav return, phone, brand, login button, loading, login text, other way, privacy box, privacy
     * text.
     */
    public int[] authViewIds;
    public int webviewLayoutId;
    public int[] webviewViewIds;
    public int startEnterAnim;
    public int startExitAnim;
    public int finishEnterAnim;
    public int finishExitAnim;

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int id) {
            config.authLayoutId = id;
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton,
                                              int loading, int loginText, int otherWay,
                                              int privacyCheckbox, int privacyText) {
            config.authViewIds = new int[]{navReturn, phone, brand, loginButton, loading, loginText,
                    otherWay, privacyCheckbox, privacyText};
            return this;
        }

        /**
         * This stub drops the privacy dialog layout, and below it the dialog's view ids, unlike
         * the real SDK, which lays out its privacy dialog with them.
         */
        public Builder setPrivacyDialogLayoutId(int id) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int text, int cancel, int confirm) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int id) {
            config.webviewLayoutId = id;
            return this;
        }

        public Builder setWebviewActivityViewIds(int navReturn, int progress, int webview) {
            config.webviewViewIds = new int[]{navReturn, progress, webview};
            return this;
        }

        public Builder setStartActivityTransition(int enter, int exit) {
            config.startEnterAnim = enter;
            config.startExitAnim = exit;
            return this;
        }

        public Builder setFinishActivityTransition(int enter, int exit) {
            config.finishEnterAnim = enter;
            config.finishExitAnim = exit;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
