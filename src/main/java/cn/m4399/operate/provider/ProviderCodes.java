package cn.m4399.operate.provider;

/**
 * Failure codes handed to SDK listeners.
 */
public interface ProviderCodes {
    /**
     * The server answered with an error.
     */
    int SERVER_ERROR = 3;
    /**
     * Any other failure.
     */
    int OTHER_ERROR = 5;
}
