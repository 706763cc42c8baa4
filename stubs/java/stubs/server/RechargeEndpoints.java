package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the billing service (not rebuilt): the pay config, order pre-check, balance,
 * virtual-recharge whitelist, order submit with its captcha, pay status, and the
 * coupon and VIP popup endpoints. Orders live in state "pay.orders" (pay id -> order JSON) and stay
 * unpaid until a test marks them paid with {@link #markPaid}; balances are state "pay.balance:UID"
 * (a Number), and a balance submit (pay_type "0") takes the money less the coupon's quota from it.
 * A test may put the channel list ("pay.channels", JSONArray), wallet coupons ("coupon.wallet"),
 * offered coupons ("coupon.offers"), the coupon a payment earns ("coupon.gift"), the VIP notice
 * ("vip.notice"), VIP coupons ("vip.coupons") and the new coupon ("coupon.new") in state.
 */
public class RechargeEndpoints {
    private static final AtomicInteger ORDER_IDS = new AtomicInteger(1000);
    private static final String[] DEFAULT_CHANNELS = {"0", "54", "55", "77", "222", "161", "162", "163"};
    private static final List<String> CARDS = Arrays.asList("222", "160", "161", "162", "163");
    private static final List<String> CARRIER_CARDS = Arrays.asList("161", "162", "163");

    static void install(final StubServer s) {
        s.state.putIfAbsent("pay.orders", new ConcurrentHashMap<String, JSONObject>());

        s.state.put("conf.html:pay", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (req.param("device") == null) {
                    return fail(400, "device missing");
                }
                String union = String.valueOf(s.state.getOrDefault("pay.game_union", "10001"));
                return ok(new JSONObject().put("game_union", union)
                        .put("history_key", "h" + union)
                        .put("virtual_recharge", s.state.containsKey("pay.virtual") ? 1 : 0)
                        .put("department_url", "https://billing.example/department.php")
                        .put("service_tel", "4000000000,1")
                        .put("currency", new JSONObject().put("ratio", 10).put("offset", 0).put("name", "gold")));
            }
        });

        StubServer.Handler notify = new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return payNotify(s, req);
            }
        };
        s.route("billing.example/sdk_pay_notify.php", notify);
        s.route("pay.vendor.example/sdk_pay_notify.php", notify);
        s.route("pay.my.4399.com/sdk_pay_notify.php", notify);
        s.route("billing.example/department.php", notify);

        s.route("service.example/openapiv2/pay-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (empty(req.param("state")) || empty(req.param("token"))) {
                    return fail(58, "please log in again");
                }
                if (empty(req.param("mark")) || empty(req.param("sdk_sign"))) {
                    return fail(400, "mark or sign missing");
                }
                return ok(new JSONObject().put("mark", req.param("mark")));
            }
        });

        s.route("api.example/openapiv2/pay-virtualRecharge.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                boolean white = s.state.containsKey("pay.white:" + req.param("state"));
                return ok(new JSONObject().put("is_white", white ? 1 : 0));
            }
        });

        s.route("billing.example/v3/netpay/ministat", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                JSONObject order = orders(s).get(String.valueOf(req.param("porder")));
                return StubServer.status(200, order != null && order.optBoolean("paid") ? "1" : "0");
            }
        });

        installCoupons(s);
    }

    /**
     * Marks the order of this pay id (or, with a mark, of that mark) paid; false when none.
     */
    public static boolean markPaid(StubServer s, String payIdOrMark) throws Exception {
        for (Map.Entry<String, JSONObject> e : orders(s).entrySet()) {
            if (e.getKey().equals(payIdOrMark) || payIdOrMark.equals(e.getValue().optString("mark"))) {
                e.getValue().put("paid", true);
                return true;
            }
        }
        return false;
    }

    private static StubServer.Reply payNotify(StubServer s, StubServer.Request req) throws Exception {
        String ac = String.valueOf(req.param("ac"));
        switch (ac) {
            case "payconfig":
                return payConfig(s, req);
            case "amount":
                if (empty(req.param("uid")) || empty(req.param("token"))) {
                    return stat("error", "not logged in");
                }
                return StubServer.json(new JSONObject().put("stat", "success").put("amount",
                        new JSONObject().put("u_avallable_amount", balance(s, req.param("uid")))));
            case "api":
            case "chinaums":
            case "department":
                return submit(s, req, ac);
            case "display": {
                JSONObject order = orders(s).get(String.valueOf(req.param("porder")));
                if (order == null) {
                    return stat("error", "no such order");
                }
                boolean paid = order.optBoolean("paid");
                // An open order: the carrier cards (161-163) answer success with upstat 0 until the
                // carrier confirms; the other channels answer a stat that is not success yet.
                if (!paid && !CARRIER_CARDS.contains(order.optString("pay_type"))) {
                    return stat("wait", "the order is not paid yet");
                }
                return StubServer.json(new JSONObject().put("stat", "success")
                        .put("order_stat", paid ? "1" : "0").put("upstat", paid ? 1 : 0));
            }
            case "captcha":
                return captcha(s);
            case "checkcap": {
                String cookie = String.valueOf(req.headers.get("Cookie"));
                Object expected = s.state.remove("pay.captcha:" + cookie);
                boolean passed = expected != null && expected.toString().equalsIgnoreCase(req.param("captcha"));
                return passed ? stat("success", "") : stat("error", "wrong code");
            }
            default:
                return stat("error", "unknown ac " + ac);
        }
    }

    private static StubServer.Reply payConfig(StubServer s, StubServer.Request req) throws Exception {
        if (empty(req.param("game_union"))) {
            return stat("error", "game union missing");
        }
        JSONArray channels = (JSONArray) s.state.get("pay.channels");
        if (channels == null) {
            channels = new JSONArray();
            for (int i = 0; i < DEFAULT_CHANNELS.length; i++) {
                String id = DEFAULT_CHANNELS[i];
                boolean card = CARRIER_CARDS.contains(id);
                JSONObject channel = new JSONObject().put("id", id).put("name", "channel " + id)
                        .put("rank", card ? 100 : i).put("inquiry_timeout", 3);
                if (CARDS.contains(id)) {
                    channel.put("allow_money", new JSONArray().put(10).put(30).put(50).put(100));
                }
                channels.put(channel);
            }
        }
        return StubServer.json(new JSONObject().put("stat", "success").put("max_visible", 3)
                .put("channels", channels));
    }

    private static StubServer.Reply submit(StubServer s, StubServer.Request req, String ac) throws Exception {
        String type = req.param("pay_type");
        if (empty(req.param("uid")) || empty(req.param("token")) || empty(type)) {
            return stat("error", "not logged in");
        }
        if (empty(req.param("mark")) || empty(req.param("sdk_sign"))) {
            return stat("error", "mark or sign missing");
        }
        for (JSONObject other : orders(s).values()) {
            if (req.param("mark").equals(other.optString("mark")) && other.optBoolean("paid")) {
                return stat("mark_repeat", "this mark was paid already");
            }
        }
        int money = Integer.parseInt(req.param("pay_money"));
        boolean card = CARDS.contains(type);
        if (card && (empty(req.param("kastr")) || empty(req.param("kapwd")))) {
            return stat("error", "card number and password are needed");
        }
        if ("0".equals(type)) {
            double left = balance(s, req.param("uid")) - Math.max(0, money - couponQuota(s, req.param("coupon_id")));
            if (left < 0) {
                return stat("error", "balance too low");
            }
            s.state.put("pay.balance:" + req.param("uid"), left);
        }
        String porder = "P" + ORDER_IDS.incrementAndGet();
        orders(s).put(porder, new JSONObject().put("mark", req.param("mark")).put("money", money)
                .put("pay_type", type).put("uid", req.param("uid")).put("paid", false));
        JSONObject reply = new JSONObject().put("stat", "department".equals(ac) ? "bz_success" : "success")
                .put("porder", porder);
        if ("54".equals(type) || "55".equals(type)) {
            reply.put("pay_url", "weixin://wxpay/bizpayurl?pr=" + porder);
        } else if (!"0".equals(type) && !card) {
            reply.put("pay_url", "https://pay.vendor.example/pay.html?porder=" + porder);
        }
        return StubServer.json(reply);
    }

    private static StubServer.Reply captcha(StubServer s) throws Exception {
        Random random = new Random();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append((char) ('a' + random.nextInt(26)));
        }
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        g.drawString(code.toString(), 10, 20);
        g.dispose();
        String session = "capsess=" + Long.toHexString(random.nextLong());
        s.state.put("pay.captcha:" + session, code.toString());
        return StubServer.bytes(StubServer.png(image), "image/png").header("Set-Cookie", session);
    }

    private static void installCoupons(final StubServer s) {
        s.route("m.gameapi.example/openapiv2/gbcoupon-payList.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (empty(req.param("state"))) {
                    return fail(606, "state expired");
                }
                return ok(new JSONObject().put("coupons", array(s, "coupon.wallet")));
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-unlock.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return ok(new JSONObject());
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-obtain.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONArray offers = array(s, "coupon.offers");
                JSONObject first = offers.optJSONObject(0);
                return ok(new JSONObject().put("label", "Get coupons (" + offers.length() + ")")
                        .put("visible", offers.length() > 0 ? 1 : 0)
                        .put("coupon_id", first == null ? "" : first.optString("id")));
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-list.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return ok(new JSONObject().put("coupons", array(s, "coupon.offers")));
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-receive.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONArray offers = array(s, "coupon.offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    if (offer.optString("id").equals(req.param("id")) && offer.optInt("received") == 0) {
                        offer.put("received", 1);
                        array(s, "coupon.wallet").put(new JSONObject(offer.toString()));
                        return reply(200, "Coupon received", new JSONObject());
                    }
                }
                return fail(404, "no such coupon to receive");
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-payGift.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject gift = (JSONObject) s.state.get("coupon.gift");
                boolean paid = false;
                for (JSONObject order : orders(s).values()) {
                    paid |= order.optBoolean("paid") && order.optString("mark").equals(req.param("mark"));
                }
                return gift != null && paid ? ok(gift) : fail(404, "no coupon for this payment");
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-payGiftGet.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject gift = (JSONObject) s.state.get("coupon.gift");
                if (gift == null || !gift.optString("id").equals(req.param("id"))) {
                    return fail(404, "no such coupon");
                }
                gift.put("type", 2);
                return reply(200, "Coupon received", new JSONObject());
            }
        });
        s.route("m.gameapi.example/openapiv2/boxVip-notice.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject notice = (JSONObject) s.state.get("vip.notice");
                boolean read = s.state.containsKey("vip.read:" + req.param("state"));
                return notice != null && !read ? ok(notice) : fail(10605, "no notice");
            }
        });
        s.route("m.gameapi.example/openapiv2/boxVip-read.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                s.state.put("vip.read:" + req.param("state"), true);
                return ok(new JSONObject());
            }
        });
        s.route("m.gameapi.example/openapiv2/label-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                StubServer.Handler other = (StubServer.Handler) s.state.get("label-index.html:" + req.param("key"));
                if (other != null) {
                    return other.handle(req);
                }
                Object value = s.state.get("label:" + req.param("key"));
                return value == null ? fail(404, "no such label") : ok(new JSONObject().put("cycle", value));
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-vipNew.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return popup(s, "vip.coupons", req);
            }
        });
        s.route("m.gameapi.example/openapiv2/gbcoupon-getNew.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return popup(s, "coupon.new", req);
            }
        });
    }

    /**
     * A popup is shown once: the answer carries the connects blob the client sends back, and a
     * request that brings it back gets no popup.
     */
    private static StubServer.Reply popup(StubServer s, String key, StubServer.Request req) throws Exception {
        JSONObject popup = (JSONObject) s.state.get(key);
        String seen = key + ":" + req.param("state");
        if (popup == null || String.valueOf(req.param("connects")).contains(seen)) {
            return fail(404, "nothing to show");
        }
        long expire = System.currentTimeMillis() / 1000 + 3600;
        JSONObject reply = new JSONObject().put("code", 200).put("message", "ok").put("result", popup)
                .put("connects", new JSONObject().put("seen", seen)
                        .put("cmd", new JSONObject().put("expire", String.valueOf(expire))));
        return StubServer.json(reply);
    }

    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> orders(StubServer s) {
        return (Map<String, JSONObject>) s.state.get("pay.orders");
    }

    private static JSONArray array(StubServer s, String key) {
        Object value = s.state.get(key);
        if (value == null) {
            value = new JSONArray();
            s.state.put(key, value);
        }
        return (JSONArray) value;
    }

    private static double balance(StubServer s, String uid) {
        Object value = s.state.get("pay.balance:" + uid);
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    private static int couponQuota(StubServer s, String couponId) {
        JSONArray wallet = array(s, "coupon.wallet");
        for (int i = 0; couponId != null && i < wallet.length(); i++) {
            if (couponId.equals(wallet.optJSONObject(i).optString("id"))) {
                return wallet.optJSONObject(i).optInt("quota");
            }
        }
        return 0;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty() || "null".equals(value);
    }

    private static StubServer.Reply stat(String stat, String msg) throws Exception {
        return StubServer.json(new JSONObject().put("stat", stat).put("msg", msg));
    }
}
