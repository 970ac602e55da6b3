/*
 * Defines a Binder callback with seven methods and carries those calls between processes. Stub
 * receives transactions, checks the interface token, decodes the arguments and dispatches to the
 * abstract methods that subclasses implement. Proxy does the reverse: it writes the token and the
 * arguments into a parcel and sends the matching transaction code. The two sides share the
 * descriptor, the transaction codes and the order of the fields, so a change on one side must be
 * mirrored on the other. A Member travels behind a 1/0 presence flag, which lets a null member
 * cross the boundary.
 */
package jp.alvono.android.store.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import jp.alvono.android.store.conn.appfront.v2.response.data.Member;

/**
 * ConnectionServiceからのコールバックインターフェース
 */
public interface ConnectionServiceCallback extends IInterface {

    /**
     * Binder side of the callback. Subclasses implement the callback methods; asInterface hands a
     * caller in the same process this object directly, and any other caller a Proxy.
     */
    public static abstract class Stub extends Binder implements ConnectionServiceCallback {

        /** Proxy and stub must use this exact token, or enforceInterface rejects the call. */
        private static final String DESCRIPTOR = "jp.alvono.android.store.service.ConnectionServiceCallback";

        /** The wire protocol: new calls are appended rather than renumbered. */
        static final int TRANSACTION_onConnected = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDisconnected = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onReconnecting = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onFailed = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onMemberUpdated = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onMemberRegistered = FIRST_CALL_TRANSACTION + 5;
        /**
         * Each code maps to one case in onTransact and one Proxy method; shifting a value would
         * send calls to the wrong method on a peer built with the old numbering.
         */
        static final int TRANSACTION_onStatusChanged = FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // return this object within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ConnectionServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the stub itself is returned, so calls run directly without
            // parceling; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ConnectionServiceCallback)) {
                return (ConnectionServiceCallback) iin;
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
            switch (code) {
                // The interface query gets only the descriptor string, with no no-exception header
                // written before it.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnected:
                    // Rejects a parcel whose leading token differs from DESCRIPTOR, which
                    // Proxy.obtain writes first on every call.
                    data.enforceInterface(DESCRIPTOR);
                    onConnected();
                    break;
                case TRANSACTION_onDisconnected:
                    data.enforceInterface(DESCRIPTOR);
                    onDisconnected();
                    break;
                case TRANSACTION_onReconnecting:
                    data.enforceInterface(DESCRIPTOR);
                    onReconnecting();
                    break;
                case TRANSACTION_onFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onFailed();
                    break;
                case TRANSACTION_onMemberUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // The member comes first, behind its 1/0 presence flag, then the boolean.
                    Member member = (data.readInt() != 0) ? Member.CREATOR.createFromParcel(data) : null;
                    // The boolean is read after the member, matching Proxy.onMemberUpdated, which
                    // writes the member first and then 1 or 0.
                    onMemberUpdated(member, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_onMemberRegistered: {
                    data.enforceInterface(DESCRIPTOR);
                    Member member = (data.readInt() != 0) ? Member.CREATOR.createFromParcel(data) : null;
                    // The session key is read into a local first, so it is taken before the auth
                    // token, which is the order Proxy writes them.
                    String sessionKey = data.readString();
                    onMemberRegistered(member, sessionKey, data.readString());
                    break;
                }
                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads follow the Proxy's writes: status, title, message, then detail.
                    int status = data.readInt();
                    String title = data.readString();
                    String message = data.readString();
                    onStatusChanged(status, title, message, data.readString());
                    break;
                }
                default:
                    // Unknown codes fall back to Binder's default handling instead of being
                    // reported as handled.
                    return super.onTransact(code, data, reply, flags);
            }
            // Once a callback method returns normally, a no-exception header is written, so the
            // Proxy's readException finds nothing to rethrow.
            reply.writeNoException();
            return true;
        }

        /**
         * Sends each call synchronously (flags 0) and rethrows an exception that the receiving side
         * wrote into the reply.
         */
        private static class Proxy implements ConnectionServiceCallback {

            /**
             * The binder of the receiving side; asBinder hands it back so the callback can be
             * passed on or compared.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every outgoing parcel starts with the token, because enforceInterface on the Stub
             * side checks it before reading any argument.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Takes ownership of data and recycles it together with the reply in finally, even
             * when transact or readException throws; callers must not touch data afterwards.
             */
            private void transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The flag lets null cross: for null only 0 is written, otherwise 1 followed by the
             * member's own fields, which the Stub reads back with Member.CREATOR.
             */
            private static void writeMember(Parcel data, Member member) {
                if (member != null) {
                    data.writeInt(1);
                    member.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public void onConnected() throws RemoteException {
                // No arguments follow the token, so the Stub only checks the token before calling
                // onConnected.
                transact(TRANSACTION_onConnected, obtain());
            }

            @Override
            public void onDisconnected() throws RemoteException {
                transact(TRANSACTION_onDisconnected, obtain());
            }

            @Override
            public void onReconnecting() throws RemoteException {
                transact(TRANSACTION_onReconnecting, obtain());
            }

            @Override
            public void onFailed() throws RemoteException {
                transact(TRANSACTION_onFailed, obtain());
            }

            @Override
            public void onMemberUpdated(Member member, boolean isNewMember) throws RemoteException {
                Parcel data = obtain();
                writeMember(data, member);
                // A boolean is sent as 1 or 0, and the Stub reads any nonzero value as true.
                data.writeInt(isNewMember ? 1 : 0);
                transact(TRANSACTION_onMemberUpdated, data);
            }

            @Override
            public void onMemberRegistered(Member member, String sessionKey, String authToken)
                    throws RemoteException {
                Parcel data = obtain();
                writeMember(data, member);
                // The session key must go before the auth token; swapping the order would make the
                // Stub pass them to onMemberRegistered the wrong way round.
                data.writeString(sessionKey);
                data.writeString(authToken);
                transact(TRANSACTION_onMemberRegistered, data);
            }

            @Override
            public void onStatusChanged(int status, String title, String message, String detail)
                    throws RemoteException {
                Parcel data = obtain();
                // The status comes first as an int, followed by the three strings in the order the
                // Stub reads them.
                data.writeInt(status);
                data.writeString(title);
                data.writeString(message);
                data.writeString(detail);
                transact(TRANSACTION_onStatusChanged, data);
            }
        }
    }

    /** お知らせ情報の読み込みが終わった */
    void onConnected() throws RemoteException;

    /**
     * Sent with transaction code FIRST_CALL_TRANSACTION + 1 and no arguments besides the interface
     * token.
     */
    void onDisconnected() throws RemoteException;

    /** 一時キーでのログインを開始した */
    void onReconnecting() throws RemoteException;

    /** ログインに失敗した */
    void onFailed() throws RemoteException;

    /** 会員情報を取得して保存した */
    void onMemberUpdated(Member member, boolean isNewMember) throws RemoteException;

    /** 保存中とは別の会員でログインした: 切り替えの確認にセッションとトークンを渡す */
    void onMemberRegistered(Member member, String sessionKey, String authToken) throws RemoteException;

    /** ダイアログで知らせるエラー (status はエラーの種類) */
    void onStatusChanged(int status, String title, String message, String detail) throws RemoteException;
}
