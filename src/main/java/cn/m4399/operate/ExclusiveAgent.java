/*
 * Holds the listener a game uses to hear that global init has finished, and to learn its
 * activation state.
 */
package cn.m4399.operate;

/**
 * Types a game distributed through the exclusive agent uses with {@link OperateManager}.
 */
public class ExclusiveAgent {

    public interface OnInitGlobalListener {
        void onInitFinished();

        void onActivationState(int code, String message);
    }
}
