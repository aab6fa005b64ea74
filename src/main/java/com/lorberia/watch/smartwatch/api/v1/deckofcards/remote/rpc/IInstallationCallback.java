/*
 * Defines the Binder callback passed along with dealCards. onStatus carries a single string, and
 * onFinished carries no data. Stub.asInterface yields the object itself in the same process and a
 * Proxy otherwise. The Proxy sends code 1 with the string or code 2 with no arguments, and
 * Stub.onTransact decodes those codes and calls the subclass's method.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstallationCallback extends IInterface {

    /**
     * Subclass this on the receiving side and implement onStatus and onFinished. The constructor
     * registers the object under the descriptor so asInterface in the same process returns it
     * directly.
     */
    public static abstract class Stub extends Binder implements IInstallationCallback {

        public Stub() {
            super();
            attachInterface(this, "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
        }

        public static IInstallationCallback asInterface(IBinder ibinder) {
            if (ibinder == null)
                return null;
            android.os.IInterface iinterface = ibinder
                    .queryLocalInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
            // Only a local object of this type is returned as is; every other binder is wrapped in
            // a new Proxy.
            if (iinterface != null && (iinterface instanceof IInstallationCallback))
                return (IInstallationCallback) iinterface;
            else
                return new Proxy(ibinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 reads one string, which may be null, and code 2 reads nothing. Both must stay in
         * step with the Proxy's codes, and the token check rejects parcels written for another
         * descriptor.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, parcel, reply, flags);

                // interface transaction: report the descriptor
                case 1598968902:
                    reply.writeString("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
                    return true;

                case 1:
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
                    onStatus(parcel.readString());
                    reply.writeNoException();
                    return true;

                case 2:
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
                    onFinished();
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements IInstallationCallback {

            public IBinder asBinder() {
                return remote;
            }

            public void onStatus(String s) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
                    parcel.writeString(s);
                    remote.transact(1, parcel, reply, 0);
                    // Rethrows here any exception the receiver recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void onFinished() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback_v1");
                    remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Binder of the remote callback, set once in the constructor and used for both
             * transactions.
             */
            private IBinder remote;

            Proxy(IBinder ibinder) {
                remote = ibinder;
            }
        }

    }

    public abstract void onStatus(String s) throws RemoteException;

    public abstract void onFinished() throws RemoteException;
}
