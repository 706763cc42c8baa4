/*
 * Robolectric tests of HttpClient and ImageLoader against StubServer, whose handlers answer
 * requests by host and path. The oauth route exercises typed sends, both delivered and blocking.
 * Other routes cover HTML pages, GET queries with raw bytes and cookies, and images loaded into a
 * NetworkImageView. A stopped server gives a refused connection.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Host and path match the route registered in setUp.
     */
    private static final String OAUTH = "https://sdk-api.example/openapiv2/oauth.html";
    private StubServer server;

    @Before
    public void setUp() {
        // Initialized before each test because the asynchronous sends run on Sdk.getExecutor().
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()));
        server = StubServer.start();
        // The oauth endpoint answers for the state it is posted; "expired" is refused.
        server.route("sdk-api.example/openapiv2/oauth.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String state = req.param("state");
                // "expired" gets code 607 with no result; any other state gets code 200 and a
                // user, e.g. state "s1" gives uid "u-s1".
                if ("expired".equals(state)) {
                    return StubServer.json(new JSONObject().put("code", 607).put("message", "token expired"));
                }
                JSONObject user = new JSONObject().put("uid", "u-" + state).put("state", state);
                return StubServer.json(new JSONObject().put("code", 200).put("message", "ok").put("result", user));
            }
        });
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Polls up to 1000 times at 5 ms, about five seconds, running posted main-looper tasks each
     * time, since deliver posts there; returns null if nothing arrives.
     */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 1000 && ref.get() == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    private static AlResult<UserModel> send(String state, final AtomicReference<Looper> looper) throws Exception {
        final AtomicReference<AlResult<UserModel>> result = new AtomicReference<>();
        HttpClient.create().url(OAUTH).param("state", state).request(UserModel.class, new Callback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> r) {
                // Records the looper the callback ran on, for the main-thread check.
                looper.set(Looper.myLooper());
                result.set(r);
            }
        });
        return await(result);
    }

    @Test
    public void typedRequestIsParsedAndDeliveredOnMainThread() throws Exception {
        AtomicReference<Looper> looper = new AtomicReference<>();
        AlResult<UserModel> result = send("s1", looper);

        assertTrue(result.success());
        assertEquals(200, result.code());
        // The uid and state come from the nested "result" object, which the client passes to the
        // parser.
        assertEquals("u-s1", result.data().uid);
        assertEquals("s1", result.data().state);
        assertSame(Looper.getMainLooper(), looper.get());
    }

    @Test
    public void serverErrorCodeReachesCallbackWithServerMessage() throws Exception {
        // The 607 reply has no "result", so the code and message are read from the top-level JSON.
        AlResult<UserModel> result = send("expired", new AtomicReference<Looper>());

        assertFalse(result.success());
        assertEquals(607, result.code());
        assertEquals("token expired", result.message());
    }

    @Test
    public void refusedConnectionGivesNetworkError() {
        // Taken before the stop, so the URL points at a port where nothing listens and the
        // connection is refused.
        String gone = server.url() + "/openapiv2/oauth.html";
        StubServer.stop();

        AlResult<UserModel> result = HttpClient.create().url(gone).execute(UserModel.class);

        assertFalse(result.success());
        assertTrue(result.isNetworkError());
        // The refused connection throws ConnectException, which maps to the no-connection code.
        assertEquals(AlResult.NETWORK_ERROR_NO_CONNECTION, result.code());
        assertNull(result.data());
    }

    @Test
    public void nonJsonPageSucceedsOnlyForParserThatAcceptsHttpOk() {
        server.route("login.example/page.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                return StubServer.bytes("<html>login</html>".getBytes(), "text/html");
            }
        });
        String page = "https://login.example/page.html";

        // The HTML page with status 200 is offered as an empty object: ConfigResponse accepts it,
        // UserModel does not, which gives a parse error.
        assertTrue(HttpClient.create().url(page).execute(ConfigResponse.class).success());
        AlResult<UserModel> typed = HttpClient.create().url(page).execute(UserModel.class);
        assertEquals(AlResult.NETWORK_ERROR_PARSE_RESPONSE, typed.code());
    }

    @Test
    public void getRequestSendsQueryAndRawReplyKeepsBytesAndCookie() {
        server.route("pay.example/captcha", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                // Echoes the method and the "ac" parameter, so the body proves a GET sent its
                // parameters in the query.
                return StubServer.bytes((req.method + ":" + req.param("ac")).getBytes(), "image/png")
                        .header("Set-Cookie", "sid=" + req.param("ac"));
            }
        });

        ApiResponse response = HttpClient.getRequest().url("https://pay.example/captcha")
                .param("ac", "captcha").execute();

        assertEquals(0, response.code());
        assertEquals("GET:captcha", new String(response.getBody()));
        // The reply header map is case-insensitive and keeps the last value of each field.
        assertEquals("sid=captcha", response.getHeaders().get("Set-Cookie"));
    }

    @Test
    public void imageLoadsIntoNetworkImageView() throws Exception {
        // A 4×3 PNG made with ImageIO on the JVM side, so a decoded width of 4 proves the real
        // bytes arrived.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] bytes = png.toByteArray();
        NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication());
        // Before the server has the image its load fails; the same URL set later loads again.
        final AtomicReference<AlResult<Void>> error = new AtomicReference<>();
        // One attempt, and no route exists yet, so the fetch fails and onError fires.
        ImageLoader.create(1).url("https://img.example/avatar.png").onError(new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                error.set(result);
            }
        }).into(view);
        assertFalse(await(error).success());
        server.route("img.example/avatar.png", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                return StubServer.bytes(bytes, "image/png");
            }
        });

        view.setImageUrl("https://img.example/avatar.png");
        // Polls until a BitmapDrawable replaces whatever the view showed, running main-looper
        // tasks between checks.
        for (int i = 0; i < 1000 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Drawable shown = view.getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        assertEquals(4, ((BitmapDrawable) shown).getBitmap().getWidth());
    }

    @Test
    public void missingImageShowsErrorDrawableAndReportsError() throws Exception {
        final AtomicReference<AlResult<Void>> error = new AtomicReference<>();
        NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication());

        // Three attempts all fail on a URL with no route; then the error drawable is set and the
        // callback fires.
        ImageLoader.create(3).url("https://img.example/none.png")
                .error(android.R.drawable.ic_delete)
                .onError(new Callback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        error.set(result);
                    }
                }).into(view);

        assertFalse(await(error).success());
        // The shadow records the resource the drawable was made from, which identifies the error
        // drawable.
        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
