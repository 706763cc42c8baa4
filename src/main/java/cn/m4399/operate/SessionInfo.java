/*
 * Plain holder for the identity fields, each with a setter. checksum can only be set and has no
 * getter here. getUserId and getIdSeed return the same value.
 */
package cn.m4399.operate;

/**
 * Device identity built by {@link DeviceIdentity}: phone ids, the stored id seed and a checksum
 * over them.
 */
public class SessionInfo {
    private String imei;
    private String imsi;
    private String deviceId;
    private String idSeed;
    private long createTime;
    private long checksum;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIdSeed() {
        return idSeed;
    }

    public void setIdSeed(String idSeed) {
        this.idSeed = idSeed;
    }

    /**
     * The user id is the stored id seed.
     */
    public String getUserId() {
        return idSeed;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Written only, since nothing in this class reads it back.
     */
    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }
}
