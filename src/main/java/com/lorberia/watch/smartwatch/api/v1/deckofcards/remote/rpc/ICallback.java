/*
 * Defines the Binder callback through which the service reports back to the app: onDone carries no
 * data and onResult carries a CardEvent or null. A caller gets an ICallback from Stub.asInterface,
 * which yields the object itself in the same process and a Proxy otherwise. The Proxy writes each
 * call into a Parcel under a transaction code. On the receiving side, Stub.onTransact reads the
 * arguments back in the same order and calls the subclass's method.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    /**
     * Subclass this on the receiving side and implement onDone and onResult. The constructor
     * registers the object under the descriptor so that same-process lookups find it.
     */
    public static abstract class Stub extends Binder implements ICallback {

        public Stub() {
            super();
            attachInterface(this, "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
        }

        public static ICallback asInterface(IBinder ibinder) {
            if (ibinder == null)
                return null;
            android.os.IInterface iinterface = ibinder
                    .queryLocalInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
            // A same-process binder returns the object itself, so calls skip marshalling. Any
            // other binder, including one whose local interface has another type, is wrapped in a
            // new Proxy.
            if (iinterface != null && (iinterface instanceof ICallback))
                return (ICallback) iinterface;
            else
                return new Proxy(ibinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 and 2 must match the ones the Proxy sends. Each case checks the interface token
         * first, so a parcel written for another descriptor fails before any argument is read.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, parcel, reply, flags);

                // interface transaction: report the descriptor
                case 1598968902:
                    reply.writeString("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
                    return true;

                case 1:
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
                    onDone();
                    reply.writeNoException();
                    return true;

                case 2:
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
                    CardEvent cardevent;
                    // A leading int of 0 means the event was null and no CardEvent body follows;
                    // any nonzero value means a body follows.
                    if (parcel.readInt() != 0)
                        cardevent = CardEvent.CREATOR.createFromParcel(parcel);
                    else
                        cardevent = null;
                    onResult(cardevent);
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements ICallback {

            public IBinder asBinder() {
                return remote;
            }

            public void onDone() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
                    remote.transact(1, parcel, reply, 0);
                    // Rethrows on this side an exception that the receiver wrote into the reply in
                    // place of writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void onResult(CardEvent cardevent) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.ICallback_v1");
                    // Presence int first, then the body, in the same form case 2 of onTransact
                    // expects.
                    if (cardevent != null) {
                        parcel.writeInt(1);
                        cardevent.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Binder of the remote callback; every transaction goes through it and it is set once
             * in the constructor.
             */
            private IBinder remote;

            Proxy(IBinder ibinder) {
                remote = ibinder;
            }
        }

    }

    public abstract void onDone() throws RemoteException;
    public abstract void onResult(CardEvent event) throws RemoteException;
}
