package cn.m4399.operate;

/**
 * The host app's generated build config, as Gradle makes it for an app without product flavors;
 * the one-key login reads FLAVOR to take the demo server setting (ServerEnv).
 */
public final class BuildConfig {
    public static final String FLAVOR = "";
}
