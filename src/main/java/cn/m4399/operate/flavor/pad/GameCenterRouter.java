/*
 * Sends the pad build's requests to the game center app and keeps the callback of a running
 * purchase check. checkPaid stores the callback in a static field and starts OperateActivity on
 * CheckFragment. That fragment uses the package-level helpers here to ask the game center, to open
 * its login or game detail pages, or to open the download page. Every game center call is a router
 * intent aimed at the game center package.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The purchase gate of the pad build: the game runs only once the game center says the current
 * player bought it. The steps are shown by {@link CheckFragment}.
 */
public class GameCenterRouter {
    /**
     * Request code given to startActivityForResult; the game center's answer comes back under it.
     */
    static final int REQUEST_PAID_CHECK = 2;

    /**
     * Told with OK once the purchase is confirmed.
     */
    static Callback<Void> resultCallback;

    public static void checkPaid(Activity activity, Callback<Void> callback) {
        // Only one check is held at a time: a second checkPaid replaces the first one's callback.
        resultCallback = callback;
        AbsActivity.createBuilder(activity, OperateActivity.class)
                .setEntryFragment(CheckFragment.class)
                .start();
    }

    /**
     * Asks the game center whether this game is bought; it answers in onActivityResult with the
     * extra "result" (1 not logged in, 2 not bought, 3 bought, with "report_url" and "uid").
     */
    static void startPaidCheck(Fragment fragment) {
        Intent intent = routerIntent("game/paid_check")
                .putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .putExtra("package_name", fragment.getContext().getPackageName());
        // When the game center can't be started, the failure is only logged, so no result arrives
        // for this request.
        try {
            fragment.startActivityForResult(intent, REQUEST_PAID_CHECK);
        } catch (Exception e) {
            Logger.logErrorAlways("Paid check failed: %s", e);
        }
    }

    /**
     * Opens the game center's download page of the runtime config.
     */
    static void openWebsite(Context context) {
        String url = SdkProvider.getInstance().getRuntimeConfig().gameBox.downloadUrl;
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static void openGameCenterLogin(Context context) {
        start(context, routerIntent("user/login"));
    }

    static void openGameDetail(Context context) {
        start(context, routerIntent("gamedetail/activity")
                .putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey()));
    }

    private static Intent routerIntent(String routerUrl) {
        return new Intent(GameBoxLauncher.ACTION_ROUTER)
                .setPackage(AppChecker.PACKAGE_GAMECENTER)
                .putExtra("routerUrl", routerUrl);
    }

    private static void start(Context context, Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen; any
            // start failure is logged and dropped.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Logger.logErrorAlways("Open game center failed: %s", e);
        }
    }
}
