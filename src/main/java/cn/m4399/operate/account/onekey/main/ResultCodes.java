package cn.m4399.operate.account.onekey.main;

/**
 * CODE_SUCCESS and CODE_OK are both 0. The ERR_ values are small local codes passed to listeners.
 */
public class ResultCodes {

    // Request finished successfully.
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_OK = 0;
    public static final int CODE_FAILED = 3;
    // Accounts list return to the client when exchanging token.
    public static final int CODE_PARTIAL_SUCCESS = 100001;

    public static final int CODE_RETRY = 100002;
    /**
     * Negative, unlike the other codes. It is used when no carrier implementation fits the device.
     */
    public static final int CODE_OVER_LIMIT = -10008; // Auth limited
    // The SDK's not init.
    public static final int CODE_NOT_INIT = 80103;
    public static final int CODE_ACTIVITY_INVALID = 80104;
    public static final int CODE_NO_NETWORK = 80101;

    /**
     * Start and cancel do not reset the loaded config when a login is notified as finished.
     */
    public static final int CODE_LOGIN_START = 80200;
    public static final int CODE_LOGIN_CANCEL = 80201;

    static final int ERR_ACTIVITY_INVALID = 1;
    static final int ERR_LISTENER_INVALID = 2;
    static final int ERR_NEGOTIATION_INVALID = 4;
    static final int ERR_DEVICE_ARGS = 5;
}
