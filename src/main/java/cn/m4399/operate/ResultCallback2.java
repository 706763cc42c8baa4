package cn.m4399.operate;

/**
 * Callback receiving a result, its data and an error.
 */
public interface ResultCallback2 {
  /**
   * Takes a status, data and an error in one call.
   */
  void onResult(ResultStatus result, ResultData data, ResultError error);
}
