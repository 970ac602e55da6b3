/*
 * Binder interface whose eight calls take no arguments and each return either a flag or a string.
 * Stub.onTransact answers the interface query and passes unknown codes to Binder. For the eight
 * calls it checks the token, then writes the no-exception header followed by the result. Proxy
 * sends each call through readFlag or readString, which read that same layout back. asInterface
 * returns the local object when the service runs in the same process and a Proxy otherwise.
 */
package jp.alvono.android.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AppSwitcher (jp.alvono.android.recoaplswitcher) のサービス IF
 * <p>
 * The companion app that switches this app between its release and test servers. The app binds it
 * only when it is installed with a matching signature; its service implements Stub, and this app
 * talks to it through Proxy.
 */
public interface IAppSwitcher extends IInterface {

    /**
     * Extended by the service; for remote callers, onTransact runs each getter on a binder thread.
     */
    public static abstract class Stub extends Binder implements IAppSwitcher {

        /** Proxy and stub must use this exact token, or enforceInterface rejects the call. */
        private static final String DESCRIPTOR = "jp.alvono.android.remote.IAppSwitcher";

        /** The wire protocol: caller and service must agree on these numbers. */
        static final int TRANSACTION_isActive = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isEnabled = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isConnected = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getVersion = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getName = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getState = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getToken = FIRST_CALL_TRANSACTION + 6;
        /**
         * getStatus must stay the highest code, because onTransact's range check uses it as its
         * upper bound.
         */
        static final int TRANSACTION_getStatus = FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from the same process returns the Stub itself, so
         * calls skip parceling entirely.
         */
        public static IAppSwitcher asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IAppSwitcher)) {
                return (IAppSwitcher) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Handled before the range check and the token check, so Binder's interface query
            // works without a token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the eight calls go to Binder's default handling.
            if (code < TRANSACTION_isActive || code > TRANSACTION_getStatus) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for all eight codes, so a call with a different token gets a
            // SecurityException before any getter runs.
            data.enforceInterface(DESCRIPTOR);
            // Every call takes no argument; the flags come back as 1 or 0, the rest as strings.
            switch (code) {
                case TRANSACTION_isActive:
                    // The header must come before the value, because the Proxy calls readException
                    // before it reads the result.
                    reply.writeNoException();
                    reply.writeInt(isActive() ? 1 : 0);
                    break;
                case TRANSACTION_isEnabled:
                    reply.writeNoException();
                    reply.writeInt(isEnabled() ? 1 : 0);
                    break;
                case TRANSACTION_isConnected:
                    reply.writeNoException();
                    reply.writeInt(isConnected() ? 1 : 0);
                    break;
                case TRANSACTION_getVersion:
                    reply.writeNoException();
                    reply.writeString(getVersion());
                    break;
                case TRANSACTION_getName:
                    reply.writeNoException();
                    reply.writeString(getName());
                    break;
                case TRANSACTION_getState:
                    reply.writeNoException();
                    reply.writeString(getState());
                    break;
                case TRANSACTION_getToken:
                    reply.writeNoException();
                    reply.writeString(getToken());
                    break;
                // Only TRANSACTION_getStatus reaches default, since the range check has already
                // excluded every other code.
                default:
                    reply.writeNoException();
                    reply.writeString(getStatus());
                    break;
            }
            return true;
        }

        /**
         * Sends each call synchronously (flags 0) and rethrows an exception that the service wrote
         * into the reply.
         */
        private static class Proxy implements IAppSwitcher {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Any nonzero int is true, matching the 1 or 0 that the Stub writes after the header.
             */
            private boolean readFlag(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service recorded, so the value is read only after
                    // a clean header.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Pooled parcels are recycled in finally, even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            private String readString(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    // A null string written by the service comes back as null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isActive() throws RemoteException {
                return readFlag(TRANSACTION_isActive);
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                return readFlag(TRANSACTION_isEnabled);
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return readFlag(TRANSACTION_isConnected);
            }

            @Override
            public String getVersion() throws RemoteException {
                return readString(TRANSACTION_getVersion);
            }

            @Override
            public String getName() throws RemoteException {
                return readString(TRANSACTION_getName);
            }

            @Override
            public String getState() throws RemoteException {
                return readString(TRANSACTION_getState);
            }

            @Override
            public String getToken() throws RemoteException {
                return readString(TRANSACTION_getToken);
            }

            @Override
            public String getStatus() throws RemoteException {
                return readString(TRANSACTION_getStatus);
            }
        }
    }

    /** 検証用サーバーへ切り替えるか */
    boolean isActive() throws RemoteException;

    /** 強制アップデートのフラグ: 立っていれば保存中のログイントークンも消す */
    boolean isEnabled() throws RemoteException;

    /** ストアのキャッシュを消すか */
    boolean isConnected() throws RemoteException;

    /** 切り替え先のドメイン */
    String getVersion() throws RemoteException;

    /** 検証用サーバーの T パラメータ */
    String getName() throws RemoteException;

    /** 端末の IMEI */
    String getState() throws RemoteException;

    /** 端末 ID */
    String getToken() throws RemoteException;

    /** OS バージョン */
    String getStatus() throws RemoteException;
}
