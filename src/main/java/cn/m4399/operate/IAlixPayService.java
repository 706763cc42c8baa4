/*
 * Defines a cross-process payment service over Android Binder, with string calls for info, pay and
 * query and a way to register and unregister callbacks. Stub is the receiving side: an
 * implementation extends it, and onTransact unpacks each incoming Parcel and calls the matching
 * abstract method. Proxy is the calling side: it writes the interface token and arguments into a
 * Parcel, sends them with transact under the same code, and reads back the reply. Both sides must
 * write and read the same fields in the same order, under the same descriptor and transaction
 * codes, or the call is rejected or misread.
 */
package cn.m4399.operate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAlixPayService extends IInterface {
    String getInfo() throws RemoteException;

    String pay(String payInfo) throws RemoteException;

    String query(String info) throws RemoteException;

    void registerCallback(PayCallback cb)
            throws RemoteException;

    void unregisterCallback(PayCallback cb)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IAlixPayService {
        /**
         * Identifies the interface on both sides; Stub registers it and Proxy writes it as the
         * token that enforceInterface checks.
         */
        private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match the peer exactly;
         * renumbering one breaks calls to a peer built with the old numbers.
         */
        static final int TRANSACTION_query = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_pay = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process get it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.alipay.android.app.IAlixPay interface, generating a proxy if needed.
         */
        public static IAlixPayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local hit is returned as is, so in-process calls skip Parcel marshalling; any
            // other binder is wrapped in a new Proxy.
            return (iin != null && iin instanceof IAlixPayService) ? (IAlixPayService) iin : new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without calling into the
                // implementation.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_query:
                    // enforceInterface reads the token written by Proxy and throws if it names
                    // another interface; reading it also moves past it to the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    String info = data.readString();
                    String result = this.query(info);
                    // writeNoException comes first because Proxy calls readException before it
                    // reads the result string.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_getInfo:
                    data.enforceInterface(DESCRIPTOR);
                    result = this.getInfo();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is turned back into a PayCallback
                    // before it reaches the implementation; Proxy writes a null binder for a null
                    // callback.
                    PayCallback cb = PayCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(cb);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    PayCallback cb2 = PayCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(cb2);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_pay:
                    data.enforceInterface(DESCRIPTOR);
                    info = data.readString();
                    result = this.pay(info);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements IAlixPayService {
            /**
             * Binder of the remote Stub; every call is sent through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            private static String getDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public final String query(String info) throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(info);
                    remote.transact(Stub.TRANSACTION_query, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException,
                    // before any result is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final String getInfo() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getInfo, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final void unregisterCallback(PayCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing on
                    // cb.asBinder().
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerCallback(PayCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String pay(String info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(info);
                    // Flags 0 makes this a blocking two-way call, so pay returns only after the
                    // remote pay has written its result.
                    remote.transact(Stub.TRANSACTION_pay, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
