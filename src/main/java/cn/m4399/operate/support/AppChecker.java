/*
 * Answers device questions for the SDK: whether known apps are installed, whether an intent or
 * action has a handling activity, whether a network is up, whether an Activity is still usable and
 * whether runtime permissions are granted. Install checks go through AppUtils.getAppInfoByPackage
 * and count a package as present when app info comes back. The intent, network and permission
 * checks read the application context from Sdk, so that context must be set before they run.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

public class AppChecker {

    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_QQ = "com.tencent.mobileqq";
    public static final String PACKAGE_GAMECENTER = "com.m4399.gamecenter";
    public static final String PACKAGE_WEIBO = "com.sina.weibo";
    public static final String PACKAGE_HYKB = "com.xmcy.hykb";

    /**
     * True when the package manager finds an activity to handle the intent. If the intent has a
     * package set, the search is limited to that package.
     */
    public static boolean isIntentResolvable(Intent intent) {
        Context context = Sdk.getAppContext();
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled(PACKAGE_GAMECENTER);
    }
    
    public static boolean isHykbInstalled() {
        return isPackageInstalled(PACKAGE_HYKB);
    }
    

    public static boolean isNetworkAvailable() {
        Context context = Sdk.getAppContext();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, no network is reported.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isQqInstalled() {
        return isPackageInstalled(PACKAGE_QQ);
    }

    public static boolean isWechatInstalled() {
        return isPackageInstalled(PACKAGE_WECHAT);
    }

    public static boolean isWeiboInstalled() {
        return isPackageInstalled(PACKAGE_WEIBO);
    }

    /**
     * A null or empty action returns false without querying the package manager.
     */
    public static boolean isActionResolvable(String action) {
        return !TextUtils.isEmpty(action) && isIntentResolvable(new Intent(action));
    }

    private static boolean isPackageInstalled(String packageName) {
        return AppUtils.getAppInfoByPackage(packageName) != null;
    }

    /**
     * Like isActionResolvable, but counts only activities in the given package.
     * Intent.setPackage(null) removes the restriction, so a null package searches all apps.
     */
    public static boolean isActionResolvableInPackage(String action, String packageName) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            return isIntentResolvable(intent);
        }
        return false;
    }
    
    public static boolean isActivityAlive(Activity context) {
        return context != null &&
                !context.isFinishing();
    }

    /**
     * Only an Activity that is not finishing counts as alive. Any other context, including the
     * application context, and null all give false.
     */
    public static boolean isContextAlive(Context context) {
    	if (context instanceof Activity) {
    		return !((Activity) context).isFinishing();
    	}
    	
    	return false;
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without checking.
     * From API 23 on, the first denied permission returns false, and an empty argument list
     * returns true.
     */
    public static boolean hasPermissions(String... permissions) {
        if (needsRuntimePermission()) {
        	Context context = Sdk.getAppContext();
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
