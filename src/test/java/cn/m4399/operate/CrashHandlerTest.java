/*
 * Drives CrashHandler through a whole crash cycle. It is installed over a recording default
 * handler and fed two exceptions: one whose stack never passes through SDK code and one that does.
 * It is then installed again with StubServer running, so the saved report is uploaded. The crash
 * directory under the SDK storage folder is the state shared by the two installs. StubServer's
 * events list is where the upload lands.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.Sdk;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aCrashWritesAReportThatTheNextStartUploads() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setSdkName("OperateSDK"));
        final List<Throwable> passedOn = new ArrayList<>();
        // Set before CrashHandler is installed, so the handler has a previous handler to pass each
        // exception on to; the list records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        File dir = new File(Sdk.getOptions().getStorageDir(), "crash");
        CrashHandler.install();

        // Only crashes through the SDK's code are written.
        RuntimeException foreign = new RuntimeException("game");
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.game.Main", "run", "Main.java", 1)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), foreign);
        assertEquals(0, dir.list().length);

        // Its stack trace is filled at construction inside this test, in the cn.m4399.operate
        // package, unlike the hand-set foreign trace.
        RuntimeException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Index 1 because the foreign exception was passed on first; both exceptions reach the
        // previous handler whether or not a report was written.
        assertEquals(crash, passedOn.get(1));
        File[] reports = dir.listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith(".crash"));

        // The next start sends it to the event endpoint and removes it.
        StubServer server = StubServer.start();
        CrashHandler.install();
        List<String> events = (List<String>) server.state.get("events");
        // Polls up to 300 rounds, 10 ms apart, idling the main looper each time. It stops once an
        // event has arrived and the directory is empty, so it waits about three seconds at most
        // before the checks run.
        for (int i = 0; i < 300 && (events.isEmpty() || dir.list().length > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, dir.list().length);
        // The uploaded body is JSON whose kv object carries the report's fields.
        JSONObject report = new JSONObject(events.get(0)).getJSONObject("kv");
        assertEquals("crash", report.getString("subject"));
        assertTrue(report.getString("stackTrace").contains("IllegalStateException: boom"));
    }
}
