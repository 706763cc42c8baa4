/*
 * Builds a device identity record once and caches it for the process: getIdentity returns the
 * cached record or loads one from a stored id seed plus the device IMEI and IMSI, and
 * computeChecksum stamps the record with an Adler32 value over its fields.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.zip.Adler32;

/**
 * 设备标识的获取
 */
public class DeviceIdentity {

    /**
     * Stays null until a load succeeds, so a load that finds no context or an empty seed is tried
     * again on the next getIdentity call.
     */
    private static SessionInfo cached;
    static final Object lock = new Object();

    /**
     * 计算校验值
     *
     * @param data Token 数据
     * @return Adler32 校验值
     */
    static long computeChecksum(SessionInfo data) {
        if (data == null) {
            return 0;
        }

        // Fields are joined without separators in a fixed order, so changing the order or the
        // format changes every checksum.
        String text = String.format("%s%s%s%s%s",
                data.getImei(), data.getIdSeed(), data.getCreateTime(), data.getImsi(), data.getDeviceId());

        if (CommonUtils.isEmpty(text)) {
            return 0;
        }

        Adler32 checksum = new Adler32();
        checksum.reset();
        checksum.update(text.getBytes());

        return checksum.getValue();
    }

    /**
     * 获取 token 数据
     *
     * @param context App Context
     * @return SessionInfo
     */
    public static synchronized SessionInfo getIdentity(Context context) {
        if (cached != null) {
            return cached;
        }

        if (context != null) {
            cached = loadIdentity(context);
            return cached;
        }

        return null;
    }

    /**
     * 加载 Token 数据
     *
     * @return SessionInfo
     */
    private static SessionInfo loadIdentity(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (lock) {
            String idSeed = ConfigStore.getInstance(context).readIdSeed();
            if (CommonUtils.isEmpty(idSeed)) {
                return null;
            }
            // Drops only one trailing newline, so a seed stored as "abc\n" becomes "abc".
            if (idSeed.endsWith("\n")) {
                idSeed = idSeed.substring(0, idSeed.length() - 1);
            }

            SessionInfo data = new SessionInfo();
            long startOk = System.currentTimeMillis();
            String imei = DeviceInfo.getImei(context);
            String imsi = DeviceInfo.getImsi(context);
            data.setImei(imei);
            // The IMEI also serves as the device id, so it appears twice in the checksum text.
            data.setDeviceId(imei);
            data.setCreateTime(startOk);
            data.setImsi(imsi);
            data.setIdSeed(idSeed);
            data.setChecksum(computeChecksum(data));

            return data;
        }
    }
}
