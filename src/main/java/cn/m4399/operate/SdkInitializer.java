/*
 * Tracks package downloads in a static map keyed by url and listens for DownloadManager
 * completions. init registers a receiver that sets status 8 on every stored task whose requestId
 * matches the finished download. handleTask then reads the status to choose between a toast, the
 * installer or a new start. findTask hands back a stored task or a fresh one, and sets the package
 * name on it each time.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the package downloads started by the SDK (by url) and marks them ready to install when
 * the DownloadManager finishes them.
 */
public class SdkInitializer {
    /**
     * Read by the completion receiver. A concurrent map lets the receiver iterate while other code
     * changes entries.
     */
    static final Map<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();

    /**
     * Called once from Sdk.init with the application context.
     */
    public static void init(Context context) {
        // With no context nothing is registered, so completions never update any task status.
        if (context == null) {
            return;
        }
        BroadcastReceiver completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the download id gives -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                for (DownloadTask task : downloadTasks.values()) {
                    if (task.requestId == id) {
                        // Every matching task is marked, not just the first. The receiver only
                        // updates the status and starts nothing.
                        task.status = 8;
                        Logger.logDebug("Download complete: %s", task);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13 added the export flag and newer targets require it. Exported lets the
        // DownloadManager broadcast, which comes from another process, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(completeReceiver, filter);
        }
    }

    /**
     * The task registered for the url, or a new, not yet started one.
     */
    public static DownloadTask findTask(String url, String pkgName) {
        // A task not yet in the map is returned without being stored. The package name is
        // overwritten on every lookup, even with the null passed by download.
        DownloadTask task = downloadTasks.get(url);
        if (task == null) {
            task = new DownloadTask(url);
        }
        task.setPkgName(pkgName);
        return task;
    }

    public void downloadPackage(String url, String pkgName) {
        handleTask(findTask(url, pkgName));
    }

    public void download(String url) {
        downloadPackage(url, null);
    }

    /**
     * Nothing when installed, a toast while it runs, the installer once downloaded, else a start.
     */
    protected void handleTask(DownloadTask task) {
        switch (task.getStatus()) {
            case 0:
                Logger.logDebugValue("game box already download and use it");
                break;
            case 2:
                ActivityUtils.showToastResource(R.string.m4399_download_toast_running);
                break;
            case 8:
                // If status 8 is reported but the file is missing, the download starts again.
                if (new File(task.getFilePath()).exists()) {
                    // When installApk returns false, the open-file toast shows instead of the
                    // success toast.
                    if (AppUtils.installApk(task.getFilePath())) {
                        ActivityUtils.showToastResource(R.string.m4399_download_toast_success);
                    } else {
                        ActivityUtils.showToastResource(R.string.m4399_download_toast_open_file);
                    }
                } else {
                    ActivityUtils.showToastResource(R.string.m4399_download_toast_pending);
                    task.start();
                }
                break;
            default:
                // Any other status starts the download and tells the user it is pending.
                task.start();
                ActivityUtils.showToastResource(R.string.m4399_download_toast_pending);
                break;
        }
    }
}
