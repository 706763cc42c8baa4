package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The package downloads the web login starts: registered by url, ready once the download ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {

    @Test
    public void aStartedDownloadIsFoundByUrlAndReadyWhenTheDownloadManagerEndsIt() {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setSdkName("OperateSDK"));
        Sdk.getOptions().setMainDir(null);
        SdkInitializer.init(RuntimeEnvironment.getApplication());
        String url = "https://download.example/box/gamecenter.apk";

        new SdkInitializer().downloadPackage(url, "com.m4399.gamecenter");
        DownloadTask task = SdkInitializer.findTask(url, "com.m4399.gamecenter");
        assertSame(task, SdkInitializer.downloadTasks.get(url));
        assertEquals(2, task.getStatus());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.requestId));
        ShadowLooper.idleMainLooper();
        // Ready to install only while the file is there: the stand-in download wrote nothing.
        assertEquals(8, task.status);
        assertEquals(1, task.getStatus());
    }
}
