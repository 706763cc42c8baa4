/*
 * Exercises ApiCloudArchive end to end against StubServer: init, save, get and list, and the
 * failures raised locally (code 5) and by the server (code 3). Every listener factory appends to
 * one shared results list: "ok" for success without data, the data itself for success with data,
 * or "code: msg" for a failure. next() removes the oldest entry, so each call in a test is
 * followed by exactly one next(). start() sets the app id and game key and registers server user
 * s1 with uid u1 before any call.
 */
package cn.m4399.operate.cloud.archive;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.Sdk;
import stubs.server.ProviderEndpoints;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The cloud archive API against the archive service stand-in, which holds the private half of the
 * key handed to init.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCloudArchiveTest {
    private StubServer server;
    /**
     * JUnit builds a fresh instance per test, so each test gets an uninitialised api. The user's
     * uid u1 and state s1 match the record registered in start.
     */
    private final ApiCloudArchive api = new ApiCloudArchive();
    private final ArchiveUser user = new ArchiveUser("u1", "s1", "3");
    private final List<Object> results = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        server = StubServer.start();
        ProviderEndpoints.users(server).put("s1", new JSONObject().put("uid", "u1"));
    }

    @After
    public void stop() {
        // The server is stopped through a static call after every test, so each test starts one of
        // its own.
        StubServer.stop();
    }

    private ApiCloudArchive.OnSuccessNoDataListener done() {
        return new ApiCloudArchive.OnSuccessNoDataListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }
        };
    }

    private <T> ApiCloudArchive.OnSuccessHaveDataListener<T> data() {
        return new ApiCloudArchive.OnSuccessHaveDataListener<T>() {
            @Override
            public void onSuccess(T data) {
                results.add(data);
            }
        };
    }

    private ApiCloudArchive.OnFailureListener failed() {
        return new ApiCloudArchive.OnFailureListener() {
            @Override
            public void onFailure(int code, String msg) {
                results.add(code + ": " + msg);
            }
        };
    }

    /** Waits on the main looper, where the listeners are called, for the next result. */
    @SuppressWarnings("unchecked")
    private <T> T next() throws Exception {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, idling the main
        // looper each round before failing with "no result".
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse("no result", results.isEmpty());
        // The cast is unchecked; a caller expecting the wrong type gets a ClassCastException at
        // its assignment.
        return (T) results.remove(0);
    }

    private void init() throws Exception {
        // The key is read from the server's state; the last argument is passed as null.
        api.init((String) server.state.get("archive.publicKey"), done(), failed(), null);
        assertEquals("ok", next());
        assertTrue(api.isInited());
    }

    @Test
    public void savedArchiveComesBackWithTitleAndData() throws Exception {
        init();
        api.saveArchive(user, new Archive(2, "Level 7", 0, "{\"hp\":42}"), done(), failed());
        assertEquals("ok", next());

        // The explicit type witness fixes T for the listener, matching the Archive that next()
        // returns.
        api.getArchive(user, 2, this.<Archive>data(), failed());
        Archive got = next();
        assertEquals(2, got.index);
        assertEquals("Level 7", got.title);
        assertEquals("{\"hp\":42}", got.data);
    }

    @Test
    public void listShowsSavedArchivesWithoutData() throws Exception {
        init();
        api.saveArchive(user, new Archive(1, "Start", 0, "a"), done(), failed());
        assertEquals("ok", next());
        api.saveArchive(user, new Archive(3, "Boss", 0, "b"), done(), failed());
        assertEquals("ok", next());

        api.listArchives(user, this.<List<Archive>>data(), failed());
        List<Archive> list = next();
        assertEquals(2, list.size());
        assertEquals("Start", list.get(0).title);
        assertEquals(3, list.get(1).index);
        // List entries carry a server-set update time above zero but no data, so data is null.
        assertTrue(list.get(1).updateTime > 0);
        assertNull(list.get(1).data);
    }

    @Test
    public void emptyTitleIsRefusedBeforeTheServer() throws Exception {
        init();
        api.saveArchive(user, new Archive(1, "", 0, "a"), done(), failed());
        // An empty title fails locally with code 5, and nothing reaches the server, since the list
        // below is still empty.
        assertEquals("5: The archive title cannot be empty", next());

        api.listArchives(user, this.<List<Archive>>data(), failed());
        assertTrue(((List<?>) next()).isEmpty());
    }

    @Test
    public void useBeforeInitFails() throws Exception {
        assertFalse(api.isInited());
        api.getArchive(user, 1, this.<Archive>data(), failed());
        // Without init, calls fail locally with code 5 instead of contacting the server.
        assertEquals("5: Cloud archive is not initialised", next());
    }

    @Test
    public void serverErrorsComeWithCode3() throws Exception {
        init();
        api.getArchive(user, 9, this.<Archive>data(), failed());
        assertEquals("3: no archive at index 9", next());

        // A state the server does not know, "stale", fails with code 3 and the server's message.
        api.listArchives(new ArchiveUser("u1", "stale", "3"), this.<List<Archive>>data(), failed());
        assertEquals("3: user not logged in", next());
    }
}
