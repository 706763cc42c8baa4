/*
 * Parses the start-up config response into fixed block objects that callers read directly.
 * isSuccess decides whether the response counts, then parse copies each top-level block's values
 * into the matching nested object. The objects are created once and only filled in, so every alias
 * field keeps pointing at the same data. SdkProvider swaps in a whole new ConfigModel on each
 * successful load.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The runtime config the server sends at start-up, one block per concern. Blocks that callers
 * read under several names are one object: app = sdkInfo = sdkConfig = gameConfig, game =
 * gameInfo = appInfo, gameBox = gamebox, loginConfig = login.
 */
public class ConfigModel implements ResponseParser {
    public final AppConfig app = new AppConfig();
    /**
     * The aliases share one instance, so a value parse writes into app reads the same through
     * sdkInfo, sdkConfig or gameConfig.
     */
    public final AppConfig sdkInfo = app, sdkConfig = app, gameConfig = app;
    public final GameConfig game = new GameConfig();
    public final GameConfig gameInfo = game, appInfo = game;
    public final GameBoxConfig gameBox = new GameBoxConfig();
    public final GameBoxConfig gamebox = gameBox;
    public final LoginConfig loginConfig = new LoginConfig();
    public final LoginConfig login = loginConfig;
    public final AccountConfig account = new AccountConfig();
    public final AgreementConfig agreement = new AgreementConfig();
    public final BasicConfig basic = new BasicConfig();
    public final CouponConfig coupon = new CouponConfig();
    public final CustomerConfig customer = new CustomerConfig();
    public final DujiaConfig dujia = new DujiaConfig();
    public final FcmConfig fcm = new FcmConfig();
    public final HealthConfig health = new HealthConfig();
    public final MaintainConfig maintain = new MaintainConfig();
    public final ParamsConfig params = new ParamsConfig();
    public final PayConfig pay = new PayConfig();
    public final StatisticsConfig statistics = new StatisticsConfig();
    public final SwitchesConfig switches = new SwitchesConfig();
    public final UpdateConfig update = new UpdateConfig();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // The response counts only if ResponseChecker, set up with 200 for "code" and a required
        // "result", accepts the JSON.
        return new ResponseChecker().expect(200, "code").require("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject o = block(json, "app");
        app.clientId = o.optString("clientId");
        app.gameName = o.optString("gameName");
        app.gameKey = o.optString("gameKey");
        o = block(json, "game");
        game.gameId = o.optInt("gameId");
        game.circleId = o.optString("circleId");
        game.forumsId = o.optString("forumsId");
        // Both names get the same "url" string, so gameBox.downloadUrl, which the pad build opens
        // as its download page, and gameBox.url never differ after parsing.
        gameBox.downloadUrl = gameBox.url = block(json, "gameBox").optString("url");
        o = block(json, "login");
        loginConfig.gameBoxFirst = o.optBoolean("gameBoxFirst");
        // One key feeds both gameBoxEnabled and enabled.
        loginConfig.gameBoxEnabled = loginConfig.enabled = o.optBoolean("gameBoxEnabled");
        o = block(json, "account");
        account.interceptPopup = o.optBoolean("interceptPopup");
        account.skipIntercept = o.optBoolean("skipIntercept");
        account.agreementProtocol = o.optBoolean("agreementProtocol");
        agreement.version = block(json, "agreement").optString("version");
        o = block(json, "basic");
        basic.name = o.optString("name");
        basic.body = o.optString("body");
        coupon.couponId = block(json, "coupon").optString("couponId");
        o = block(json, "customer");
        customer.enabled = o.optBoolean("enabled");
        // enterUrl and url both take "url".
        customer.enterUrl = customer.url = o.optString("url");
        dujia.realNameRequired = block(json, "dujia").optBoolean("realNameRequired");
        o = block(json, "fcm");
        // The current value is the fallback, so a missing "intervalSeconds" keeps 60 on a new
        // model instead of dropping to 0.
        fcm.intervalSeconds = o.optInt("intervalSeconds", fcm.intervalSeconds);
        fcm.partnerId = o.optString("partnerId");
        fcm.signKey = o.optString("signKey");
        fcm.skipSignCheck = o.optBoolean("skipSignCheck");
        // The health block parses itself, including its buttons array.
        health.parse(block(json, "health"));
        o = block(json, "maintain");
        maintain.enabled = o.optBoolean("enabled");
        maintain.state = o.optBoolean("state");
        maintain.title = o.optString("title");
        maintain.url = o.optString("url");
        maintain.cancelable = o.optBoolean("cancelable");
        params.initUrl = block(json, "params").optString("initUrl");
        pay.basic = block(json, "pay").optBoolean("basic");
        statistics.enabled = block(json, "statistics").optBoolean("enabled");
        switches.userId = block(json, "switches").optString("userId");
        update.forced = block(json, "update").optBoolean("forced");
    }

