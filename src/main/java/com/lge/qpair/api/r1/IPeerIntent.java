/*
 * Defines a Binder IPC interface for building an intent in another process. Proxy turns each call
 * into a parcel sent to the other process, and Stub.onTransact reads the parcel back and calls the
 * receiving implementation. Both sides must agree on the descriptor, the transaction codes and the
 * order of fields in each parcel. asInterface chooses between them: a binder from the same process
 * is used directly, and any other binder is wrapped in a Proxy.
 */
package com.lge.qpair.api.r1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for an intent that QPair delivers on the paired peer: its action and extras
 * are set one call at a time.
 */
public interface IPeerIntent extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IPeerIntent {
        /**
         * Each proxy call writes this as the interface token and enforceInterface checks it on
         * receipt, so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.lge.qpair.api.r1.IPeerIntent";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.lge.qpair.api.r1.IPeerIntent interface,
         * generating a proxy if needed.
         */
        public static com.lge.qpair.api.r1.IPeerIntent asInterface(IBinder obj) {
            // A null binder gives a null interface, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder is a Stub in this process that attachInterface
            // registered under the descriptor; calls then go straight to it without any parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.lge.qpair.api.r1.IPeerIntent))) {
                return ((com.lge.qpair.api.r1.IPeerIntent)iin);
            }
            return new com.lge.qpair.api.r1.IPeerIntent.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the Binder framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setAction: {
                    // Throws SecurityException if the parcel's token is not this descriptor,
                    // before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.setAction(data.readString());
                    // Marks the reply as successful, so the proxy's readException returns without
                    // throwing. Calls from another process reach the implementation on a binder
                    // thread.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putStringExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order the proxy wrote them, name first and then
                    // value; changing the order on only one side would swap them.
                    java.lang.String _arg0 = data.readString();
                    this.putStringExtra(_arg0, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putIntExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    this.putIntExtra(_arg0, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putLongExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    this.putLongExtra(_arg0, data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putBooleanExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    // Booleans travel as ints, and any non-zero value reads as true, which matches
                    // the proxy's 1 or 0.
                    this.putBooleanExtra(_arg0, (0 != data.readInt()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side view of a remote IPeerIntent: each method writes its arguments into a
         * parcel, makes a blocking transact call and rethrows any exception the remote side
         * reported.
         */
        private static class Proxy implements com.lge.qpair.api.r1.IPeerIntent {
            /**
             * The other process's binder; asBinder returns it so the proxy can itself be passed
             * through Binder calls.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setAction(java.lang.String action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because enforceInterface reads it before the
                    // arguments.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    // Flags 0 makes a two-way call. A failure of the binder itself, such as a dead
                    // remote process, comes out of transact as a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_setAction, _data, _reply, 0);
                    // Rethrows an exception that the remote implementation wrote into the reply;
                    // after writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putStringExtra(java.lang.String name, java.lang.String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_putStringExtra, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putIntExtra(java.lang.String name, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_putIntExtra, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putLongExtra(java.lang.String name, long value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeLong(value);
                    mRemote.transact(Stub.TRANSACTION_putLongExtra, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putBooleanExtra(java.lang.String name, boolean value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    // Encoded as 1 or 0 to match the int that the stub reads.
                    _data.writeInt(((value) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_putBooleanExtra, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in method order; a peer built with a
         * different order would run the wrong method for a code.
         */
        static final int TRANSACTION_setAction = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_putStringExtra = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_putIntExtra = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_putLongExtra = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_putBooleanExtra = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    public void setAction(java.lang.String action) throws RemoteException;
    public void putStringExtra(java.lang.String name, java.lang.String value) throws RemoteException;
    public void putIntExtra(java.lang.String name, int value) throws RemoteException;
    public void putLongExtra(java.lang.String name, long value) throws RemoteException;
    public void putBooleanExtra(java.lang.String name, boolean value) throws RemoteException;
}
