package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DeviceReporter {

  /**
   * @return the device id
   */
  synchronized public static String reportAndGetDeviceId(final Context context,
                                                         final Map<String, String> details) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("utdid", CommonUtils.getString(details, "utdid", ""));
    params.put("tid", CommonUtils.getString(details, "tid", ""));
    params.put("userId", CommonUtils.getString(details, "userId", ""));
    Uploader.getInstance(context).upload(0, params, null);
    // The id comes from ConfigStore, not from the upload just made.
    return ConfigStore.getInstance(context).getDeviceId();
  }
}
