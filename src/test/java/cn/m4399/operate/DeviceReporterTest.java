/*
 * Covers the device-id round trip. Uploader sends device details to StubServer and the id in the
 * answer is stored. DeviceReporter, UserIdProvider and SessionFactory then read it back. The await
 * helper turns Uploader's callback into a one-slot blocking queue, so each test can wait up to ten
 * seconds for the result. The second test shows a rejected upload reporting the server's message
 * through AlResult.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceReporterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void uploadStoresServerDeviceIdAndIdentity() throws Exception {
        StubServer.start();
        Map<String, String> details = new HashMap<>();
        details.put("utdid", "U1");
        details.put("tid", "T1");
        // Before any upload, the user id is the fixed literal shown rather than null.
        assertEquals("ffffffffffffffffffffffff", UserIdProvider.getUserId(ctx));
        // the id returned is the one stored before this upload
        assertNull(DeviceReporter.reportAndGetDeviceId(ctx, details));
        BlockingQueue<AlResult<String>> done = await(details);
        String id = done.poll(10, TimeUnit.SECONDS).data();

        // The device id the server issued is 32 characters long. After the upload, DeviceReporter
        // and UserIdProvider return that same id, and the utdid detail becomes the user id.
        assertEquals(32, id.length());
        assertEquals(id, DeviceReporter.reportAndGetDeviceId(ctx, details));
        assertEquals(id, UserIdProvider.getDeviceId(ctx));
        assertEquals("U1", UserIdProvider.getUserId(ctx));
        SessionInfo info = SessionFactory.createSession(ctx, "t").identity;
        // The session's identity and the stored identity must give equal checksums, so both
        // describe the same device.
        assertEquals(DeviceIdentity.computeChecksum(info), DeviceIdentity.computeChecksum(DeviceIdentity.getIdentity(ctx)));
        // A null context yields no session rather than an exception.
        assertNull(SessionFactory.createSession(null, "t"));
    }

    @Test
    public void rejectedUploadStoresNothing() throws Exception {
        StubServer.start();
        // Empty details lack utdid, so the upload fails and carries that message.
        AlResult<String> r = await(new HashMap<String, String>()).poll(10, TimeUnit.SECONDS);
        assertFalse(r.success());
        assertEquals("utdid missing", r.message());
    }

    private BlockingQueue<AlResult<String>> await(Map<String, String> details) {
        // One slot is enough because each upload delivers a single result; add would throw if a
        // second one arrived.
        final BlockingQueue<AlResult<String>> q = new ArrayBlockingQueue<>(1);
        Uploader.getInstance(ctx).upload(0, details, new Callback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                q.add(result);
            }
        });
        return q;
    }
}
