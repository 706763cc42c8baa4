/*
 * Carries the outcome of an SDK operation: an integer code, a success flag, a message and an
 * optional typed payload. The flag is stored as given and is never derived from the code, so
 * callers read code() and success() separately. Every constructor chains into the three-field one.
 * The messageId forms resolve their text through ResourceUtils, and the payload forms set data
 * afterwards. The payload is transient, so a serialized copy keeps only the code, flag and
 * message.
 */
package cn.m4399.operate.support;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class AlResult<Data> implements Serializable {

    /**
     * Shared results without a payload, used as ready-made status values. The copy constructors
     * below turn them into typed results.
     */
    public static final transient AlResult<Void> OK = new AlResult<>(AlResult.SUCCESS, true, "success");
    public static final transient AlResult<Void> BAD = new AlResult<>(AlResult.FAILED, false, "failed");

    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int PROCESSING = 2;
    public static final int FAILED = 3;
    public static final int TIMEOUT = 4;
    public static final int ABORTED = 5;
    public static final int NOT_INITED = 6;
    public static final int STATE_CORRUPT = 7;
    public static final int CONFIG_MISS = 8;
    public static final int UNKNOWN = 9;

    public static final int NETWORK_ERROR_DATA_INCOMPLETE = 180;
    public static final int NETWORK_ERROR_AUTH_FAILURE = 181;
    public static final int NETWORK_ERROR_CLIENT_ERROR = 182;
    public static final int NETWORK_ERROR_ERROR_NETWORK = 183;
    public static final int NETWORK_ERROR_NO_CONNECTION = 184;
    public static final int NETWORK_ERROR_PARSE_RESPONSE = 185;
    public static final int NETWORK_ERROR_SERVER_ERROR = 186;
    public static final int NETWORK_ERROR_TIMEOUT = 187;
    public static final int NETWORK_ERROR_OTHER = 188;

    private final int mCode;
    private final String mMessage;
    private final boolean mSuccess;

    private transient Data mData;

    public AlResult(int code, boolean success, String message) {
        mCode = code;
        mMessage = message;
        mSuccess = success;
    }

    /**
     * Copies the code, flag and message only. The source's payload is not carried over, so data
     * stays null.
     */
    public AlResult(AlResult<?> result) {
        this(result.mCode, result.mSuccess, result.mMessage);
    }

    /**
     * Example: new AlResult<>(AlResult.OK, user) gives code 0, success true, message "success" and
     * data user.
     */
    public AlResult(AlResult<?> result, Data data) {
        this(result);
        mData = data;
    }

    public AlResult(int code, boolean success, int messageId) {
        this(code, success, ResourceUtils.getStringById(messageId));
    }

    public AlResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        mData = data;
    }

    public AlResult(int code, boolean success, int messageId, Data data) {
        this(code, success, messageId);
        mData = data;
    }

    public int code() {
        return mCode;
    }

    public final Data data() {
        return mData;
    }

    /**
     * Inclusive range test on the code, which matches 181 through 188.
     */
    public boolean isNetworkError() {
        return mCode >= NETWORK_ERROR_AUTH_FAILURE && mCode <= NETWORK_ERROR_OTHER;
    }

    public String message() {
        return mMessage;
    }

    public boolean success() {
        return mSuccess;
    }

    @Override
    @NonNull
    public String toString() {
        return "Result{" +
                "mCode=" + mCode +
                ", mMessage='" + mMessage + '\'' +
                ", mSuccess=" + mSuccess +
                ", mData=" + mData +
                '}';
    }

}
