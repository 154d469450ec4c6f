/*
 * Defines a Binder interface through which a caller asks another process to create peer intent
 * objects and to start an activity, send a broadcast, or start a service on a peer, optionally
 * naming a destination file and passing callback objects. Each call on the nested Proxy writes the
 * interface token and its arguments into a Parcel in a fixed order, sends it with a transaction
 * code, and rethrows any exception the remote side reported. The Stub receives that Parcel in
 * onTransact, checks the token, reads the arguments back in the same order, calls the matching
 * abstract method, and writes a success header. Both sides share DESCRIPTOR and the TRANSACTION
 * constants, so argument order and code numbering must stay identical in both processes.
 */
package com.lge.qpair.api.r1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method is one synchronous remote call; every IPeerIntent argument crosses the process
 * boundary as a binder reference and arrives as a proxy unless both ends are in the same process.
 */
public interface IPeerContext extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IPeerContext {
        /**
         * Token written by every proxy call and checked by enforceInterface on receipt; it is also
         * the key for attachInterface and queryLocalInterface, so changing it breaks both
         * cross-process calls and same-process lookup.
         */
        private static final java.lang.String DESCRIPTOR = "com.lge.qpair.api.r1.IPeerContext";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object directly,
            // so asInterface can skip the proxy when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.lge.qpair.api.r1.IPeerContext interface,
         * generating a proxy if needed.
         */
        public static com.lge.qpair.api.r1.IPeerContext asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder was attached in this process with the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.lge.qpair.api.r1.IPeerContext))) {
                return ((com.lge.qpair.api.r1.IPeerContext)iin);
            }
            // A remote binder gets a fresh Proxy on each call; proxies hold no state besides the
            // binder, so several can coexist.
            return new com.lge.qpair.api.r1.IPeerContext.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder that clients receive and call.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Dispatches on the code sent by Proxy; each case must read arguments in exactly the
            // order the matching proxy method wrote them.
            switch (code) {
                // Answers the standard descriptor query without an interface token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_newPeerIntent: {
                    // Throws SecurityException when the incoming token is not DESCRIPTOR, so a
                    // Parcel built for another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _result = this.newPeerIntent();
                    reply.writeNoException();
                    // A null result is sent as a null binder, which asInterface on the calling
                    // side turns back into null.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_startActivityOnPeer: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    // asInterface maps a null binder back to null, so a caller that passed no
                    // callback sees null here.
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg1;
                    _arg1 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.startActivityOnPeer(_arg0, _arg1);
                    // Writes the success header that Proxy's readException consumes before it
                    // reads any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startActivityOnPeer2: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg1;
                    _arg1 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg2;
                    _arg2 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.startActivityOnPeer2(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBroadcastOnPeer: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg1;
                    _arg1 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.sendBroadcastOnPeer(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBroadcastOnPeer2: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg1;
                    _arg1 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg2;
                    _arg2 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.sendBroadcastOnPeer2(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startServiceOnPeer: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg1;
                    _arg1 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.startServiceOnPeer(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startServiceOnPeer2: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg1;
                    _arg1 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg2;
                    _arg2 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.startServiceOnPeer2(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startServiceOnPeerWithFile: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _arg1;
                    // The file name sits between the two binders, matching the write order in
                    // startServiceOnPeerWithFile.
                    _arg1 = data.readString();
                    com.lge.qpair.api.r1.IPeerIntent _arg2;
                    _arg2 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.startServiceOnPeerWithFile(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startServiceOnPeerWithFile2: {
                    data.enforceInterface(DESCRIPTOR);
                    com.lge.qpair.api.r1.IPeerIntent _arg0;
                    _arg0 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _arg1;
                    // Same layout as the previous case with one extra binder at the end; reading
                    // these four in another order would pair the wrong objects.
                    _arg1 = data.readString();
                    com.lge.qpair.api.r1.IPeerIntent _arg2;
                    _arg2 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    com.lge.qpair.api.r1.IPeerIntent _arg3;
                    _arg3 = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(data.readStrongBinder());
                    this.startServiceOnPeerWithFile2(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's own handling, which covers the platform's
            // system codes and reports others as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side marshaller used when the service lives in another process; every method
         * follows the same obtain, write, transact, readException, recycle sequence.
         */
        private static class Proxy implements com.lge.qpair.api.r1.IPeerContext {
            /**
             * Remote binder that receives every transaction; set once in the constructor.
             */
            private IBinder mRemote;

            /** Construct the proxy for the specified remote object */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder means that passing this proxy onward as an argument
                // forwards the original service binder rather than a wrapper.
                return mRemote;
            }

            /**
             * Not part of IPeerContext; it returns the same token the proxy writes at the start of
             * each call.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public com.lge.qpair.api.r1.IPeerIntent newPeerIntent() throws RemoteException {
                // Both Parcels come from the platform pool and are returned in the finally block
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                com.lge.qpair.api.r1.IPeerIntent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: the thread blocks until the stub has
                    // written its reply, and a dead remote process surfaces as RemoteException.
                    mRemote.transact(Stub.TRANSACTION_newPeerIntent, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it
                    // consumes the success header so the result binder can be read next.
                    _reply.readException();
                    // The returned binder is wrapped through asInterface, so it may be a local
                    // object or a new proxy, or null if the service returned null.
                    _result = com.lge.qpair.api.r1.IPeerIntent.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void startActivityOnPeer(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null argument is written as a null binder rather than failing here; the
                    // stub then receives null.
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    // Code FIRST_CALL_TRANSACTION + 1 routes this Parcel to the
                    // startActivityOnPeer case of the remote onTransact.
                    mRemote.transact(Stub.TRANSACTION_startActivityOnPeer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startActivityOnPeer2(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    // Write order intent, success callback, error callback matches the stub
                    // reading _arg0, _arg1, _arg2; swapping two lines here would deliver the
                    // callbacks to the wrong slots.
                    _data.writeStrongBinder((((successCallback != null)) ? (successCallback.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_startActivityOnPeer2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendBroadcastOnPeer(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    // Differs from startActivityOnPeer only in the transaction code, so the stub
                    // routes the same two-binder layout to sendBroadcastOnPeer.
                    mRemote.transact(Stub.TRANSACTION_sendBroadcastOnPeer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendBroadcastOnPeer2(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    _data.writeStrongBinder((((successCallback != null)) ? (successCallback.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_sendBroadcastOnPeer2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startServiceOnPeer(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    // Same two-binder layout again; only the code selects the service action on
                    // the remote side.
                    mRemote.transact(Stub.TRANSACTION_startServiceOnPeer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startServiceOnPeer2(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    _data.writeStrongBinder((((successCallback != null)) ? (successCallback.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_startServiceOnPeer2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startServiceOnPeerWithFile(com.lge.qpair.api.r1.IPeerIntent intent, java.lang.String destinationFileName, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    // writeString accepts null, so a missing file name travels as null and the
                    // stub's readString returns null.
                    _data.writeString(destinationFileName);
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_startServiceOnPeerWithFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startServiceOnPeerWithFile2(com.lge.qpair.api.r1.IPeerIntent intent, java.lang.String destinationFileName, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((intent != null)) ? (intent.asBinder()) : (null)));
                    _data.writeString(destinationFileName);
                    _data.writeStrongBinder((((successCallback != null)) ? (successCallback.asBinder()) : (null)));
                    _data.writeStrongBinder((((errorCallback != null)) ? (errorCallback.asBinder()) : (null)));
                    // Four values in the order binder, string, binder, binder; the stub case for
                    // code FIRST_CALL_TRANSACTION + 8 reads them in that order.
                    mRemote.transact(Stub.TRANSACTION_startServiceOnPeerWithFile2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are consecutive offsets from the platform's first user code, so these nine values
         * run from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 8; inserting or reordering a
         * constant changes the wire protocol for both ends.
         */
        static final int TRANSACTION_newPeerIntent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startActivityOnPeer = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startActivityOnPeer2 = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendBroadcastOnPeer = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_sendBroadcastOnPeer2 = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_startServiceOnPeer = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_startServiceOnPeer2 = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_startServiceOnPeerWithFile = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_startServiceOnPeerWithFile2 = (IBinder.FIRST_CALL_TRANSACTION + 8);
    }

    /**
     * Returns a new IPeerIntent created by the service, sent back as a binder; callers may receive
     * a proxy or null.
     */
    public com.lge.qpair.api.r1.IPeerIntent newPeerIntent() throws RemoteException;
    /**
     * Sends the intent object and an error callback to the service; the call returns once the
     * service method returns, and any result comes back only through the callback objects.
     */
    public void startActivityOnPeer(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    /**
     * Variant of startActivityOnPeer that also passes a success callback, placed before the error
     * callback on the wire.
     */
    public void startActivityOnPeer2(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    public void sendBroadcastOnPeer(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    public void sendBroadcastOnPeer2(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    /**
     * Same parameter pattern as startActivityOnPeer, routed to a different transaction code.
     */
    public void startServiceOnPeer(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    public void startServiceOnPeer2(com.lge.qpair.api.r1.IPeerIntent intent, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    /**
     * Carries a destination file name between the intent and the error callback; the name is sent
     * as a plain string, not a file descriptor.
     */
    public void startServiceOnPeerWithFile(com.lge.qpair.api.r1.IPeerIntent intent, java.lang.String destinationFileName, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
    /**
     * Combines the file name with both callbacks, giving the longest argument list of the
     * interface and the last transaction code.
     */
    public void startServiceOnPeerWithFile2(com.lge.qpair.api.r1.IPeerIntent intent, java.lang.String destinationFileName, com.lge.qpair.api.r1.IPeerIntent successCallback, com.lge.qpair.api.r1.IPeerIntent errorCallback) throws RemoteException;
}
