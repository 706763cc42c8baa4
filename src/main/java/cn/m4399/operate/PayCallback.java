/*
 * Declares the binder interface of the pay callback. Stub attaches itself under DESCRIPTOR, so a
 * binder of this process resolves back to the same object through asInterface, and asBinder hands
 * the remote service this binder.
 */
package cn.m4399.operate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback handed to the remote pay service through IAlixPayService.registerCallback; it
 * only carries this side's binder, since no call from the remote side is handled here.
 */
public interface PayCallback extends IInterface {

    abstract class Stub extends Binder implements PayCallback {
        private static final String DESCRIPTOR = "cn.m4399.operate.PayCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local callback for a binder of this process; a remote binder has no proxy here and
         * gives null.
         */
        public static PayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds only what was attached under DESCRIPTOR in this process;
            // anything else ends as null.
            return iin instanceof PayCallback ? (PayCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
