/*
 * Holds only the fields GenLoginAuthActivity reads. Setters that keep nothing just return the
 * builder, so chained theme calls compile but change nothing on the page.
 */
package com.cmic.gen.sdk.view;

import android.view.View;

/**
 * Stand-in for the China Mobile sign-in SDK (a sign-in service, not rebuilt here): the auth page
 * theme, made by its builder b (b.a() builds it). Only what the stand-in page shows is kept: the login
 * text, the privacy sentence, the box's start state and toast, the extend
 * view and the loading dialog; the other settings (sizes, colours, margins, images) are taken and
 * not used.
 */
public class a {
    public String loginText = "";
    public String privacyText = "";
    public boolean privacyChecked;
    public String uncheckedToast = "";
    public View extendView;
    public f loading;

    public static class b {
        private final a theme = new a();

        public a a() {
            return theme;
        }

        public b e(boolean v) {
            return this;
        }

        public b b(boolean v) {
            return this;
        }

        public b p(int themeRes) {
            return this;
        }

        public b b(int color, boolean v) {
            return this;
        }

        public b a(int size, boolean v) {
            return this;
        }

        public b l(int color) {
            return this;
        }

        public b k(int v) {
            return this;
        }

        public b j(int v) {
            return this;
        }

        public b f(int color) {
            return this;
        }

        public b c(String drawableName) {
            return this;
        }

        /**
         * Only the text is kept; the colour, size and flag are dropped, unlike the SDK, which
         * styles the button with them.
         */
        public b a(String text, int color, int size, boolean v) {
            theme.loginText = text;
            return this;
        }

        public b e(int v) {
            return this;
        }

        public b d(int v) {
            return this;
        }

        public b d(int w, int h) {
            return this;
        }

        public b e(int l, int r) {
            return this;
        }

        public b a(f loading) {
            theme.loading = loading;
            return this;
        }

        public b a(View extendView) {
            theme.extendView = extendView;
            return this;
        }

        public b b(String checkedImg) {
            return this;
        }

        public b f(String uncheckedImg) {
            return this;
        }

        public b a(String checkedImg, String uncheckedImg, int w, int h) {
            return this;
        }

        public b d(boolean checked) {
            theme.privacyChecked = checked;
            return this;
        }

        /**
         * Only the sentence is kept; the four protocol names and URLs are dropped, so the privacy
         * text here carries no links.
         */
        public b a(String text, String name1, String url1, String name2, String url2,
                   String name3, String url3, String name4, String url4) {
            theme.privacyText = text;
            return this;
        }

        public b a(int size, int color, int color2, boolean v1, boolean v2) {
            return this;
        }

        public b c(int color, int color2) {
            return this;
        }

        public b f(int w, int h) {
            return this;
        }

        public b o(int v) {
            return this;
        }

        public b c(int v) {
            return this;
        }

        public b a(String toast) {
            theme.uncheckedToast = toast;
            return this;
        }

        public b c(boolean v) {
            return this;
        }

        public b a(int layoutRes, String backViewIdName) {
            return this;
        }

        public b i(int size) {
            return this;
        }

        public b h(int color) {
            return this;
        }
    }
}
