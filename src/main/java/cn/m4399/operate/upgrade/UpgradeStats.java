/*
 * Sends upgrade analytics events through EventReporter, but only while statistics are enabled in
 * the runtime config. Every public method except reportInsideInstall also sends the general game
 * event first.
 */
package cn.m4399.operate.upgrade;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.provider.SdkProvider;

public class UpgradeStats {
    /**
     * Statics event Flag: upgrade with game box.
     */
    static final int YXH_ACTION = 0;

    /**
     * Statics event Flag: upgrade with game box.
     */
    static final int YXH_LABEL = 1;

    /**
     * Statics event Flag: upgrade with game box.
     */
    static final int YXH_WAP_URL_NULL = 2;

    private static boolean isLogEnabled() {
        return SdkProvider.getInstance().getRuntimeConfig().statistics.enabled;
    }

    public static void reportInsideDownload() {
        reportGame();
        if (isLogEnabled()) {
            EventReporter.report("dujia-update-inside-download");
        }
    }

    public static void reportInsideInstall() {
        if (isLogEnabled()) {
            EventReporter.report("dujia-update-inside-install");
        }
    }

    public static void reportWap() {
        reportGame();
        if (isLogEnabled()) {
            EventReporter.report("dujia-update-wap");
        }
    }

    private static void reportGame() {
        // Report: game
        if (isLogEnabled()) {
            EventReporter.report("dujia-update-game");
        }
    }

    public static void reportYxh(int flag) {
        reportGame();
        if (isLogEnabled()) {
            // upgrade with game box
            switch (flag) {
                // Each known flag sends one extra event; an unknown flag sends only the game
                // event.
                case UpgradeStats.YXH_ACTION:
                    EventReporter.report("dujia-update-yxh-action");
                    break;
                case UpgradeStats.YXH_LABEL:
                    EventReporter.report("dujia-update-yxh-label");
                    break;
                case UpgradeStats.YXH_WAP_URL_NULL:
                    EventReporter.report("dujia-update-yxh-wap_url_null");
                    break;
            }
        }
    }
}
