package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

import org.json.JSONObject;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the SDK servers' share service (not the real one): share.html answers the share
 * config of the user whose state is sent (users in state "users", as ProviderEndpoints keeps
 * them): the game-box channels, the other apps' channels, the share card's URL and the tips. The
 * card is a plain picture made for that user, served under that URL.
 */
class ShareEndpoints {

    static void install(final StubServer s) {
        s.route("api.gamesdk.example/openapiv2/share.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return fail(606, "state expired");
                }
                String uid = user.optString("uid");
                String gameKey = req.param("device") == null ? "" : new JSONObject(req.param("device")).optString("game_key");
                String card = "img.gamesdk.example/share/card-" + uid + ".png";
                s.route(card, new StubServer.Handler() {
                    @Override
                    public StubServer.Reply handle(StubServer.Request req) throws Exception {
                        return StubServer.bytes(picture(uid.hashCode()), "image/png");
                    }
                });
                JSONObject box = new JSONObject().put("feed", item("Feed", "feed"))
                        .put("group", item("Group", "group")).put("pm", item("Message", "pm"));
                JSONObject result = new JSONObject()
                        .put("detail", new JSONObject().put("4399", box).put("other", others("make", "Make card")))
                        .put("pic", new JSONObject().put("4399", box).put("other", others("save", "Save"))
                                .put("url", "https://" + card))
                        .put("share", new JSONObject().put("title", "Share Game " + gameKey)
                                .put("not_gamebox", "The game box is not installed")
                                .put("not_qq", "QQ is not installed").put("not_qq_space", "QQ is not installed")
                                .put("not_weixin", "WeChat is not installed")
                                .put("save_success", "Saved to the gallery").put("save_fail", "Saving failed")
                                .put("share_success", "Shared"))
                        .put("config", new JSONObject().put("game_key", gameKey).put("uid", uid).toString());
                return ok(result);
            }
        });
    }

    private static JSONObject item(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func);
    }

    private static JSONObject others(String func, String name) throws Exception {
        return new JSONObject().put(func, item(name, func)).put("qq", item("QQ", "qq"))
                .put("qzone", item("QZone", "qzone")).put("wxhy", item("WeChat", "wxhy"))
                .put("wxpyq", item("Moments", "wxpyq"));
    }

    private static byte[] picture(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return StubServer.png(image);
    }
}
