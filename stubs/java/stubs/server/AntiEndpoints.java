package stubs.server;

import static stubs.server.StubServer.reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the anti-addiction service (not the real service): the play-time heartbeat, the
 * real-name windows of label-index.html (keys sdk_smrz_window_v2 and sdk_smrz_window_ok) and the
 * real-name submission oauth-realname.html. Users are the shared state "users" (state -> user
 * JSON). A user without a checked real name (idcard_state 3 adult or 4 minor, validate_state 1)
 * gets the identity-auth popup; idcard_state 2 means the ID waits for a manual check. An adult
 * plays freely; a minor may play "anti.limit" seconds (default 3600) per session: the first
 * heartbeat tells how long is left, the last 300 seconds count down to the offline dialog, and
 * then the game is closed. Answers are signed as md5(body + "anti.signKey"), key "" by default.
 */
class AntiEndpoints {
    private static final int COUNTDOWN_SECONDS = 300;
    private static final AtomicInteger TOKENS = new AtomicInteger();

    static void install(final StubServer s) {
        s.route("apps.gamesdk.example/online/heartbeat", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return heartbeat(s, req);
            }
        });
        StubServer.Handler windows = new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return reply(606, "please log in", null);
                }
                if ("sdk_smrz_window_ok".equals(req.param("key"))) {
                    return reply(200, "ok", new JSONObject().put("title", "Confirm your age")
                            .put("content", "Players under 18 have limited play time. Submit this ID?")
                            .put("positive", "Submit").put("negative", "Back"));
                }
                return reply(200, "ok", user.optInt("idcard_state") == 2 ? manualCheck() : authDialog());
            }
        };
        // RechargeEndpoints owns this route and hands these keys over.
        s.state.put("label-index.html:sdk_smrz_window_v2", windows);
        s.state.put("label-index.html:sdk_smrz_window_ok", windows);

        s.route("m.gameapi.example/openapiv2/oauth-realname.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                String name = ExtensionEndpoints.decode("zExv8", req.param("real_name"));
                String id = ExtensionEndpoints.decode("UPaGq", req.param("id_serial"));
                if (user == null) {
                    return reply(606, "please log in", null);
                }
                if (name.trim().isEmpty()) {
                    return reply(400, "Please enter your real name", null);
                }
                if (!id.matches("\\d{17}[0-9Xx]") || !checkDigitMatches(id)) {
                    return reply(400, "The ID card number is not valid", null);
                }
                int adultYear = Integer.parseInt(id.substring(6, 10)) + 18;
                Calendar adult = Calendar.getInstance();
                adult.set(adultYear, Integer.parseInt(id.substring(10, 12)) - 1, Integer.parseInt(id.substring(12, 14)));
                int idCardState = adult.after(Calendar.getInstance()) ? 4 : 3;
                user.put("idcard_state", idCardState).put("validate_state", 1).put("id_checked_real", true)
                        .put("idcard_editable", false);
                return reply(200, "Verified", new JSONObject().put("id_info", new JSONObject()
                        .put("idcard_state", idCardState).put("id_checked_real", true)
                        .put("idcard_editable", false).put("validateState", 1)));
            }
        });
    }

    /**
     * The last character of an ID number is its check digit (GB 11643, ISO 7064 MOD 11-2).
     */
    private static boolean checkDigitMatches(String id) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static StubServer.Reply heartbeat(StubServer s, StubServer.Request req) throws Exception {
        // The play time last sent, for tests: "anti.duration:<uid>".
        long played = Long.parseLong(String.valueOf(req.param("duration")));
        s.state.put("anti.duration:" + req.param("uid"), played);
        JSONObject user = null;
        for (JSONObject u : ProviderEndpoints.users(s).values()) {
            if (u.optString("uid").equals(req.param("uid"))
                    && u.optString("access_token").equals(req.param("access_token"))) {
                user = u;
            }
        }
        if (user == null) {
            return signed(s, 402, "login expired", new JSONObject());
        }
        String token = String.valueOf(req.param("token"));
        boolean first = token.isEmpty();
        JSONObject result = new JSONObject()
                .put("token", first ? "hb-" + TOKENS.incrementAndGet() : token)
                .put("interval", 60)
                .put("verify_status", user.optInt("validate_state"))
                .put("idcard_status", user.optInt("idcard_state") == 3 || user.optInt("idcard_state") == 4 ? 1 : 0);
        int idCardState = user.optInt("idcard_state");
        if (user.optInt("validate_state") != 1 || (idCardState != 3 && idCardState != 4)) {
            JSONObject popup = idCardState == 2 ? manualCheck() : authDialog();
            return signed(s, 201, "real name needed", result.put("pop_config", new JSONArray().put(popup)));
        }
        if (idCardState == 3) {
            return signed(s, 200, "ok", result);
        }

        long remaining = ((Number) s.state.getOrDefault("anti.limit", 3600)).longValue() - played;
        if (remaining <= 0) {
            JSONObject offline = offline().put("force_close", 1);
            return signed(s, 202, "time is up", result.put("pop_config", new JSONArray().put(offline)));
        }
        if (remaining <= COUNTDOWN_SECONDS) {
            JSONArray bubbles = new JSONArray();
            for (int moment : new int[]{60, 5}) {
                if (moment < remaining) {
                    bubbles.put(new JSONObject().put("type", 2).put("moment", moment).put("key", "countdown-" + moment)
                            .put("text", "The game closes in " + moment + " seconds").put("seconds", 5));
                }
            }
            return signed(s, 202, "time is nearly up", result.put("time_remaining", remaining)
                    .put("countdown", bubbles).put("offline", offline()));
        }
        if (first) {
            JSONObject tip = new JSONObject().put("type", 1).put("key", "tip")
                    .put("title", "Play time")
                    .put("content", "You can play " + remaining / 60 + " more minutes today.")
                    .put("button1", action("exit_popup", "OK"));
            return signed(s, 201, "ok", result.put("pop_config", new JSONArray().put(tip)));
        }
        return signed(s, 200, "ok", result);
    }

    private static JSONObject offline() throws Exception {
        return new JSONObject().put("type", 1).put("key", "offline").put("title", "Time is up")
                .put("content", "Today's play time is used up. Please have a rest.")
                .put("button1", action("kill_process", "Quit game"));
    }

    private static JSONObject authDialog() throws Exception {
        return new JSONObject().put("type", 3).put("key", "auth").put("title", "Real-name check")
                .put("warn_tip", "Games need your real name before you play on.")
                .put("name_label", "Name").put("id_card_label", "ID card")
                .put("name_hint", "Your real name").put("id_card_hint", "18-digit ID card number")
                .put("tip", "Your details are only used for the play-time check.")
                .put("commit", action("", "Submit"))
                .put("close", action("exit_popup", ""))
                .put("account", action("switch_account", "Switch account").put("visible", 1))
                .put("callback_account", action("switch_account", "Use another account").put("visible", 1))
                .put("help", new JSONObject().put("title", "Help").put("url", "https://my.portal.example/feedback/?a=1"));
    }

    private static JSONObject manualCheck() throws Exception {
        return new JSONObject().put("type", 4).put("key", "review").put("title", "Your ID is being checked")
                .put("tip", "This usually takes one working day.")
                .put("account", action("switch_account", "Switch account").put("visible", 1))
                .put("close", action("exit_popup", "").put("link", "close"))
                .put("destroy", new JSONObject().put("text", "You can't play until the check is done."));
    }

    private static JSONObject action(String type, String text) throws Exception {
        return new JSONObject().put("type", type).put("text", text);
    }

    /**
     * The client checks md5(body without "sign" + key) against "sign", so the sign goes in last.
     */
    private static StubServer.Reply signed(StubServer s, int code, String message, JSONObject result) throws Exception {
        String body = new JSONObject().put("code", code).put("message", message).put("result", result).toString();
        String sign = UpgradeEndpoints.md5((body + s.state.getOrDefault("anti.signKey", "")).getBytes(StandardCharsets.UTF_8));
        String text = body.substring(0, body.length() - 1) + ",\"sign\":\"" + sign + "\"}";
        return StubServer.bytes(text.getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
