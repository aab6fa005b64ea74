/*
 * Defines a player interface that can be called across processes through Android's Binder. Stub is
 * the receiving side: a service subclasses it and implements the five methods, and onTransact
 * unpacks each incoming call and invokes them. Stub.asInterface gives clients either the local
 * object or a Proxy, which packs the arguments into a Parcel, sends it under a transaction code
 * and reads the reply. Proxy and onTransact must write and read the same values, in the same order
 * and under the same codes, or calls decode the wrong fields.
 */
package com.pelvofen.mailapplib.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayer extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IPlayer {
        private static class Proxy implements IPlayer {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }
            
            public boolean open(String path, int repeat, boolean fade, int rateMultiplier)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    // Every request starts with the descriptor token, which the Stub checks before
                    // it reads any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(repeat);
                    // Booleans travel as ints, 1 for true and 0 for false, and any non-zero value
                    // is read back as true.
                    _data.writeInt(fade ? 1 : 0);
                    _data.writeInt(rateMultiplier);
                    mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    // readException rethrows here any exception the remote implementation
                    // reported, before the result is read.
                    _reply.readException();
                    _result = _reply.readInt()!=0;
                } finally {
                    // Both parcels are taken from a pool and returned in finally, even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public void play(String path, int fade, int voice, int rateMultiplier)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    // Unlike open, play takes fade as an int and sends it unchanged.
                    _data.writeInt(fade);
                    _data.writeInt(voice);
                    _data.writeInt(rateMultiplier);
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void pause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setMuted(boolean isMuted) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isMuted ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setMuted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
        }

        /**
         * Names the interface on both sides: it is the token Proxy writes, the token onTransact
         * enforces and the key for the local lookup.
         */
        private static final String DESCRIPTOR = 
                "com.pelvofen.mailapplib.service.IPlayer";

        /**
         * Codes start at FIRST_CALL_TRANSACTION to stay clear of codes that Binder reserves; each
         * method keeps a fixed offset that both sides must share.
         */
        static final int TRANSACTION_open = (FIRST_CALL_TRANSACTION + 0);
        
        static final int TRANSACTION_play = (FIRST_CALL_TRANSACTION + 1);
        
        static final int TRANSACTION_pause = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_isPlaying = (FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_setMuted = (FIRST_CALL_TRANSACTION + 4);
        
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // callers in the same process get it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPlayer interface, generating a proxy if needed.
         */
        public static IPlayer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match means the binder lives in this process, so it is returned without
            // marshalling; otherwise calls go through a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IPlayer)) {
                return (IPlayer) iin;
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
                throws RemoteException {
            switch (code) {
                // Answers the framework's request for the interface name with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_open: {
                    // Rejects the call if the parcel's token does not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_0 = data.readString();
                    int _arg1 = data.readInt();
                    boolean _arg2 = data.readInt() != 0;
                    int _arg3 = data.readInt();
                    boolean _result = this.open(_arg0_0, _arg1, _arg2, _arg3);
                    // No-exception marker first, then the result, matching the Proxy's
                    // readException and then readInt.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    play(_arg0_0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    setMuted(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
    
    public boolean open(String path, int repeat, boolean fade, int rateMultiplier) 
            throws RemoteException;
    
    public void play(String path, int fade, int voice, int rateMultiplier) throws RemoteException;
    
    public void pause() throws RemoteException;
    
    public boolean isPlaying() throws RemoteException;
    
    public void setMuted(boolean isMuted) throws RemoteException;
}
