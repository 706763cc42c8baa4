/*
 * Holds one upgrade answer from the server and tracks what is already on disk for it. parse fills
 * the server fields and isSuccess decides whether a response may be parsed. prepare then looks in
 * the download directory: a valid full APK is reused, otherwise the patch or APK route is chosen,
 * and stale files are cleared using the MD5 stored in a .meta file. The upgrade type, ready flags
 * and temp path set there are what the download and install code read later.
 */
package cn.m4399.operate.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.FileMd5;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;

import org.json.JSONObject;

/**
 * This model describes the upgrade information.
 */
public class UpgradeModel extends UpgradeInfo implements ResponseParser {

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String md5) {
        sourceMd5 = md5;
        return this;
    }

    public UpgradeModel setMessage(String msg) {
        this.message = msg;
        return this;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    String getSourceDir() {
        return sourceDir;
    }

    /**
     * Determine if the upgrades relies on the game box and the game box isn't installed.
     *
     * @return true, game box upgrades and it isn't installed.
     */
    boolean isGameBoxNotInstalled() {
        // True only for box-only upgrades when the game center app is missing; false for upgrades
        // that are not box-only.
        return gameBoxOnly && !AppChecker.isGameCenterInstalled();
    }

    boolean isGameBoxInstalled() {
        return gameBoxOnly && AppChecker.isGameCenterInstalled();
    }

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        // A response counts as successful only with 200 under "code" and a "result" entry present.
        return new ResponseChecker()
                .expect(200, "code")
                .require("result")
                .check(data);
    }

    boolean isNotGameBox() {
        return !gameBoxOnly;
    }

    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    @Override
    public void parse(JSONObject data) {
        // basic upgrade info.
        this.id = data.optString("id");
        this.versionName = data.optString("version");
        this.versionCode = data.optInt("versioncode");
        // The server sends seconds; stored as milliseconds for Date.
        this.datelineMs = data.optLong("dateline") * 1000;
        // A missing is_compel field defaults to "1", so the upgrade is treated as compulsory
        // unless the server says otherwise.
        this.compel = "1".equals(data.optString("is_compel", "1"));
        this.upgradeLog = data.optString("applog");

        // update package
        this.apkPackage = data.optString("packag");
        this.apkMd5 = data.optString("md5_file");
        this.apkSize = data.optString("size");
        this.apkSizeBytes = data.optLong("size_byte");
        this.apkUrl = data.optString("downurl");

        // patch
        this.patchUrl = data.optString("patch");
        this.patchSize = data.optString("patchSize");
        this.patchSizeBytes = data.optLong("patchSizeByte");
        this.patchMd5 = data.optString("patchMd5");

        JSONObject config = data.optJSONObject("config");
        // Without a config object, the alternate URL and both game box flags are not set here.
        if (config == null) {
            return;
        }

        this.altUrl = config.optString("alt_url");
        this.gameBoxOnly = config.optInt("game_box_only", 0) == 1;
        this.gameBoxShow = config.optInt("game_box_show", 0) == 1;
    }

    @Override
    @NonNull
    public String toString() {
        return "UpgradeModel{" + "code=" + code + ", gameBoxUpgrade='" + gameBoxOnly
                + "', gameBoxButtonVisibility=" + gameBoxShow + ", url='" + altUrl + "', message='"
                + message + "', id='" + id + "', dateline=" + datelineMs + ", upgradeMsg='" + upgradeLog
                + "', isCompel=" + compel + ", apkPackage='" + apkPackage + "', versionName='" + versionName
                + "', versionCode=" + versionCode + ", apkMd5='" + apkMd5 + "', apkSize=" + apkSize + ", apkSizeByte="
                + apkSizeBytes + ", apkUrl='" + apkUrl + "', patchMd5='" + patchMd5 + "', patchUrl='" + patchUrl
                + "', patchSize=" + patchSize + ", sourceDir='" + sourceDir + "', sourceMd5='" + sourceMd5
                + "', downloadDir='" + downloadDir + "', haveLocalApk=" + localApkReady + ", haveLocalPatch="
                + localPatchReady + ", tempFilePath='" + tempFilePath + "', upgradeType=" + upgradeType + '}';
    }

    public boolean isRequestSuccess() {
        return code == 200;
    }

    /**
     * Checks if the temp file is an APK created by our upgrading.
     *
     * @param filepath path of the upgrading file.
     *
     * @return yep if it is.
     */
    boolean isApkFileValid(String filepath) {
        // A file counts as reusable only if it exists, parses as an APK archive with the expected
        // version code, and matches the expected MD5.
        File file = new File(filepath);
        if (!file.exists()) {
            return false;
        }

        PackageManager pkgsMgr = Sdk.getAppContext().getPackageManager();
        PackageInfo packageInfo = pkgsMgr.getPackageArchiveInfo(filepath, 0);
        if (packageInfo == null || packageInfo.versionCode != versionCode) {
            return false;
        }

        return FileMd5.verify(file.getAbsolutePath(), apkMd5);
    }

    public UpgradeModel applyResult(AlResult<?> result) {
        this.code = result.code();
        this.message = result.message();

        return this;
    }

    /**
     * Points the temp path at the full APK and marks it ready, without checking the file.
     */
    void prepareTempFile() {
        localApkReady = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    String getMetaPath() {
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    void markLocalReady() {
        // Type 1 is the patch route, so the patch flag is set; every other type marks the APK
        // ready.
        if (upgradeType == 1) {
            localPatchReady = true;
        } else {
            localApkReady = true;
        }
    }

    void prepare(String downloadDir) {
        this.downloadDir = downloadDir;

        String tmpApkPath = downloadDir + File.separator + apkPackage + ".apk";
        String tmpPatchPath = downloadDir + File.separator + apkPackage + ".apk.patch";
        // A valid full APK wins over any patch and needs no download.
        localApkReady = isApkFileValid(tmpApkPath);
        if (localApkReady) {
            upgradeType = 0;
            tempFilePath = tmpApkPath;
        } else {
            // The .meta file remembers the MD5 of the last file aimed for, so a partial file from
            // an older target can be discarded.
            String lastMd5 = FileUtils.readString(getMetaPath());
            // A non-empty patch URL selects the patch route; any leftover APK is removed and the
            // patch's ready state comes from its MD5.
            if (!TextUtils.isEmpty(patchUrl)) {
                upgradeType = 1;
                localPatchReady = FileMd5.verify(tmpPatchPath, patchMd5);
                FileUtils.delete(tmpApkPath);
                tempFilePath = tmpPatchPath;
                // When the target changed since the last run, the partial patch is deleted and the
                // new MD5 is recorded.
                if (!patchMd5.equals(lastMd5)) {
                    FileUtils.delete(tmpPatchPath);
                    FileUtils.writeString(getMetaPath(), patchMd5);
                }
            } else {
                upgradeType = 0;
                FileUtils.delete(tmpPatchPath);
                tempFilePath = tmpApkPath;
                // The same stale-file rule for the full APK route, compared against the APK's MD5.
                if (!apkMd5.equals(lastMd5)) {
                    FileUtils.delete(tmpApkPath);
                    FileUtils.writeString(getMetaPath(), apkMd5);
                }
            }
        }
    }

    boolean isPatchReady() {
        return localPatchReady;
    }

    boolean haveLocalApk() {
        return localApkReady;
    }
}
