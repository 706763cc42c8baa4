/*
 * Asks the PackageManager, through the application context held by Sdk, about the host app and
 * other packages. It also compares dotted version names, hashes the signing certificate and hands
 * an apk to the system installer. A failed lookup ends in null, "" or 0 instead of an exception,
 * so callers must check for those values. getAppInfoByPackage is the shared lookup behind the
 * install check, the game center version and the host version name and code.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.m4399.operate.HexUtils;

import java.io.File;
import java.security.MessageDigest;

/**
 * Facts about the host app and other installed apps.
 */
public class AppUtils {

    /**
     * Finishes the activity's task and ends this process.
     */
    public static void exitApp(Activity activity) {
        // A null activity only skips the finishing step. The process is killed either way, so no
        // code after this call can be relied on to run.
        if (null != activity) {
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Null when the package is not installed.
     */
    public static PackageInfo getAppInfoByPackage(String packageName) {
        // Any exception, not only NameNotFoundException, gives null, so a failing package manager
        // also reads as "not installed".
        try {
            return Sdk.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        return null != getAppInfoByPackage(packageName);
    }

    /**
     * The game center's version name, or "" when it is absent.
     */
    public static String loadGameCenterVersion() {
        PackageInfo info = getAppInfoByPackage(AppChecker.PACKAGE_GAMECENTER);
        // A package that is installed but has no version name also gives "".
        return null == info || null == info.versionName ? "" : info.versionName;
    }

    /**
     * Compares dotted version names part by part as numbers, so "10.0" is above "9.9"; a missing
     * part counts as 0 and each part is read up to its first non-digit.
     */
    public static int compareVersion(String a, String b) {
        // A null a or b throws NullPointerException here.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Everything from the first non-digit onward is cut off. "1.2beta" reads as parts 1
            // and 2, "v3" reads as 0, and "1.2.0" equals "1.2". Comparing "10.0" with "9.9" stops
            // at the first part, 10 > 9, and returns 1.
            String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "";
            String q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            // A part too long to fit in a long makes parseLong throw NumberFormatException.
            long m = p.isEmpty() ? 0 : Long.parseLong(p);
            long n = q.isEmpty() ? 0 : Long.parseLong(q);
            if (m != n) {
                return m < n ? -1 : 1;
            }
        }
        return 0;
    }

    public static String getPackageName() {
        return Sdk.getAppContext().getPackageName();
    }

    public static String getVersionName() {
        PackageInfo info = getAppInfoByPackage(getPackageName());
        // The result can be null when the host has no version name, unlike loadGameCenterVersion,
        // which turns that into "".
        return null == info ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = getAppInfoByPackage(getPackageName());
        return null == info ? 0 : info.versionCode;
    }

    /**
     * Hex SHA-256 of the host app's first signing certificate, or "" when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureSha256() {
        try {
            // Only the first signature is hashed. A missing signatures array throws inside the
            // try, so the method returns "".
            PackageInfo info = Sdk.getAppContext().getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            return new String(HexUtils.encodeHex(digest));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hands the apk to the system installer; false when the file is missing or nothing can
     * install it. From Android N on the file goes through the FileProvider of Options.authority.
     */
    public static boolean installApk(String path) {
        // A null path or a file that does not exist returns false before any intent is built.
        File file = null == path ? null : new File(path);
        if (null == file || !file.exists()) {
            return false;
        }
        Context context = Sdk.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        String authority = Sdk.getOptions().authority;
        try {
            // Below N, or when no authority is set, a file Uri is used. On newer systems, sharing
            // that Uri can throw FileUriExposedException, and the catch turns that into false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(authority)) {
                uri = FileProvider.getUriForFile(context, authority, file);
                // Gives the installer read access to the content Uri, which it could not open
                // otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Needed because the intent is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Ends here when no app handles the intent (ActivityNotFoundException) or when
            // FileProvider rejects a file outside its configured paths (IllegalArgumentException).
            Logger.logErrorAlways("Install apk failed: %s", e);
            return false;
        }
    }
}
