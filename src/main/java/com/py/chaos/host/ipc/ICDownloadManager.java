/*
 * Defines the binder interface for the download service, with its Stub and Proxy pair. Proxy runs
 * in the client: each method writes the interface token and its arguments into a Parcel, transacts
 * with a fixed code, then reads back any exception and the result. Stub.onTransact decodes the
 * same layout on the service side, calls the implementation and writes the reply in the matching
 * order. Nullable parcelables travel behind a 1/0 presence flag, and a process-wide default
 * implementation can answer when a transaction is not handled. Default is an implementation that
 * does nothing and returns null or 0.
 */
package com.py.chaos.host.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.py.chaos.parcel.CDownloadRequest;

import java.util.ArrayList;
import java.util.List;

public interface ICDownloadManager extends IInterface {
    IBinder getWrappedProvider(IBinder provider) throws RemoteException;

    Intent interceptDownloadComplete(Intent intent, ComponentName chaos) throws RemoteException;

    void onMobileAppDownloadAutoCancel(String pkg) throws RemoteException;

    void enqueue(CDownloadRequest request) throws RemoteException;

    int getDownloadConfig(int version, List<CDownloadRequest> requests) throws RemoteException;

    abstract class Stub extends Binder implements ICDownloadManager {
        /**
         * Both ends must use the same token, because enforceInterface rejects calls whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.py.chaos.host.ipc.ICDownloadManager";
        /**
         * IBinder.FIRST_CALL_TRANSACTION is 1, so the codes run from 1 to 5 and getDownloadConfig
         * uses the first call code.
         */
        private static final int TRANSACTION_getDownloadConfig = 1;
        private static final int TRANSACTION_enqueue = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_interceptDownloadComplete = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_onMobileAppDownloadAutoCancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_getWrappedProvider = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering itself under DESCRIPTOR lets asInterface in the same process return this
            // object directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICDownloadManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                // A local match skips marshalling; any other binder is wrapped in a Proxy that
                // transacts across processes.
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof ICDownloadManager) {
                    return (ICDownloadManager) iInterface;
                } else {
                    return new Stub.Proxy(iBinder);
                }
            }
        }

        public static ICDownloadManager getDefaultImpl() {
            return Stub.Proxy.defaultImpl;
        }

        public static boolean setDefaultImpl(ICDownloadManager impl) {
            // Only the first non-null implementation is accepted; later calls return false and
            // leave it in place.
            if (Stub.Proxy.defaultImpl == null && impl != null) {
                Stub.Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            ComponentName componentName;
            CDownloadRequest request;
            switch (code) {
                // Descriptor queries are answered without checking the interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDownloadConfig:
                    data.enforceInterface(DESCRIPTOR);
                    int version = data.readInt();
                    // The service fills a new list, which is written even when empty, so the
                    // Proxy's readTypedList always finds a list.
                    List<CDownloadRequest> requests = new ArrayList();
                    int result = this.getDownloadConfig(version, requests);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeTypedList(requests);
                    return true;
                case TRANSACTION_enqueue:
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag means the caller sent null, and enqueue then receives null.
                    if (data.readInt() != 0) {
                        request = CDownloadRequest.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    this.enqueue(request);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_interceptDownloadComplete:
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent;
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }

                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName = null;
                    }

                    Intent result1 = this.interceptDownloadComplete(intent, componentName);
                    reply.writeNoException();
                    if (result1 != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the intent as a return
                        // value.
                        result1.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_onMobileAppDownloadAutoCancel:
                    data.enforceInterface(DESCRIPTOR);
                    // No writeNoException here, because the Proxy sends this call one-way with no
                    // reply parcel.
                    this.onMobileAppDownloadAutoCancel(data.readString());
                    return true;
                case TRANSACTION_getWrappedProvider:
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder goes to the implementation, and the binder it returns is
                    // sent back as a strong reference.
                    IBinder result2 = this.getWrappedProvider(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeStrongBinder(result2);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICDownloadManager {
            /**
             * Shared by every Proxy instance and set through Stub.setDefaultImpl.
             */
            public static ICDownloadManager defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder getWrappedProvider(IBinder provider) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(provider);
                    // A false return from transact means the remote did not handle the code; only
                    // then, and only when a default is set, the default answers instead. Otherwise
                    // readException rethrows any exception the service wrote.
                    if (!remote.transact(Stub.TRANSACTION_getWrappedProvider, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getWrappedProvider(provider);
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent interceptDownloadComplete(Intent intent, ComponentName chaos) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Each argument is preceded by 1 or 0 so the Stub can rebuild nulls, and this
                    // order must match its reads.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (chaos != null) {
                        data.writeInt(1);
                        chaos.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!remote.transact(Stub.TRANSACTION_interceptDownloadComplete, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().interceptDownloadComplete(intent, chaos);
                    }
                    reply.readException();
                    Intent result;
                    if (reply.readInt() != 0) {
                        result = Intent.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMobileAppDownloadAutoCancel(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    // Flag 1 is FLAG_ONEWAY: the call returns without waiting, so no reply parcel
                    // is passed.
                    if (!remote.transact(Stub.TRANSACTION_onMobileAppDownloadAutoCancel, data, null, 1)
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onMobileAppDownloadAutoCancel(pkg);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void enqueue(CDownloadRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!remote.transact(Stub.TRANSACTION_enqueue, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().enqueue(request);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDownloadConfig(int version, List<CDownloadRequest> requests) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(version);
                    if (!remote.transact(Stub.TRANSACTION_getDownloadConfig, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().getDownloadConfig(version, requests);
                        return result;
                    }
                    reply.readException();
                    // The read order mirrors the Stub's writes, an exception header, then the
                    // version int, then the typed list, which fills the caller's list.
                    result = reply.readInt();
                    reply.readTypedList(requests, CDownloadRequest.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Every method returns null or 0 or does nothing; getDownloadConfig leaves the list untouched.
     */
    class Default implements ICDownloadManager {
        public IBinder asBinder() {
            return null;
        }

        public IBinder getWrappedProvider(IBinder provider) {
            return null;
        }

        public Intent interceptDownloadComplete(Intent intent, ComponentName component) {
            return null;
        }

        public void onMobileAppDownloadAutoCancel(String name) {
        }

        public void enqueue(CDownloadRequest req) {
        }

        public int getDownloadConfig(int version, List<CDownloadRequest> requests) {
            return 0;
        }
    }
}
