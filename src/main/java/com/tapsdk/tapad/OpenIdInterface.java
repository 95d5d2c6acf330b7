/*
 * Binder interface for asking a remote service for an open ID, with a client-side proxy that
 * marshals the call. OpenIdProxy.getOpenId writes the interface token, the package name, the value
 * and the fixed type OUID, then sends one FIRST_CALL_TRANSACTION. It rethrows any remote exception
 * through readException and returns the reply string.
 */
package com.tapsdk.tapad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenIdInterface extends IInterface {

    /** 查詢當前設備的 OUID。 */
    String getOpenId(String packageName, String value) throws RemoteException;

    abstract class OpenIdStub extends Binder implements OpenIdInterface {
        public static final int DEFAULT_CODE = 0;
        private static final int TRANSACTION_code = FIRST_CALL_TRANSACTION;

        public static final class OpenIdProxy implements OpenIdInterface {
            public final IBinder remote;

            public OpenIdProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String getOpenId(String packageName, String value) throws RemoteException {
                // Both parcels are recycled in finally, so they are released on success and on
                // RemoteException alike.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token and the argument order must match the order in which the remote
                    // side reads them.
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(packageName);
                    data.writeString(value);
                    data.writeString("OUID");
                    if (!remote.transact(TRANSACTION_code, data, reply, 0)) {
                        int defaultCode = OpenIdStub.DEFAULT_CODE;
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
