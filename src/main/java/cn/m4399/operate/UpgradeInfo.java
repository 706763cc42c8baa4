/*
 * Holds the server's upgrade offer in protected fields that code in this package or in subclasses
 * fills. The getters mostly return fields directly. upgradeType decides whether size, url and md5
 * describe the patch or the full package.
 */
package cn.m4399.operate;

import java.io.File;

/**
 * The upgrade the server offers: the new version, its full package and, for the installed
 * package, a patch; and what of it is already on disk.
 */
public class UpgradeInfo {
    protected String id;
    protected String versionName;
    protected String upgradeLog;
    protected String apkPackage;
    protected String apkMd5;
    /**
     * Sizes exist twice, as strings here and as byte counts in apkSizeBytes and patchSizeBytes.
     * The getters return only the byte counts.
     */
    protected String apkSize;
    protected String apkUrl;
    protected String patchUrl;
    protected String patchSize;
    protected String patchMd5;
    protected String altUrl;
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected String tempFilePath;
    protected String message;
    protected int code;
    protected int versionCode;
    /**
     * 0 the full package, 1 a patch.
     */
    protected int upgradeType;
    protected long datelineMs;
    protected long apkSizeBytes;
    protected long patchSizeBytes;
    protected boolean compel;
    protected boolean gameBoxOnly;
    protected boolean gameBoxShow;
    /**
     * Either flag alone makes havePreparedFile true.
     */
    protected boolean localApkReady;
    protected boolean localPatchReady;

    public boolean isCompel() {
        return compel;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxShow;
    }

    public String upgradeMsg() {
        return upgradeLog;
    }

    public long dateline() {
        return datelineMs;
    }

    public String apkVersionName() {
        return versionName;
    }

    /**
     * True when the file to install, or the patch to merge into it, is already downloaded.
     */
    public boolean havePreparedFile() {
        return localApkReady || localPatchReady;
    }

    public long apkSizeByte() {
        return apkSizeBytes;
    }

    public long patchSizeByte() {
        return patchSizeBytes;
    }

    /**
     * The size of what is downloaded: the patch or the full package.
     */
    public long upgradeSize() {
        // Any upgradeType other than 1, not just 0, falls back to the full package. downloadUrl
        // and downloadMd5 follow the same rule, so the three always describe one file.
        return upgradeType == 1 ? patchSizeBytes : apkSizeBytes;
    }

    public String downloadUrl() {
        return upgradeType == 1 ? patchUrl : apkUrl;
    }

    public String downloadMd5() {
        return upgradeType == 1 ? patchMd5 : apkMd5;
    }

    /**
     * Always the full package's hash, whatever upgradeType says.
     */
    public String apkMd5() {
        return apkMd5;
    }

    public String altUrl() {
        return altUrl;
    }

    /**
     * Where the download goes, and after a patch merge the full package.
     */
    public String tempFilePath() {
        return tempFilePath;
    }

    /**
     * Where the full package built from a patch goes.
     */
    public String apkFilePath() {
        // Built on each call. With downloadDir /sdcard/dl and apkPackage com.game it gives
        // /sdcard/dl/com.game.apk, and a null part shows as the text null.
        return downloadDir + File.separator + apkPackage + ".apk";
    }
}
