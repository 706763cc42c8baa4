package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): receives
 * a JSON reply {result, msg, data}.
 */
public interface ResultListener {
    void onResult(String json);
}