    private static JSONObject block(JSONObject json, String key) {
        // optJSONObject gives null both for a missing key and for a value that is not an object.
        // Either way an empty object is used, so parse never sees null and every field gets its
        // type's default: "" for strings, false for booleans, 0 for ints.
        JSONObject o = json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    public static class AppConfig {
        /**
         * The defaults are empty strings, so a config not yet loaded reads "" rather than null.
         */
        public String clientId = "", gameName = "", gameKey = "";
    }

    public static class GameConfig {
        /**
         * 0 until parsed, and 0 when the block has no "gameId".
         */
        public int gameId;
        public String circleId = "", forumsId = "";
    }

    public static class GameBoxConfig {
        public String downloadUrl = "";
        public String url = "";
    }

    public static class LoginConfig {
        /**
         * All three are false until a login block turns them on.
         */
        public boolean gameBoxFirst, gameBoxEnabled, enabled;
    }

    public static class AccountConfig {
        public boolean interceptPopup, skipIntercept, agreementProtocol;
    }

    public static class AgreementConfig {
        public String version = "";
    }

    public static class BasicConfig {
        public String name = "", body = "";
    }

    public static class CouponConfig {
        public String couponId = "";
    }

    public static class CustomerConfig {
        public boolean enabled;
        public String enterUrl = "", url = "";
    }

    public static class DujiaConfig {
        public boolean realNameRequired;
    }

    public static class FcmConfig {
        /**
         * 60 is what a model holds until a response sets "intervalSeconds".
         */
        public int intervalSeconds = 60;
        public String partnerId = "", signKey = "";
        public boolean skipSignCheck;
    }

    public static class HealthConfig {
        public boolean switched;
        public int failTimes;
        public String title = "", content = "";
        /**
         * Starts empty, not null; parse replaces it with an array as long as the response's
         * buttons.
         */
        public ButtonEntity[] buttons = new ButtonEntity[0];

        void parse(JSONObject o) {
            switched = o.optBoolean("switched");
            failTimes = o.optInt("failTimes");
            title = o.optString("title");
            content = o.optString("content");
            JSONArray array = o.optJSONArray("buttons");
            // A missing "buttons" array gives zero buttons.
            int n = array == null ? 0 : array.length();
            buttons = new ButtonEntity[n];
            for (int i = 0; i < n; i++) {
                JSONObject b = array.optJSONObject(i);
                buttons[i] = new ButtonEntity();
                // An entry that is not an object still takes its slot, with empty name and action,
                // so the indexes line up with the response array.
                buttons[i].name = b == null ? "" : b.optString("name");
                buttons[i].action = b == null ? "" : b.optString("action");
            }
        }

        public static class ButtonEntity {
            /**
             * Null only on an entity built outside parse; parse always sets both.
             */
            public String name, action;
        }
    }

    public static class MaintainConfig {
        public boolean enabled, state, cancelable;
        public String title = "", url = "";
    }

    public static class ParamsConfig {
        public String initUrl = "";
    }

    public static class PayConfig {
        public boolean basic;
    }

    public static class StatisticsConfig {
        public boolean enabled;
    }

    public static class SwitchesConfig {
        public String userId = "";
    }

    public static class UpdateConfig {
        public boolean forced;
    }
}
