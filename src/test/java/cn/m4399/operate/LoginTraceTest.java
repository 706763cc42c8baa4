/*
 * Starts StubServer, builds a LoginTrace for the login action, starts and reports it, then polls
 * for the event the server records. It waits up to about five seconds. The event's JSON carries
 * the trace key, the action name and a tc value below 60000. The loop only sleeps and never idles
 * the looper, so the report reaches the server without main-thread work.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.m4399.operate.support.Sdk;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTraceTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void reportSendsTheTraceAsAnEvent() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()));
        List<?> events = (List<?>) StubServer.start().state.get("events");
        new LoginTrace().setAction(LoginTrace.LOGIN).start().report();
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
        }
        JSONObject trace = new JSONObject((String) events.get(0));
        assertEquals("onekey", trace.getString("traceKey"));
        assertEquals("login", trace.getString("action"));
        assertTrue(trace.getLong("tc") < 60000);
    }
}
