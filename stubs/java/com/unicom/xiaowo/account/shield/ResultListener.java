package com.unicom.xiaowo.account.shield;

/**
 * Stand-in for the China Unicom account sign-in SDK (a sign-in service, not rebuilt here): receives
 * a JSON reply {resultCode, resultMsg, traceId, operatorType, resultData}.
 */
public interface ResultListener {
    void onResult(String json);
}
