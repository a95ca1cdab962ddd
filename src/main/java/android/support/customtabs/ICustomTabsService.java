/*
 * Binder IPC contract for a three-call service: callers turn a remote IBinder into this interface
 * through Stub.asInterface, which returns the in-process object when one is registered under the
 * descriptor and otherwise a Proxy. Each Proxy method packs its arguments into a pooled Parcel
 * after the interface token, sends one synchronous transaction and decodes the reply int as a
 * boolean. When the remote side reports the transaction as unhandled and Proxy.defaultImpl is set,
 * the call is handed to that object instead.
 */
package android.support.customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICustomTabsService extends IInterface {
    boolean mayLaunchUrl(ICustomTabsCallback callback, Bundle bundle) throws RemoteException;

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    public static abstract class Stub extends Binder implements ICustomTabsService {

        private static class Proxy implements ICustomTabsService {
            /**
             * Fallback that each Proxy method uses when transact returns false; while it is null,
             * the reply is read even for an unhandled transaction.
             */
            public static ICustomTabsService defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean warmup(long flags) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first and must match the descriptor the receiving side
                    // checks, or the remote side rejects the call.
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    _data.writeLong(flags);
                    // Flags 0 makes this a blocking two-way call. Transaction code 2 selects
                    // warmup and has to agree with the code the service side dispatches on.
                    if (this.remote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        // readException rethrows on this thread any exception the service wrote
                        // into the reply, before the result int is read.
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    return Stub.getDefaultImpl().warmup(flags);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is written as a null binder, so the service receives no
                    // callback object instead of this call failing.
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    if (this.remote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    return Stub.getDefaultImpl().newSession(callback);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean mayLaunchUrl(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
                // Starts true, unlike the other two methods: any nonzero reply int leaves it true
                // and only 0 yields false.
                boolean result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    // The 1/0 marker tells the reader whether a Bundle follows; a null bundle
                    // writes only the 0.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(10, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            result = false;
                        }
                        return result;
                    }
                    return Stub.getDefaultImpl().mayLaunchUrl(callback, bundle);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static ICustomTabsService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Returns null for a null binder. queryLocalInterface yields the object itself when the
         * binder lives in this process, so calls skip parceling; otherwise each call goes through
         * a new Proxy.
         */
        public static ICustomTabsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if (iIn == null || !(iIn instanceof ICustomTabsService)) {
                return new Proxy(obj);
            }
            return (ICustomTabsService) iIn;
        }
    }
}
