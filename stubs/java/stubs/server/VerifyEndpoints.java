/*
 * Registers handlers on the shared StubServer that issue and check verification challenges,
 * keeping each expected answer in the server's state map between a "get" call and its matching
 * "check" call. The picture captcha must be fetched before the SMS send. Once the phone is valid,
 * the SMS send removes the captcha's digits before comparing them, so a wrong guess also uses up
 * that captcha. The SMS code stored then is removed only by a validate call that matches it. Phone
 * numbers arrive encoded and are decoded with ExtensionEndpoints.decode, then must be eleven
 * digits starting with 1. The slider check decrypts its "v" payload with AES-CBC under an
 * MD5-hashed key and accepts an x within 6 pixels of the target. The click check scales each tap
 * from the client's reported w and h to 544x306 and needs all four taps, in order, within 24
 * pixels of their squares' centres. A pass gives code 100 with a fresh random token.
 */
package stubs.server;

import static stubs.server.StubServer.reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the sign-in service's verification endpoints (not the real service): the SMS
 * check (phone check, picture captcha, sending the SMS code, validating it), the slider and click
 * captchas with their checks, and the verify tips. What each answer was made of is kept in state:
 * "captcha:<id>" (the picture's digits), "sms:<phone>" (the code sent), "jigsaw:<id>" (the x the
 * slider must reach, on a 544 wide image) and "click:<id>" (the four points, on 544x306). Each
 * captcha is spent by its check.
 */
class VerifyEndpoints {
    private static final String PHONE_KEY = "TiXOU";
    // The key the SDK's slider code holds (a placeholder there); the stand-in decrypts with it.
    private static final String CAPTCHA_KEY = "YOUR_CAPTCHA_AES_KEY";
    private static final String CAPTCHA_IV = "79c83220d9974edf";
    private static final int W = 544, H = 306, PIECE = 68;
    private static final String[] COLOUR_NAMES = {"red", "green", "blue", "yellow"};
    private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private static final Random RANDOM = new Random();

