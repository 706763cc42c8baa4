/*
 * Gives device facts that are read once from Build. It also classifies the current network by
 * asking the ConnectivityManager of the application context held by Sdk for the active connection.
 * networkType turns a mobile subtype into a generation label, and uses broader labels when the
 * connection is not cellular or the subtype is not listed.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device and system facts.
 */
public class AndroidEnv {
    /**
     * These are set when the class loads and then stay the same for the life of the process.
     */
    public static final String model = Build.MODEL;
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final int apiLevel = Build.VERSION.SDK_INT;

    /**
     * "WIFI", a cellular generation "2G".."5G", "MOBILE" for an unknown cellular type, "OTHER" for
     * another kind of network, or "NONE" without an active network.
     */
    @SuppressWarnings("deprecation")
    public static String networkType() {
        ConnectivityManager cm = (ConnectivityManager) Sdk.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo info = null == cm ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, counts as
        // NONE.
        if (null == info || !info.isConnected()) {
            return "NONE";
        }
        // Any connection that is neither mobile nor Wi-Fi, such as Ethernet, is reported as OTHER.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "OTHER";
        }
        // Examples: NETWORK_TYPE_HSPAP maps to "3G" and NETWORK_TYPE_LTE maps to "4G". A subtype
        // that is not listed, such as NETWORK_TYPE_UNKNOWN, falls through to "MOBILE".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }
}
