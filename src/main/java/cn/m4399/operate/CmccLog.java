/*
 * Writes debug and error lines to the Android log under a tag prefixed with "CMCC-SDK:", only
 * after setDebug(true) has switched output on.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * 移动的SDK中的Log工具类
 * 
 */
public class CmccLog {
	private static final CmccLog INSTANCE = new CmccLog();
	private static boolean debugEnable = false;

	public static void setDebug(boolean debug) {
		debugEnable = debug;
	}

	public static void debug(String key, String info) {
		if (debugEnable) {
			// Prepending "" makes a null info print as the text "null".
			Log.d("CMCC-SDK:" + key, "" + info);
		}
	}

	public static void error(String key, String info) {
		if (debugEnable) {
			Log.e("CMCC-SDK:" + key, "" + info);
		}

	}
}
