/*
 * Follows one package download through SdkInitializer and DownloadTask, from request to install.
 * The test does the system download manager's part itself. It reads the queued request from
 * Robolectric's ShadowDownloadManager and copies the bytes from the request URI into the
 * destination file. It then broadcasts ACTION_DOWNLOAD_COMPLETE with the task's request id. Later
 * downloadPackage calls show that the task kept in SdkInitializer.downloadTasks chooses between
 * installing the finished file and queueing a new request, depending on whether the file still
 * exists.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import cn.m4399.operate.support.Sdk;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aDownloadCompletesIntoTheSdkFolder() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setSdkName("OperateSDK"));
        // The test starts with no main directory set, so the destination checked below is whatever
        // getMainDir holds once the download is set up.
        Sdk.getOptions().setMainDir(null);
        SdkInitializer.init(RuntimeEnvironment.getApplication());
        StubServer server = StubServer.start();
        String url = "https://download.gamebox.example/gamecenter.apk";

        new SdkInitializer().downloadPackage(url, "com.m4399.gamecenter");
        DownloadTask task = SdkInitializer.findTask(url, "com.m4399.gamecenter");
        ShadowDownloadManager dm = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(dm.getRequest(task.requestId));
        // The download goes to the stand-in, into the SDK's folder.
        assertEquals(server.url() + "/download.gamebox.example/gamecenter.apk", request.getUri().toString());
        File file = new File(request.getDestination().getPath());
        // Canonical paths are compared, so a relative form of the same file still matches.
        assertEquals(new File(Sdk.getOptions().getMainDir(), "gamecenter.apk").getCanonicalPath(),
                file.getCanonicalPath());

        // The system's download manager fetches the file and says it is done.
        InputStream in = new URL(request.getUri().toString()).openStream();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the copy loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.requestId));
        // The completion broadcast is delivered through the main looper, so the looper is idled
        // before the status is read.
        ShadowLooper.idleMainLooper();

        assertEquals(8, task.getStatus());
        assertTrue(new File(task.getFilePath()).length() > 0);

        // "Download" again installs the package instead of fetching it again.
        new SdkInitializer().downloadPackage(url, "com.m4399.gamecenter");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getCanonicalPath(), new File(install.getData().getPath()).getCanonicalPath());
        // Still one request, because the second call installed the existing file instead of
        // enqueueing again.
        assertEquals(1, dm.getRequestCount());

        // Once the file is gone, the task is no longer ready and "Download" fetches it again.
        assertTrue(file.delete());
        // getStatus reflects the deleted file straight away, with no broadcast in between.
        assertEquals(1, task.getStatus());
        new SdkInitializer().downloadPackage(url, "com.m4399.gamecenter");
        assertEquals(2, dm.getRequestCount());
        // The same task object stays mapped to this URL, so it is reused rather than replaced.
        assertSame(task, SdkInitializer.downloadTasks.get(url));
    }
}
