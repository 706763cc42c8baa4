package cn.m4399.operate;

/**
 * Constant version values the SDK exposes to callers.
 */
public final class SdkSettings {
    public static final String SDK_VERSION = "5.9.3";
    public static final String ALIPAY_VERSION = "3.8.12";
    /**
     * Plain integer, kept separate from the version strings.
     */
    public static final int MIN_COMPAT_CODE = 70;
    public static final String PAY_VERSION = "2.5.0";
    public static final String LOGIN_VERSION = "5.2.2";

    /**
     * Settings read at run time: the side the float ball first docks to (0 left, 1 bottom, 2 right,
     * 3 top).
     */
    public static final SdkSettings instance = new SdkSettings();
    public int dockSide;
}
