package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's servers (the game's server and its sign-in and billing services), which
 * are not rebuilt here: a small HTTP server on 127.0.0.1. start() sets the system property
 * "m4399.server" to its address; with it set, the SDK sends "scheme://host/path?q" to
 * "http://127.0.0.1:PORT/host/path?q". Each area registers its endpoints in its own
 * {@code <Area>Endpoints.install(StubServer)}; answers are worked out from the request and
 * {@link #state}.
 */
public class StubServer {
    public static final String PROPERTY = "m4399.server";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static StubServer current;

    /**
     * What earlier calls stored; tests may set values here too.
     */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    public static class Request {
        public String method;
        /**
         * The original host, the first path segment of the rewritten URL.
         */
        public String host;
        /**
         * The original path, from "/" on, without the query.
         */
        public String path;
        /**
         * Query parameters and form fields.
         */
        public Map<String, String> params = new LinkedHashMap<>();
        /**
         * Header names are matched without regard to case.
         */
        public Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
    }

    /**
     * The services' envelope: {"code", "message", "result" when there is one}; a result is most
     * often a JSONObject, but may be any JSON value.
     */
    public static Reply reply(int code, String message, Object result) throws Exception {
        JSONObject body = new JSONObject().put("code", code).put("message", message);
        return json(result == null ? body : body.put("result", result));
    }

    public static Reply ok(JSONObject result) throws Exception {
        return reply(200, "ok", result);
    }

    public static Reply fail(int code, String message) throws Exception {
        return reply(code, message, null);
    }

    public static Reply bytes(byte[] body, String contentType) {
        return new Reply(200, contentType, body);
    }

    /**
     * A picture encoded as PNG.
     */
    public static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static Reply status(int code, String body) {
        return new Reply(code, "text/plain; charset=utf-8", (body == null ? "" : body).getBytes(UTF_8));
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    private static String previous;

    /**
     * Starts a fresh server (stopping a running one), with every area's endpoints, and points the
     * SDK at it.
     */
    public static synchronized StubServer start() {
        stop();
        try {
            StubServer s = new StubServer();
            s.installAll();
            s.server.start();
            current = s;
            previous = System.getProperty(PROPERTY);
            System.setProperty(PROPERTY, s.url());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (current != null) {
            current.server.stop(0);
            current.executor.shutdownNow();
            current = null;
            if (previous == null)
                System.clearProperty(PROPERTY);
            else
                System.setProperty(PROPERTY, previous);
        }
    }

    /**
     * "http://127.0.0.1:PORT"
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void installAll() {
        // One line per area: <Area>Endpoints.install(this);
        UtilEndpoints.install(this);
        RechargeEndpoints.install(this);
        AccountEndpoints.install(this);
        ProviderEndpoints.install(this);
        OneKeyEndpoints.install(this);
        StartEndpoints.install(this);
        UpgradeEndpoints.install(this);
        DujiaEndpoints.install(this);
        AntiEndpoints.install(this);
        VerifyEndpoints.install(this);
        ExtensionEndpoints.install(this);
        CommentEndpoints.install(this);
        ShareEndpoints.install(this);
        ArchiveEndpoints.install(this);
        GameBoxEndpoints.install(this);
    }

    /**
     * Registers an endpoint; a request goes to the longest registered suffix of its host+path.
     */
    public StubServer route(String pathSuffix, Handler handler) {
        routes.put(pathSuffix, handler);
        return this;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request req = parse(exchange);
            Handler handler = null;
            String best = null;
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                String key = route.getKey();
                if ((req.host + req.path).endsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                    handler = route.getValue();
                }
            }
            reply = handler == null ? status(404, "no endpoint for " + req.host + req.path) : handler.handle(req);
        } catch (Exception e) {
            reply = status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        int slash = rawPath.indexOf('/', 1);
        req.host = slash < 0 ? rawPath.substring(1) : rawPath.substring(1, slash);
        req.path = slash < 0 ? "/" : URLDecoder.decode(rawPath.substring(slash), "UTF-8");
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            req.headers.put(header.getKey(), header.getValue().get(0));
        }
        req.body = readAll(exchange.getRequestBody());
        decode(exchange.getRequestURI().getRawQuery(), req.params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(req.body, UTF_8), req.params);
        }
        return req;
    }

    private static void decode(String encoded, Map<String, String> into) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
