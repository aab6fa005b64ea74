/*
 * Defines the Binder interface the app uses to reach the card service: checking isActive and
 * isAllowed, dealCards, startDeal, dismiss, registerApp, registerCallback and revoke. Proxy turns
 * each method into a synchronous transaction with a code from 1 to 8, and Stub.onTransact decodes
 * the same codes on the service side. Every method takes a CardSession that travels both ways. The
 * service writes the session back after the call, and the Proxy reads that copy into the caller's
 * own object, so the session works as an in-out argument. Argument order in Proxy and Stub must
 * stay identical for each code.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.AppInfo;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.CardInfo;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.DealOptions;

public interface IDeckOfCardsManager extends IInterface {
    /**
     * Service-side base class. A subclass supplies the eight abstract methods and asBinder, and
     * onTransact unpacks each incoming call and dispatches it to them.
     */
    public static abstract class Stub extends Binder implements IDeckOfCardsManager {
        /**
         * Used when the manager lives in another process. Every method writes the interface token
         * and then its arguments, transacts with flags 0 so the call blocks for the reply, and
         * recycles both parcels in finally.
         */
        private static class Proxy implements IDeckOfCardsManager {

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The reply holds the exception header, then the result int, then the session presence
             * flag and body. Reading these out of order would misparse the session.
             */
            @Override
            public boolean isActive(CardSession cardsession, String s) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    // Nullable parcelables are preceded by a presence int: 1 followed by the body,
                    // or just 0. This is the form the Stub expects when reading.
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(s);
                    remote.transact(1, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    // Any nonzero int counts as true; the Stub writes exactly 1 or 0.
                    if (reply.readInt() != 0)
                        flag = true;
                    // the service writes the session back with its updated state
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 2 has the same wire form as isActive, but with two strings written first
             * then second. The Stub reads them back in that order.
             */
            @Override
            public boolean isAllowed(CardSession cardsession, String first, String second) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(first);
                    parcel.writeString(second);
                    remote.transact(2, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    if (reply.readInt() != 0)
                        flag = true;
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 3. The installation callback is sent as a strong binder so the service
             * can call back into this process. A null callback is sent as a null binder, which the
             * Stub turns back into a null callback.
             */
            @Override
            public void dealCards(CardSession cardsession, String s, CardInfo cardinfo, DealOptions dealoptions,
                                  IInstallationCallback iinstallationcallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(s);
                    if (cardinfo != null) {
                        parcel.writeInt(1);
                        cardinfo.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (dealoptions != null) {
                        parcel.writeInt(1);
                        dealoptions.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeStrongBinder(iinstallationcallback != null ? iinstallationcallback.asBinder() : null);
                    remote.transact(3, parcel, reply, 0);
                    reply.readException();
                    // No result value precedes the session here, so the reply holds only the
                    // exception header and the session part.
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 4 differs from dealCards by taking two strings and no installation
             * callback. The wire order is session, first, second, card info, then deal options.
             */
            @Override
            public void startDeal(CardSession cardsession, String first, String second, CardInfo cardinfo,
                                  DealOptions dealoptions) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(first);
                    parcel.writeString(second);
                    if (cardinfo != null) {
                        parcel.writeInt(1);
                        cardinfo.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (dealoptions != null) {
                        parcel.writeInt(1);
                        dealoptions.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    remote.transact(4, parcel, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 5 carries only the session and the two strings. Revoke (code 8) has the
             * identical layout, so the transaction code is the only thing that tells the two
             * apart.
             */
            @Override
            public void dismiss(CardSession cardsession, String first, String second) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(first);
                    parcel.writeString(second);
                    remote.transact(5, parcel, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 6. The AppInfo is flattened with its own writeToParcel and rebuilt on
             * the service side through AppInfo.CREATOR.
             */
            @Override
            public void registerApp(CardSession cardsession, String first, String second, AppInfo appinfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(first);
                    parcel.writeString(second);
                    if (appinfo != null) {
                        parcel.writeInt(1);
                        appinfo.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    remote.transact(6, parcel, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 7. Sending the callback's binder lets the service side wrap it with
             * ICallback.Stub.asInterface and later invoke onDone or onResult on it.
             */
            @Override
            public void registerCallback(CardSession cardsession, String first, String second, ICallback icallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(first);
                    parcel.writeString(second);
                    parcel.writeStrongBinder(icallback != null ? icallback.asBinder() : null);
                    remote.transact(7, parcel, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 8, with the same argument layout as dismiss.
             */
            @Override
            public void revoke(CardSession cardsession, String first, String second) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(
                            "com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    if (cardsession != null) {
                        parcel.writeInt(1);
                        cardsession.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeString(first);
                    parcel.writeString(second);
                    remote.transact(8, parcel, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        cardsession.readFromParcel(reply);
                    return;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Binder of the remote service; every transaction is sent through it, and it is set
             * once in the constructor.
             */
            private IBinder remote;

            Proxy(IBinder ibinder) {
                super();
                remote = ibinder;
            }
        }


        /**
         * Returns null for a null binder and the object itself when the binder is a local
         * IDeckOfCardsManager. Otherwise it returns a Proxy, and each call with a remote binder
         * creates a fresh one.
         */
        public static IDeckOfCardsManager asInterface(IBinder ibinder) {
            if (ibinder == null)
                return null;
            android.os.IInterface iinterface = ibinder
                    .queryLocalInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
            if (iinterface != null && (iinterface instanceof IDeckOfCardsManager))
                return (IDeckOfCardsManager) iinterface;
            else
                return new Proxy(ibinder);
        }

        /**
         * Each case checks the interface token, reads arguments in the exact order Proxy wrote
         * them, calls the implementation, then writes the no-exception header and the outputs. If
         * the implementation throws, the writes after the call are skipped.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, parcel, reply, flags);

                // interface transaction: report the descriptor
                case 1598968902:
                    reply.writeString("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    return true;

                case 1: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String s;
                    boolean flag;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    s = parcel.readString();
                    flag = isActive(cardsession, s);
                    reply.writeNoException();
                    // The boolean goes out as an int, 1 for true and 0 for false, the form Proxy
                    // reads back.
                    byte result;
                    if (flag)
                        result = 1;
                    else
                        result = 0;
                    reply.writeInt(result);
                    // The possibly modified session is written back after the result. Flag 1 is
                    // PARCELABLE_WRITE_RETURN_VALUE, marking it as a return value; a null session
                    // sends just 0.
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 2: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String first;
                    String second;
                    boolean flag;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    first = parcel.readString();
                    second = parcel.readString();
                    flag = isAllowed(cardsession, first, second);
                    reply.writeNoException();
                    byte result;
                    if (flag)
                        result = 1;
                    else
                        result = 0;
                    reply.writeInt(result);
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 3: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String s;
                    CardInfo cardinfo;
                    DealOptions dealoptions;
                    IInstallationCallback iinstallationcallback;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    s = parcel.readString();
                    if (parcel.readInt() != 0)
                        cardinfo = CardInfo.CREATOR.createFromParcel(parcel);
                    else
                        cardinfo = null;
                    if (parcel.readInt() != 0)
                        dealoptions = DealOptions.CREATOR.createFromParcel(parcel);
                    else
                        dealoptions = null;
                    // A null binder from the client becomes a null callback here, so dealCards
                    // receives null when the client sent none.
                    iinstallationcallback = com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.IInstallationCallback.Stub.asInterface(parcel.readStrongBinder());
                    dealCards(cardsession, s, cardinfo, dealoptions, iinstallationcallback);
                    reply.writeNoException();
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 4: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String first;
                    String second;
                    CardInfo cardinfo;
                    DealOptions dealoptions;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    first = parcel.readString();
                    second = parcel.readString();
                    if (parcel.readInt() != 0)
                        cardinfo = CardInfo.CREATOR.createFromParcel(parcel);
                    else
                        cardinfo = null;
                    if (parcel.readInt() != 0)
                        dealoptions = DealOptions.CREATOR.createFromParcel(parcel);
                    else
                        dealoptions = null;
                    // Unlike case 3, no callback binder is read; the deal options are the last
                    // argument on the wire.
                    startDeal(cardsession, first, second, cardinfo, dealoptions);
                    reply.writeNoException();
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 5: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String first;
                    String second;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    first = parcel.readString();
                    second = parcel.readString();
                    dismiss(cardsession, first, second);
                    reply.writeNoException();
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 6: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String first;
                    String second;
                    AppInfo appinfo;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    first = parcel.readString();
                    second = parcel.readString();
                    // AppInfo is rebuilt through its CREATOR, which hands the parcel to the
                    // private Parcel constructor.
                    if (parcel.readInt() != 0)
                        appinfo = AppInfo.CREATOR.createFromParcel(parcel);
                    else
                        appinfo = null;
                    registerApp(cardsession, first, second, appinfo);
                    reply.writeNoException();
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 7: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String first;
                    String second;
                    ICallback icallback;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    first = parcel.readString();
                    second = parcel.readString();
                    // The client's callback binder becomes an ICallback: the object itself when
                    // in-process, a Proxy otherwise, and null for a null binder.
                    icallback = com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc.ICallback.Stub.asInterface(parcel.readStrongBinder());
                    registerCallback(cardsession, first, second, icallback);
                    reply.writeNoException();
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 8: {
                    parcel.enforceInterface("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1");
                    CardSession cardsession;
                    String first;
                    String second;
                    if (parcel.readInt() != 0)
                        cardsession = CardSession.CREATOR.createFromParcel(parcel);
                    else
                        cardsession = null;
                    first = parcel.readString();
                    second = parcel.readString();
                    // Same layout as case 5; only the code selects revoke over dismiss.
                    revoke(cardsession, first, second);
                    reply.writeNoException();
                    if (cardsession != null) {
                        reply.writeInt(1);
                        cardsession.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Implementations receive the session object read from the parcel and may change it. Its state
     * after the method returns is what gets sent back to the caller.
     */
    public abstract boolean isActive(CardSession cardsession, String s) throws RemoteException;

    public abstract boolean isAllowed(CardSession cardsession, String first, String second) throws RemoteException;

    /**
     * The installation callback may be null when the client passed none.
     */
    public abstract void dealCards(CardSession cardsession, String s, CardInfo cardinfo, DealOptions dealoptions,
                                   IInstallationCallback iinstallationcallback) throws RemoteException;

    public abstract void startDeal(CardSession cardsession, String first, String second, CardInfo cardinfo,
                                   DealOptions dealoptions) throws RemoteException;

    public abstract void dismiss(CardSession cardsession, String first, String second) throws RemoteException;

    public abstract void registerApp(CardSession cardsession, String first, String second, AppInfo appinfo) throws RemoteException;

    /**
     * The ICallback may be a Proxy into the client's process, so calls on it can throw
     * RemoteException.
     */
    public abstract void registerCallback(CardSession cardsession, String first, String second, ICallback icallback) throws RemoteException;

    public abstract void revoke(CardSession cardsession, String first, String second) throws RemoteException;


}
