/*
 * Reads the host application's label and a package-name-plus-version identity from the
 * PackageManager. Each public method catches failures and returns null or an empty string instead
 * of throwing. Both go through getPackageInfo, which looks up the context's own package with no
 * flags.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

  public static String getAppLabel(Context context) {
    String sAppName = null;
    try {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager
          .getApplicationInfo(getPackageName(context), 0);
      sAppName = (String) packageManager.getApplicationLabel(applicationInfo);
      if (sAppName != null) {
        return sAppName;
      }

      // Fallback when the label call yields null: take the label resource id from the package info
      // and read it from the context's resources. A missing package info ends the method with
      // null.
      PackageInfo packageInfo = getPackageInfo(context);
      if (packageInfo == null) {
        return null;
      }
      int labelRes = packageInfo.applicationInfo.labelRes;
      sAppName = context.getResources().getString(labelRes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sAppName;
  }

  public static String getPackageIdentity(Context context) {
    try {
      PackageInfo packageInfo = getPackageInfo(context);
      if (packageInfo != null) {
        // For example, package com.example.game at version 1.2 gives "com.example.game&1.2". When
        // no package info is found, the method returns "".
        return getPackageName(context) + "&" + packageInfo.versionName;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String getPackageName(Context context) {
    PackageInfo packageInfo = getPackageInfo(context);
    return packageInfo == null ? "" : packageInfo.packageName;
  }
}
