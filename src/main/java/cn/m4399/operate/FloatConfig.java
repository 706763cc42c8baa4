/*
 * Groups the immutable value objects of the floating pay-status ball: what it is built from, the
 * payment it shows and that payment's outcome, plus a callback told when the ball's attached state
 * changes.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * What the pay-status float ball is built from and the payment events it shows.
 */
class FloatConfig {

    /**
     * The activity the ball floats on; position is the logo's offset and size picks the logo style
     * (see CheckBoxView.CheckViewBuilder).
     */
    static class FloatParams {
        final Activity activity;
        final int position;
        final int size;

        FloatParams(Activity activity, int position, int size) {
            this.activity = activity;
            this.position = position;
            this.size = size;
        }
    }

    /**
     * A payment shown in the status panel: its title (the commodity) and the amount.
     */
    static class FloatEvent {
        final String title;
        /**
         * Kept as display text, not as a number, so no formatting or parsing happens here.
         */
        final String amount;

        FloatEvent(String title, String amount) {
            this.title = title;
            this.amount = amount;
        }
    }

    /**
     * The result of a payment: whether it succeeded and the message to show.
     */
    static class FloatState {
        final boolean success;
        final String message;

        FloatState(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    interface FloatCallback {
        /**
         * Receives true or false as the ball becomes attached or detached.
         */
        void onAttachChanged(boolean attached);
    }
}
