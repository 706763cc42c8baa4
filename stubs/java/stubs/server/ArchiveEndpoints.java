package stubs.server;

import static stubs.server.StubServer.fail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud archive service (not the real one), .../archive/api/list, save and get.
 * It holds an RSA key pair; the public half, as PEM, is in state "archive.publicKey" for the game
 * (the test) to hand to ApiCloudArchive.init. A request brings an AES key and IV encrypted with
 * that public key ("es", "eiv") and the AES-encrypted payload ("data"). Archives are kept per game
 * key, user and index in state "archives"; the user's state must be one the sign-in stand-in
 * knows (state "users"). Answers: code 100 with {"data": Base64 of the AES-encrypted JSON,
 * "sign": Base64 MD5withRSA signature of that data}, or another code with a message.
 */
class ArchiveEndpoints {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static KeyPair keys;

    static void install(final StubServer s) {
        s.state.put("archive.publicKey", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys().getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----");
        s.state.putIfAbsent("archives", new ConcurrentHashMap<String, Map<Integer, JSONObject>>());
        for (final String action : new String[]{"list", "save", "get"}) {
            s.route("cloud.save-service.example/archive/api/" + action, new StubServer.Handler() {
                @Override
                public StubServer.Reply handle(StubServer.Request req) throws Exception {
                    return serve(s, action, req);
                }
            });
        }
    }

    private static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static StubServer.Reply serve(StubServer s, String action, StubServer.Request req) throws Exception {
        SecretKeySpec aes;
        IvParameterSpec iv;
        JSONObject payload;
        try {
            aes = new SecretKeySpec(rsa(req.param("es")), "AES");
            iv = new IvParameterSpec(rsa(req.param("eiv")));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aes, iv);
            payload = new JSONObject(new String(cipher.doFinal(decode(req.param("data"))), UTF_8));
        } catch (Exception e) {
            return fail(400, "request cannot be decrypted");
        }
        String uid = payload.optString("uid");
        JSONObject user = ProviderEndpoints.users(s).get(payload.optString("state"));
        if (user == null || !uid.equals(user.optString("uid"))) {
            return fail(401, "user not logged in");
        }
        Map<String, Map<Integer, JSONObject>> all = (Map<String, Map<Integer, JSONObject>>) s.state.get("archives");
        String owner = payload.optString("gamekey") + "/" + uid;
        if (!all.containsKey(owner)) {
            all.put(owner, new TreeMap<Integer, JSONObject>());
        }
        Map<Integer, JSONObject> archives = all.get(owner);
        synchronized (archives) {
            if ("save".equals(action)) {
                int index = payload.getInt("index");
                archives.put(index, new JSONObject().put("index", index).put("title", payload.getString("title"))
                        .put("updateTime", System.currentTimeMillis() / 1000).put("data", payload.getString("data")));
                return ok(aes, iv, new JSONObject());
            }
            if ("get".equals(action)) {
                JSONObject archive = archives.get(payload.getInt("index"));
                return archive == null ? fail(404, "no archive at index " + payload.getInt("index")) : ok(aes, iv, archive);
            }
            JSONArray list = new JSONArray();
            for (JSONObject archive : archives.values()) {
                list.put(new JSONObject().put("index", archive.get("index")).put("title", archive.get("title"))
                        .put("updateTime", archive.get("updateTime")));
            }
            return ok(aes, iv, new JSONObject().put("list", list));
        }
    }

    private static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
    }

    private static byte[] rsa(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys().getPrivate());
        return cipher.doFinal(decode(base64));
    }

    private static StubServer.Reply ok(SecretKeySpec aes, IvParameterSpec iv, JSONObject answer) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aes, iv);
        String data = Base64.getEncoder().encodeToString(cipher.doFinal(answer.toString().getBytes(UTF_8)));
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(keys().getPrivate());
        signature.update(data.getBytes(UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        return StubServer.reply(100, "ok", new JSONObject().put("data", data).put("sign", sign));
    }
}
