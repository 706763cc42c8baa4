/*
 * Builds an Intent that opens a page of the game-box app and shows it, falling back to an in-app
 * web page or a message dialog. Each for method stores an intent and sometimes a dialog title and
 * a message naming the current game. Later calls overwrite the fields they set, and fields they
 * leave alone keep earlier values. showOn then decides on the UI thread: launch the intent if
 * anything resolves it, else show htmlUrl in a dialog, else show the message. Most builders copy
 * user, game and client identifiers from the SdkProvider singleton into extras.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

public class GameBoxLauncher {
    /**
     * Custom intent actions; the builders that also call setPackage limit resolution to the
     * game-box package.
     */
    private static final String ACTION_FORUMS_DETAILS =
            "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC =
            "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH =
            "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_GAME_DETAILS =
            "com.m4399.gamecenter.action.GAME_DETAILS";
    public static final String ACTION_SHARE =
            "com.m4399.gamecenter.action.SHARE";
    public static final String ACTION_OAUTH =
            "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_ROUTER =
            "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_SWITCH_USER =
            "com.m4399.gamecenter.action.SWITCH_USER";
    /**
     * Tab indexes sent as the current-item extra by buildGameTabIntent.
     */
    private static final int TAB_WEBSITE = 0;
    private static final int TAB_STRATEGY = 1;
    private static final int TAB_DETAIL = 3;
    private static final int TAB_GIFT_BAG = 4;

    /**
     * These pick the dialog showOn uses when it falls back to htmlUrl; the tool flag is checked
     * before the orientation flag.
     */
    private boolean useOrientationDialog;
    private boolean isToolWebview;

    /**
     * Used only on the HTML fallback path.
     */
    private CharSequence dialogTitle;
    /**
     * Shown by MessageDialog when neither the intent nor htmlUrl can be used.
     */
    private String toastMessage;
    private String htmlUrl;
    /**
     * Null until a for method or openGameBoxApp sets it; showOn treats null as unresolvable.
     */
    private Intent launchIntent;

    public GameBoxLauncher() {
        // Default message for the no-app case; builders that set no message of their own keep it.
        toastMessage = ResourceUtils.getStringById(R.string.m4399_ope_game_box_down_msg_ask);
    }

    public static boolean isGameBoxInstalled(String action) {
        return AppChecker.isActionResolvableInPackage(action, "com.m4399.gamecenter");
    }

    public GameBoxLauncher forVip() {
        launchIntent = buildVipIntent();
        return this;
    }

    public GameBoxLauncher forStrategy() {
        dialogTitle = ResourceUtils.getStringById(R.string.m4399_ope_game_box_strategy);
        // The message embeds the game name through gameNameMessage and so carries HTML markup.
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_user_raiders_msg);
        launchIntent = buildTabIntent(TAB_STRATEGY);
        return this;
    }

    public GameBoxLauncher forWebsite() {
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_website_msg);
        launchIntent = buildTabIntent(TAB_WEBSITE);
        return this;
    }

    public GameBoxLauncher forGiftBag() {
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_gift_bag_msg);
        launchIntent = buildTabIntent(TAB_GIFT_BAG);
        return this;
    }

    /**
     * isToolWebview is never reset, so it stays set for later builders and makes the HTML fallback
     * use the tool dialog key.
     */
    public GameBoxLauncher forTool(int gameId, String title, String url) {
        isToolWebview = true;
        launchIntent = buildToolIntent(gameId, title, url);
        return this;
    }

    public GameBoxLauncher forPostPublish() {
        launchIntent = buildPostPublishIntent();
        toastMessage = ResourceUtils.getStringById(R.string.m4399_ope_game_box_qa);
        return this;
    }

    public GameBoxLauncher forWebsiteTab(int typeId) {
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_website_msg);
        launchIntent = buildGameTabIntent(TAB_WEBSITE, typeId);
        return this;
    }

    public GameBoxLauncher forGameDetails() {
        // The game id is sent here as a string, while the tab intents send it as an int.
        launchIntent = buildGameDetailsIntent(String.valueOf(provider().getRuntimeConfig().game.gameId));
        return this;
    }

    public GameBoxLauncher forGameForum(int gameId, int circleId, String from) {
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_game_forum_msg);
        launchIntent = buildPostDetailIntent(gameId, circleId, from);
        return this;
    }

    public GameBoxLauncher forZoneTopic() {
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_game_forum_msg);
        launchIntent = buildZoneTopicIntent();
        return this;
    }

    public GameBoxLauncher forForumsDetails() {
        dialogTitle = ResourceUtils.getStringById(R.string.m4399_ope_game_box_game_forum);
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_game_forum_msg);
        launchIntent = buildForumsDetailsIntent();
        return this;
    }

    public GameBoxLauncher forZonePublish(String shareImgPath) {
        launchIntent = buildZonePublishIntent(shareImgPath);
        return this;
    }

    public GameBoxLauncher forCreatorCenter() {
        launchIntent = buildCreatorIntent();
        return this;
    }

    @NonNull
    public GameBoxLauncher forUrl(@NonNull String url) {
        launchIntent = buildViewIntent(url);
        return this;
    }

    public GameBoxLauncher forActivityDetail(int activityId, String url) {
        launchIntent = buildActivityDetailIntent(activityId, url);
        return this;
    }

    public GameBoxLauncher forGameActivity() {
        launchIntent = buildTabIntent(TAB_DETAIL);
        return this;
    }

    public GameBoxLauncher forCoupon(String couponId) {
        launchIntent = buildCouponIntent(couponId);
        toastMessage = ResourceUtils.getStringById(R.string.m4399_ope_game_box_coupon_tip);
        return this;
    }

    public GameBoxLauncher forGiftAction(String action) {
        // The toast is shown at once while building, before showOn runs; the intent is still built
        // for that action.
        if (action.contains("GAME_DETAILS")) {
            ActivityUtils.showToastResource(R.string.m4399_ope_game_box_no_gift);
        }
        dialogTitle = ResourceUtils.getStringById(R.string.m4399_ope_game_box_gift);
        toastMessage = gameNameMessage(R.string.m4399_ope_game_box_gift_bag_msg);
        launchIntent = buildActionIntent(action);
        return this;
    }

    /**
     * The from extra is added only when non-empty; no package is set, so any app declaring the
     * router action may resolve this intent.
     */
    private Intent buildPostDetailIntent(final int gameId, final int circleId, String from) {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", gameId);
        intent.putExtra("intent.extra.gamehub.forums.id", circleId);
        if (Strings.areNotEmpty(from))
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        return intent;
    }

    @NonNull
    public GameBoxLauncher forGiftId(int giftId) {
        launchIntent = buildGiftIntent(giftId);
        return this;
    }

    @NonNull
    private Intent buildGiftIntent(int giftId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);
        return intent;
    }

    /**
     * The uid, access token and ids are read at build time, so the intent keeps the values current
     * when it was built.
     */
    private Intent buildForumsDetailsIntent() {
        final Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", provider().getRuntimeConfig().game.circleId);
        intent.putExtra("forums_id", provider().getRuntimeConfig().game.forumsId);
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("game_id", provider().getRuntimeConfig().game.gameId);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        intent.putExtra("client_id", provider().getRuntimeConfig().app.clientId);
        return intent;
    }

    private Intent buildZonePublishIntent(String shareImgPath) {
        final Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("game_id", provider().getRuntimeConfig().game.gameId);
        intent.putExtra("client_id", provider().getRuntimeConfig().app.clientId);
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        intent.putExtra("share_img_path", shareImgPath);
        return intent;
    }

    @NonNull
    private Intent buildGameDetailsIntent(@NonNull String game_id) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.putExtra("game_id", game_id);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        return intent;
    }

    private Intent buildCouponIntent(String couponId) {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", provider().getRuntimeConfig().app.clientId);
        intent.putExtra("game_id", provider().getRuntimeConfig().game.gameId);
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        intent.putExtra("coupon_id", couponId);
        return intent;
    }

    /**
     * Only the game id is attached, and no package is set.
     */
    private Intent buildZoneTopicIntent() {
        final Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", provider().getRuntimeConfig().game.gameId);
        return intent;
    }

    /**
     * Any app that handles the URI can resolve this, so showOn may open another app such as a
     * browser rather than the game box.
     */
    @NonNull
    private Intent buildViewIntent(@NonNull String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    private Intent buildActionIntent(String action) {
        final Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", provider().getRuntimeConfig().app.clientId);
        intent.putExtra("game_id", provider().getRuntimeConfig().game.gameId);
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        return intent;
    }

    private Intent buildCreatorIntent() {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("client_id", provider().getRuntimeConfig().app.clientId);
        return intent;
    }

    private Intent buildVipIntent() {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("client_id", provider().getRuntimeConfig().app.clientId);
        return intent;
    }

    private Intent buildPostPublishIntent() {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        // If reading the circle id throws, the trace is printed and the intent is built without
        // that extra.
        try {
            intent.putExtra("intent.extra.gamehub.id", provider().getRuntimeConfig().game.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", provider().getRuntimeConfig().game.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", 3);
        return intent;
    }

    /**
     * knownGameId lets a caller open another game's detail page; buildTabIntent passes the current
     * game's id.
     */
    private Intent buildGameTabIntent(int tab, int knownGameId) {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", knownGameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tab);
        return intent;
    }

    private Intent buildTabIntent(int tab) {
        return buildGameTabIntent(tab, provider().getRuntimeConfig().game.gameId);
    }

    private Intent buildActivityDetailIntent(int activityId, String url) {
        String uriStr = String.format(Locale.CHINA,
                "m4399://activityDetail?id=%d&url=%s", activityId, URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
    }

    public GameBoxLauncher setHtmlUrl(String url) {
        htmlUrl = url;
        return this;
    }

    public GameBoxLauncher setTitle(CharSequence title) {
        dialogTitle = title;
        return this;
    }

    public GameBoxLauncher setOrientationDialog(boolean flag) {
        useOrientationDialog = flag;
        return this;
    }

    /**
     * Replaces the message and intent. getLaunchIntentForPackage returns null when the package is
     * not installed, so showOn then falls to htmlUrl or the message dialog.
     */
    public void openGameBoxApp(final Activity activity) {
        toastMessage = ResourceUtils.getStringById(R.string.m4399_ope_game_box_empty_description);

        final PackageManager pm = activity.getPackageManager();
        launchIntent = pm.getLaunchIntentForPackage("com.m4399.gamecenter");

        showOn(activity);
    }

    /**
     * Hook for subclasses. showOn calls it with false after launching, with true after an HTML
     * dialog, and not at all when it shows the message dialog.
     */
    protected void onFinished(boolean useBrowser) {
    }

    public void showOn(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resolvability is checked first, so a set htmlUrl is used only when nothing can
                // take the intent.
                if (launchIntent != null && AppChecker.isIntentResolvable(launchIntent)) {
                    launch(activity);
                    // Runs even when launch caught an exception or found the activity not alive.
                    onFinished(false);
                } else if (!TextUtils.isEmpty(htmlUrl)) {
                    // The game box cannot take the intent, so show the page inside the app
                    if (isToolWebview) {
                        // Tool pages and orientation dialogs pass different key strings to
                        // HtmlOrientation.show.
                        HtmlOrientation.show((Activity) activity, dialogTitle, htmlUrl, "toolHtmlDialogOrientation");
                    } else if (useOrientationDialog) {
                        HtmlOrientation.show((Activity) activity, dialogTitle, htmlUrl, "htmlDialogOrientation");
                    } else {
                        new HtmlFullScreenDialog(activity, htmlUrl,
                                new AbsDialog.DialogParams().setTitle(dialogTitle)).show();
                    }
                    onFinished(true);
                } else {
                    MessageDialog.show(activity, toastMessage, false);
                }
            }
        });
    }

    /**
     * Requires a non-null launchIntent, since the log call reads it before the try block. The
     * activity is started only while it is alive, then the SDK's enter and exit animations are
     * applied. On failure a toast is shown, and the intent, error and page name are reported as an
     * operate.gamebox.launch_app event.
     */
    public void launch(Activity activity) {
        Logger.logDebug("Use GameBox Intent, action=[%s], extra=[%s]",
                launchIntent.getAction(), launchIntent.getExtras());
        try {
            if (AppChecker.isActivityAlive(activity)) {
                activity.startActivity(launchIntent);
                Sdk.Options options = Sdk.getOptions();
                activity.overridePendingTransition(options.startEnterAnim, options.startExitAnim);
            } else {
                ActivityUtils.showToastResource(R.string.m4399_ope_game_box_start_error);
                Logger.logDebugValue("page error, retry later");
            }
        } catch (Exception e) {
            ActivityUtils.showToastResource(R.string.m4399_ope_game_box_start_error);
            e.printStackTrace();
            new EventBuilder()
                    .key("operate.gamebox.launch_app")
                    .intent(launchIntent)
                    .error(e)
                    .page(activity.getClass().getSimpleName())
                    .report();
        }
    }

    /**
     * Wraps the game name in title marks inside a coloured font tag and formats it into the given
     * string resource, so the result contains HTML markup.
     */
    private String gameNameMessage(int res) {
        return ResourceUtils.formatStringById(res,
                "<font color='#54ba3d'>《" + provider().getRuntimeConfig().app.gameName + "》</font>");
    }

    /**
     * A toolId of -1 and a null title are left out; the url extra is always added, even when null.
     */
    private Intent buildToolIntent(int toolId, String title, String url) {
        final Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    /**
     * Fetches the singleton on each call, so every builder reads the current values.
     */
    private SdkProvider provider() {
        return SdkProvider.getInstance();
    }
}
