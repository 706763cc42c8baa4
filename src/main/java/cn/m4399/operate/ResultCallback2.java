package cn.m4399.operate;

/**
 * A step of an auth chain, receiving a request, the callback for its result and the session.
 */
public interface ResultCallback2 {
  /**
   * Takes the request, its callback and the session in one call.
   */
  void onResult(AuthRequest request, Callback callback, AuthSession session);
}
