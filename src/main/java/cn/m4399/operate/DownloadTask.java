/*
 * Starts a file download, keeps its progress state, and reports whether the file is downloading,
 * downloaded or installed as a package. start uses DownloadManager when the SDK main directory is
 * accessible and falls back to a browser intent otherwise, or when DownloadManager is missing or
 * throws. Every started task is registered in SdkInitializer.downloadTasks under its url.
 * getStatus and getStatusWithCheck put an installed package ahead of the stored status and
 * downgrade a finished download whose file has vanished.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.NetworkUtils;

/**
 * Task for downloading file by DownloadManager or system browser.
 */
public class DownloadTask {
    /**
     * Returned by openInBrowser, so a task that went to the browser has no DownloadManager id to
     * query.
     */
    private static final long NO_REQUEST_ID = -1;

    final String url;
    long requestId;
    String fileName;
    // Package name of the downloaded apk.
    String pkgName;
    // 0: installed, 1: not installed, 2: downloading, 8: ready to install
    int status = 1;

    String filePath;

    /**
     * DownloadTask to download extended url, with file name and file path preset.
     *
     * @param url The download location of the resource.
     */
    DownloadTask(@NonNull String url) {
        this.url = url;
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        this.filePath = Sdk.getOptions().getMainDir() + File.separator + fileName;
    }

    /**
     * Start downloading.
     */
    public void start() {
        // If the url is opened by the system browser, there is no requestId.
        requestId = FileUtils.isAccessible(Sdk.getOptions().getMainDir())
                ? enqueueDownload(url, fileName)
                : openInBrowser(url);

        // The status becomes 2 on both paths, even when only a browser was opened; registering by
        // url replaces any earlier task with the same url.
        status = 2;
        SdkInitializer.downloadTasks.put(url, this);
        Logger.logDebug("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Check download or installation status of the task.
     *
     * @return 0 if the package is installed, 8 if the file is downloaded,
     * 1 if a downloaded file no longer exists, else the current status.
     */
    public int getStatus() {
        // An installed package wins over any stored status, including 2 while still downloading.
        if (!TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName)) {
            return 0;
        }

        // A downloaded file that is gone counts as not installed.
        return status != 8
                ? status
                : (filePath != null && new File(filePath)
                .exists() ? 8 : 1);
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UrlProjection{");
        sb.append("url='").append(url).append('\'');
        sb.append(", requestId=").append(requestId);
        sb.append(", filepath='").append(filePath).append('\'');
        sb.append(", pkgName='").append(pkgName).append('\'');
        sb.append(", status=").append(status);
        sb.append('}');

        return sb.toString();
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Check download or installation status of the task.
     *
     * @param checkPkgName If {@code true}, the installed package is not checked.
     * @return 0 if the package is installed, 8 if the file is downloaded,
     * 1 if a downloaded file no longer exists, else the current status.
     */
    public int getStatusWithCheck(boolean checkPkgName) {
        // With checkPkgName false this behaves exactly like getStatus.
        if (!checkPkgName && !TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName)) {
            return 0;
        }

        // A downloaded file that is gone counts as not installed.
        return status != 8
                ? status
                : (filePath != null && new File(filePath)
                .exists() ? 8 : 1);
    }

    /**
     * Downloads file by DownloadManager.
     */
    private static long enqueueDownload(String url, String name) {
        DownloadManager dm = (DownloadManager) Sdk
                .getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Both the request and the browser fallback use the resolved url, while fileName was taken
        // from the raw url.
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(NetworkUtils.resolveUrl(url)));

        // Set destination to: android/data/${PACKAGE_NAME}/files/${sdkName}/
        req.setDestinationInExternalFilesDir(Sdk.getAppContext(), File.separator + Sdk
                .getOptions().sdkName + File.separator, name);
        req.setDescription(ResourceUtils
                .getStringById(R.string.m4399_download_message_download_dir));
        req.addRequestHeader("User-Agent", NetworkUtils.getUserAgent());
        // Notifications stay visible after completion, and mobile or Wi-Fi networks are allowed.
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        req.setVisibleInDownloadsUi(true);

        // The DownloadManager may be disabled.
        try {
            // Any failure here returns NO_REQUEST_ID through openInBrowser instead of surfacing an
            // error.
            if (dm != null) {
                return dm.enqueue(req);
            }
            Logger.logDebugValue("DownloadManager invalid, use system intent instead");
            return openInBrowser(url);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebugValue("Downloading by DownloadManager failed, use system intent instead");
            return openInBrowser(url);
        }
    }

    private static long openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkUtils.resolveUrl(url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The app context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK for
        // startActivity to succeed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Sdk.getAppContext().startActivity(intent);

        return NO_REQUEST_ID;
    }
}
