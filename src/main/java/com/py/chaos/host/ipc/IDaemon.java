/*
 * Defines a Binder interface with two calls: a liveness check and a process id query. Stub runs in
 * the serving process and dispatches incoming transactions by code. Proxy runs in the calling
 * process and packs each call into Parcels for a remote binder. If the remote does not handle a
 * transaction, Proxy falls back to a process-wide default implementation. Default answers with
 * fixed values.
 */
package com.py.chaos.host.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDaemon extends IInterface {
    int getProcessId() throws RemoteException;

    boolean isAlive() throws RemoteException;

    abstract class Stub extends Binder implements IDaemon {
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly to callers in the same process.
            this.attachInterface(this, "com.py.chaos.host.ipc.IDaemon");
        }

        /**
         * Returns null for a null binder. It returns the local object when the binder lives in
         * this process and implements IDaemon. Otherwise it wraps the binder in a new Proxy on
         * every call.
         */
        public static IDaemon asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.py.chaos.host.ipc.IDaemon");
            if (iin != null && iin instanceof IDaemon) {
                return (IDaemon) iin;
            }
            return new Proxy(obj);
        }

        public static IDaemon getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Only the first non-null implementation is accepted; later calls return false and leave
         * the stored one unchanged.
         */
        public static boolean setDefaultImpl(IDaemon impl) {
            if (Proxy.defaultImpl == null && impl != null) {
                Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction codes must match the ones Proxy sends: 1 is isAlive and 2 is
            // getProcessId. INTERFACE_TRANSACTION is answered with the descriptor, and any other
            // code goes to Binder.
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString("com.py.chaos.host.ipc.IDaemon");
                    return true;
                }
                // This checks the token the proxy wrote with writeInterfaceToken, so a caller that
                // uses a different descriptor is rejected before the call runs.
                data.enforceInterface("com.py.chaos.host.ipc.IDaemon");
                int processId = this.getProcessId();
                // The no-exception marker must come before the payload, because the proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(processId);
                return true;
            }
            data.enforceInterface("com.py.chaos.host.ipc.IDaemon");
            boolean alive = this.isAlive();
            reply.writeNoException();
            // The boolean crosses as an int, 1 for true and 0 for false; the proxy treats any
            // nonzero value as true.
            reply.writeInt(alive ? 1 : 0);
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDaemon {
            private IBinder binder;
            public static IDaemon defaultImpl;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public int getProcessId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.IDaemon");
                    // A false result from transact means the remote did not handle the code. In
                    // that case the static default, if one is set, answers instead of the reply
                    // parcel.
                    boolean transact = binder.transact(2, data, reply, 0);
                    if (!transact && IDaemon.Stub.getDefaultImpl() != null) {
                        return IDaemon.Stub.getDefaultImpl().getProcessId();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAlive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.IDaemon");
                    boolean alive = false;
                    boolean transact = binder.transact(1, data, reply, 0);
                    if (!transact && IDaemon.Stub.getDefaultImpl() != null) {
                        return IDaemon.Stub.getDefaultImpl().isAlive();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        alive = true;
                    }
                    return alive;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.py.chaos.host.ipc.IDaemon";
            }
        }
    }

    /**
     * Fixed answers for use as a fallback: process id 0, not alive, and no binder.
     */
    class Default implements IDaemon {
        @Override
        public int getProcessId() {
            return 0;
        }

        @Override
        public boolean isAlive() {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
