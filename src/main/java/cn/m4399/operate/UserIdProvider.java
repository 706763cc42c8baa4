/*
 * Both public methods are deprecated wrappers. The user id comes from the DeviceIdentity session
 * info and the device id from ConfigStore. Each falls back to the same placeholder string when the
 * value is missing or empty.
 */
package cn.m4399.operate;

import android.content.Context;

// Returns the cached ids, or a placeholder of "f"s when none is available.
public class UserIdProvider {

  private static String getCachedUserId(Context context) {
    SessionInfo sessionInfo = DeviceIdentity.getIdentity(context);
    return sessionInfo == null || CommonUtils.isEmpty(sessionInfo.getUserId()) ? "ffffffffffffffffffffffff"
        : sessionInfo.getUserId();
  }

  private static String getCachedDeviceId(Context context) {
    String devId = ConfigStore.getInstance(context).getDeviceId();
    // The null test runs before CommonUtils.isEmpty, so a null id gets the placeholder without
    // relying on how isEmpty treats null.
    return devId == null || CommonUtils.isEmpty(devId) ? "ffffffffffffffffffffffff" : devId;
  }

  @Deprecated
  public static String getUserId(Context context) {
    return getCachedUserId(context);
  }

  @Deprecated
  public static String getDeviceId(Context context) {
    return getCachedDeviceId(context);
  }
}