    static void install(final StubServer s) {
        // SmsVerifyRequester: may this phone get a code at all?
        s.route("api.example/openapiv2/oauth-captcha.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (!validPhone(phone(req))) {
                    return reply(10211, "invalid phone", new JSONObject().put("config", new JSONObject()
                            .put("content", "This phone number cannot receive a code")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "OK")))));
                }
                return reply(200, "ok", new JSONObject());
            }
        });

        // SmsCaptchaPresenter: a picture of four digits.
        s.route("m.sdkapi.example/openapiv2/oauth-captcha.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String id = UUID.randomUUID().toString();
                String digits = String.format("%04d", RANDOM.nextInt(10000));
                s.state.put("captcha:" + id, digits);
                return reply(200, "ok", new JSONObject().put("captcha_id", id)
                        .put("image", png(digitsImage(digits))));
            }
        });

        s.route("m.sdkapi.example/openapiv2/oauth-smPhoneSms.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String phone = phone(req);
                if (!validPhone(phone)) {
                    return reply(10211, "invalid phone", null);
                }
                Object digits = s.state.remove("captcha:" + req.param("captcha_id"));
                if (digits == null || !digits.equals(req.param("captcha_code"))) {
                    return reply(10210, "Wrong picture code", null);
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                s.state.put("sms:" + phone, code);
                return reply(200, "sent", null);
            }
        });

        s.route("api.example/openapiv2/oauth-doPhoneValidate.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String phone = phone(req);
                Object sent = s.state.get("sms:" + phone);
                if (sent == null || !sent.equals(req.param("sms_code"))) {
                    return reply(10212, "Wrong SMS code", null);
                }
                s.state.remove("sms:" + phone);
                return reply(200, "Phone verified", new JSONObject());
            }
        });

        s.route("api.example/openapiv2/label-index.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String key = String.valueOf(req.param("key"));
                if (!"api.example".equals(req.host) || !key.startsWith("sdk_captcha_")) {
                    return reply(404, "no label " + key, null);
                }
                return reply(200, "ok", new JSONObject().put("tips", "sdk_captcha_sms".equals(key)
                        ? "Verify your phone number to go on" : "Complete the check to go on"));
            }
        });

        // Slider: img's top third is the background with the hole, img2 the piece to move.
        s.route("m.sdkapi.example/captcha/jigsaw-get.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String id = UUID.randomUUID().toString();
                int x = 60 + RANDOM.nextInt(320);
                s.state.put("jigsaw:" + id, x);
                BufferedImage strip = new BufferedImage(W, H * 3, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = strip.createGraphics();
                g.setColor(new Color(0x8EC5FC));
                g.fillRect(0, 0, W, H * 3);
                g.setColor(new Color(0x37474F));
                g.fillRect(x, (H - PIECE) / 2, PIECE, PIECE);
                BufferedImage piece = new BufferedImage(PIECE, H, BufferedImage.TYPE_INT_ARGB);
                g = piece.createGraphics();
                g.setColor(new Color(0xFF9800));
                g.fillRect(0, (H - PIECE) / 2, PIECE, PIECE);
                return reply(100, "ok", new JSONObject().put("captchaId", id)
                        .put("img", png(strip)).put("img2", png(piece)));
            }
        });

        s.route("m.sdkapi.example/captcha/jigsaw-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                Object x = s.state.remove("jigsaw:" + req.param("captchaId"));
                int sent = new JSONObject(decrypt(req.param("v"))).getInt("x");
                return x != null && Math.abs((Integer) x - sent) <= 6 ? passed() : reply(101, "Verification failed", null);
            }
        });

        // Click: four coloured squares, to be tapped in the order of the text.
        s.route("m.sdkapi.example/captcha/click-get.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String id = UUID.randomUUID().toString();
                BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(0, 0, W, H);
                int[][] points = new int[4][];
                StringBuilder text = new StringBuilder();
                int column = RANDOM.nextInt(4);
                for (int i = 0; i < 4; i++) {
                    // One square per quarter of the width, so they never overlap.
                    int colour = (column + i) % 4;
                    int cx = (colour * W / 4) + 68, cy = 40 + RANDOM.nextInt(H - 80);
                    g.setColor(COLOURS[colour]);
                    g.fillRect(cx - 24, cy - 24, 48, 48);
                    points[i] = new int[]{cx, cy};
                    text.append(i == 0 ? "" : ", ").append(COLOUR_NAMES[colour]);
                }
                s.state.put("click:" + id, points);
                return reply(100, "ok", new JSONObject().put("captchaId", id)
                        .put("img", png(image)).put("text", text.toString()));
            }
        });

        s.route("m.sdkapi.example/captcha/click-check.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                int[][] points = (int[][]) s.state.remove("click:" + req.param("captchaId"));
                JSONObject v = new JSONObject(req.param("v"));
                JSONArray clicks = v.getJSONArray("c");
                boolean hit = points != null && clicks.length() == 4;
                for (int i = 0; hit && i < 4; i++) {
                    JSONObject c = clicks.getJSONObject(i);
                    hit = Math.abs(c.getInt("x") * W / v.getInt("w") - points[i][0]) <= 24
                            && Math.abs(c.getInt("y") * H / v.getInt("h") - points[i][1]) <= 24;
                }
                return hit ? passed() : reply(101, "Verification failed", null);
            }
        });
    }

    private static StubServer.Reply passed() throws Exception {
        return reply(100, "ok", new JSONObject().put("token", "vt-" + UUID.randomUUID()));
    }

    private static String phone(StubServer.Request req) {
        return ExtensionEndpoints.decode(PHONE_KEY, req.param("phone"));
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private static String decrypt(String v) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(CAPTCHA_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(CAPTCHA_IV.getBytes()));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(v)), StandardCharsets.UTF_8);
    }

    /**
     * The digits drawn as seven-segment figures (no fonts needed).
     */
    private static BufferedImage digitsImage(String digits) {
        // Segments a..g of each digit, as bits 0..6.
        int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{4, 2, 16, 4}, {20, 4, 4, 16}, {20, 24, 4, 16}, {4, 40, 16, 4},
                {0, 24, 4, 16}, {0, 4, 4, 16}, {4, 21, 16, 4}};
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x1565C0));
        for (int i = 0; i < digits.length(); i++) {
            int mask = masks[digits.charAt(i) - '0'];
            for (int b = 0; b < 7; b++) {
                if ((mask & (1 << b)) != 0) {
                    g.fillRect(8 + i * 28 + bars[b][0], 2 + bars[b][1], bars[b][2], bars[b][3]);
                }
            }
        }
        return image;
    }

    private static String png(BufferedImage image) throws Exception {
        return Base64.getEncoder().encodeToString(StubServer.png(image));
    }
}
