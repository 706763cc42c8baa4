/*
 * Reads the device id and subscriber id from TelephonyManager. A null id, or any thrown error such
 * as a missing permission, becomes an empty string.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Phone ids; "" when the phone does not give them (no permission, no SIM, newer Android).
 */
final class DeviceInfo {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    static String getImei(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    static String getImsi(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }
}
