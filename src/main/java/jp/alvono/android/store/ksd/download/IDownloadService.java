/*
 * Binder interface for querying and observing a download service across processes.
 * DownloadServiceStub is the service-side base class: asInterface returns the local object within
 * the same process, or wraps the IBinder in Proxy otherwise. Proxy writes a transaction code and
 * arguments into a Parcel and calls transact. onTransact on the other side decodes them, calls the
 * abstract method and writes the reply in the order Proxy reads it. Every parcel starts with
 * DESCRIPTOR so that calls meant for another interface are rejected.
 */
package jp.alvono.android.store.ksd.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * ダウンロードサービス操作 IF
 */
public interface IDownloadService extends IInterface {

    /**
     * Subclasses implement the seven interface methods; remote calls reach them through
     * onTransact, which runs on a Binder thread of the service process.
     */
    public static abstract class DownloadServiceStub extends Binder implements
            IDownloadService {

        /**
         * Interface token written by every Proxy call and checked by enforceInterface in
         * onTransact; also the key under which attachInterface registers the local object.
         */
        private static final String DESCRIPTOR = "jp.alvono.android.store.ksd.download.IDownloadService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and are matched by value, so Proxy and stub on
         * both ends have to use this exact numbering; changing an offset sends calls to the wrong
         * case.
         */
        private static final int TRANSACTION_register = FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_unregister = FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_getCurrentDownload = FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_getList = FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_isDownloading = FIRST_CALL_TRANSACTION + 4;
        private static final int TRANSACTION_isPaused = FIRST_CALL_TRANSACTION + 5;
        private static final int TRANSACTION_hasQueuedItems = FIRST_CALL_TRANSACTION + 6;

        /**
         * クラスを初期化します
         */
        public DownloadServiceStub() {
            // attachInterface lets queryLocalInterface return this object to callers in the same
            // process, so asInterface can skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * IBinder を IDownloadService インターフェースへ変換します
         * 
         * @param obj パラメータオブジェクト
         * @return IDownloadService
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // In the same process the object itself is returned and calls are plain method calls
            // with no parceling; otherwise a Proxy sends every call through the IBinder.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof IDownloadService)) {
                return (IDownloadService) iface;
            }

            return new DownloadServiceStub.Proxy(obj);
        }

        /**
         * 基底のインターフェースを表す IBinder を返します
         * 
         * @return IBinder
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * IDownloadService を使用してメソッドをここで呼び出します
         * 
         * @param code 送信したい操作
         * @param data 送信したいパラメータ
         * @param reply 返される IPC からのデータ
         * @param flags フラグ
         * @return ステータス
         * @throws RemoteException
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case checks the token, reads arguments in the order Proxy wrote them, and
            // writes the no-exception header before any result, which Proxy consumes with
            // readException.
            switch (code) {
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a strong binder and is turned back into a
                    // DownloadServiceCallback, either local or proxied, before it is registered.
                    DownloadServiceCallback arg0 = DownloadServiceCallback.Stub.asInterface(data
                            .readStrongBinder());
                    this.registerCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    DownloadServiceCallback arg0 = DownloadServiceCallback.Stub.asInterface(data
                            .readStrongBinder());
                    this.unregisterCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    DownloadInfo result = this.getCurrentDownload();
                    reply.writeNoException();
                    if (result != null) {
                        // The 1 or 0 marker tells Proxy whether a DownloadInfo follows; flags
                        // value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DownloadInfo> result = this.getDownloadList();
                    reply.writeNoException();
                    // writeTypedList writes a count and then each element; a null list is written
                    // as -1, which createTypedArrayList on the Proxy side turns back into null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_isDownloading: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isDownloading();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; Proxy treats any non-zero value as true.
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isPaused();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasQueuedItems: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.hasQueuedItems();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                // The framework's descriptor query carries no interface token, so it is answered
                // without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);

                    return true;
                }
            }

            // Codes not listed above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * リモート呼び出し用プロキシ
         */
        private static class Proxy implements IDownloadService {

            /**
             * Remote end of the connection; asBinder returns it so the proxy can be passed on or
             * compared by binder.
             */
            private IBinder remote;

            // コンストラクタ
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            // インターフェースを取得
            @Override
            public IBinder asBinder() {
                return remote;
            }

            // コールバック登録
            @Override
            public void registerCallback(DownloadServiceCallback callback) throws RemoteException {
                // Parcels come from a shared pool and are recycled in finally, so they are
                // released even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((callback != null)
                            ? callback.asBinder()
                            : null);
                    // Flags 0 make the call synchronous: the caller blocks until the service has
                    // handled the call and written its reply.
                    remote.transact(TRANSACTION_register, _data, _reply, 0);
                    // readException rethrows an exception reported in the reply; otherwise it
                    // consumes the no-exception header so that results can be read after it.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // コールバック削除
            @Override
            public void unregisterCallback(DownloadServiceCallback callback)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null)
                            ? callback.asBinder()
                            : null);
                    remote.transact(
                            TRANSACTION_unregister, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // カレントダウンロード取得
            @Override
            public DownloadInfo getCurrentDownload() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // Stays null when the reply marker is 0, which the stub writes when the service
                // has no current download.
                DownloadInfo _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(
                            TRANSACTION_getCurrentDownload, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = DownloadInfo.CREATOR
                                .createFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // ダウンロードリスト取得
            @Override
            public List<DownloadInfo> getDownloadList() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<DownloadInfo> _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(
                            TRANSACTION_getList, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service returned a null list; otherwise a new list built from
                    // the parceled elements.
                    _result = _reply.createTypedArrayList(DownloadInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // ダウンロード中チェック
            @Override
            public boolean isDownloading() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(
                            TRANSACTION_isDownloading, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the 1 or 0 written by the stub; any non-zero value counts as true.
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // 一時停止状態か
            @Override
            public boolean isPaused() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(
                            TRANSACTION_isPaused, _data, _reply, 0);
                    _reply.readException();
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // キューされている何かがあるか
            @Override
            public boolean hasQueuedItems() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(
                            TRANSACTION_hasQueuedItems, _data, _reply, 0);
                    _reply.readException();
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Each method below maps to one transaction code; when called through Proxy, any of them can
     * throw RemoteException if the remote call fails.
     */
    void registerCallback(DownloadServiceCallback callback) throws RemoteException;

    void unregisterCallback(DownloadServiceCallback callback) throws RemoteException;

    DownloadInfo getCurrentDownload() throws RemoteException;

    /**
     * Through Proxy the caller gets a new list rebuilt from the reply; within the same process the
     * implementation's own return value comes back unchanged.
     */
    List<DownloadInfo> getDownloadList() throws RemoteException;

    boolean isDownloading() throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean hasQueuedItems() throws RemoteException;
}
