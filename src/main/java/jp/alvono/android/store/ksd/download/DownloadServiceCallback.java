/*
 * Defines a Binder callback contract through which a download service reports events (start,
 * progress, completion, error, updates, queue changes, all done, stop) to a listener, possibly in
 * another process. Stub is the receiving side: onTransact reads each call's arguments from the
 * parcel and dispatches to the abstract methods that a listener implements. Proxy is the sending
 * side: it writes the interface token and arguments into a parcel and makes a synchronous transact
 * on the remote binder. asInterface picks between the two, so callers use the interface the same
 * way in and across processes. The write order in each Proxy method must match the read order in
 * the matching onTransact case.
 */
package jp.alvono.android.store.ksd.download;

import android.os.IBinder;

/**
 * DownloadServiceからのコールバックインターフェース
 */
public interface DownloadServiceCallback extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements DownloadServiceCallback {
		private static class Proxy implements DownloadServiceCallback {
			/**
			 * Binder of the receiving object; every call is sent through it and asBinder hands it
			 * back.
			 */
			private android.os.IBinder remote;

			Proxy(android.os.IBinder iBinder) {
				remote = iBinder;
			}

			@Override
			public android.os.IBinder asBinder() {
				return remote;
			}

			@Override
			public void onAllDone() throws android.os.RemoteException {
				// Both parcels come from a shared pool, so they are recycled in the finally block
				// even when transact or readException throws.
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					// The token must equal DESCRIPTOR, because the receiving side checks it with
					// enforceInterface before reading any argument.
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					// Flags 0 makes this a blocking two-way call; readException then rethrows any
					// exception the receiver recorded in the reply.
					remote.transact(Stub.TRANSACTION_onAllDone, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onDownloadComplete(String contentId, String filepath)
					throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					// contentId then filepath: onTransact reads the two strings back in this same
					// order.
					sendData.writeString(contentId);
					sendData.writeString(filepath);
					remote.transact(Stub.TRANSACTION_onDownloadComplete, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onDownloadError(String contentId, String message)
					throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					sendData.writeString(contentId);
					sendData.writeString(message);
					remote.transact(Stub.TRANSACTION_onDownloadError, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onDownloadProgress(String contentId, String title, int progress,
					android.os.Bundle extra) throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					sendData.writeString(contentId);
					sendData.writeString(title);
					sendData.writeInt(progress);
					// A null Bundle cannot be written directly, so an int marker comes first: 1
					// followed by the bundle, or 0 alone; with a null extra the parcel holds
					// contentId, title, progress, 0.
					if (extra != null) {
						sendData.writeInt(1);
						extra.writeToParcel(sendData, 0);
					} else {
						sendData.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onDownloadProgress, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onDownloadStart(String contentId, String title)
					throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					sendData.writeString(contentId);
					sendData.writeString(title);
					remote.transact(Stub.TRANSACTION_onDownloadStart, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onDownloadUpdate(DownloadInfo info, int notifyType)
					throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					// Same presence marker for DownloadInfo, but here the object comes before
					// notifyType, so the receiver reads marker, object, then notifyType.
					if (info != null) {
						sendData.writeInt(1);
						info.writeToParcel(sendData, 0);
					} else {
						sendData.writeInt(0);
					}
					sendData.writeInt(notifyType);
					remote.transact(Stub.TRANSACTION_onDownloadUpdate, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onQueueChanged() throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					remote.transact(Stub.TRANSACTION_onQueueChanged, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}

			@Override
			public void onServiceStopped() throws android.os.RemoteException {
				final android.os.Parcel sendData = android.os.Parcel.obtain();
				final android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					sendData
							.writeInterfaceToken("jp.alvono.android.store.ksd.download.IDownloadServiceCallback");
					remote.transact(Stub.TRANSACTION_onServiceStopped, sendData, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					sendData.recycle();
				}
			}
		}

		/**
		 * Shared by attachInterface, queryLocalInterface, the reply to INTERFACE_TRANSACTION and
		 * enforceInterface; both sides must use the same string or every call is rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.alvono.android.store.ksd.download.IDownloadServiceCallback";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must agree between sender and
		 * receiver; they follow this numbering, not the order the methods appear in Proxy.
		 */
		static final int TRANSACTION_onDownloadComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_onDownloadError = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_onDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_onDownloadStart = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_onDownloadUpdate = (IBinder.FIRST_CALL_TRANSACTION + 4);

		static final int TRANSACTION_onAllDone = (IBinder.FIRST_CALL_TRANSACTION + 5);

		static final int TRANSACTION_onServiceStopped = (IBinder.FIRST_CALL_TRANSACTION + 6);

		static final int TRANSACTION_onQueueChanged = (IBinder.FIRST_CALL_TRANSACTION + 7);

		/**
		 * Registers this object under DESCRIPTOR so that asInterface, called in the same process,
		 * finds it through queryLocalInterface.
		 */
		public Stub() {
			attachInterface(this, Stub.DESCRIPTOR);
		}

		/**
		 * A null binder gives null; a binder owned by this process gives back the Stub itself, so
		 * calls run directly without parceling; any other binder is wrapped in a new Proxy on each
		 * call.
		 */
		public static DownloadServiceCallback asInterface(android.os.IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			final android.os.IInterface iInterface = iBinder.queryLocalInterface(Stub.DESCRIPTOR);
			if (iInterface != null && iInterface instanceof DownloadServiceCallback) {
				return (DownloadServiceCallback) iInterface;
			}
			return new Proxy(iBinder);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
				int flags) throws android.os.RemoteException {
			// Each case checks the token, reads arguments in the order Proxy wrote them, calls the
			// implementation and writes an empty, exception-free reply.
			switch (code) {
			// Answers the framework's descriptor query without calling any callback.
			case INTERFACE_TRANSACTION:
				reply.writeString(Stub.DESCRIPTOR);
				return true;

			case TRANSACTION_onAllDone:
				data.enforceInterface(Stub.DESCRIPTOR);
				onAllDone();
				reply.writeNoException();
				return true;

			case TRANSACTION_onDownloadComplete:
				data.enforceInterface(Stub.DESCRIPTOR);
				// Variables declared in this case are reused by later cases, because all cases of
				// the switch share one scope.
				String contentId = data.readString();
				String filepath = data.readString();
				onDownloadComplete(contentId, filepath);
				reply.writeNoException();
				return true;

			case TRANSACTION_onDownloadError:
				data.enforceInterface(Stub.DESCRIPTOR);
				contentId = data.readString();
				String message = data.readString();
				onDownloadError(contentId, message);
				reply.writeNoException();
				return true;

			case TRANSACTION_onDownloadProgress:
				data.enforceInterface(Stub.DESCRIPTOR);
				contentId = data.readString();
				String title = data.readString();
				int progress = data.readInt();
				android.os.Bundle extra = null;
				// Reads the presence marker; only a non-zero marker is followed by Bundle data,
				// otherwise extra stays null.
				if (0 != data.readInt()) {
					extra = android.os.Bundle.CREATOR.createFromParcel(data);
				}
				onDownloadProgress(contentId, title, progress, extra);
				reply.writeNoException();
				return true;

			case TRANSACTION_onDownloadStart:
				data.enforceInterface(Stub.DESCRIPTOR);
				contentId = data.readString();
				title = data.readString();
				onDownloadStart(contentId, title);
				reply.writeNoException();
				return true;

			case TRANSACTION_onDownloadUpdate:
				data.enforceInterface(Stub.DESCRIPTOR);
				DownloadInfo info = null;
				if (0 != data.readInt()) {
					info = DownloadInfo.CREATOR.createFromParcel(data);
				}
				int notifyType = data.readInt();
				onDownloadUpdate(info, notifyType);
				reply.writeNoException();
				return true;

			case TRANSACTION_onQueueChanged:
				data.enforceInterface(Stub.DESCRIPTOR);
				onQueueChanged();
				reply.writeNoException();
				return true;

			case TRANSACTION_onServiceStopped:
				data.enforceInterface(Stub.DESCRIPTOR);
				onServiceStopped();
				reply.writeNoException();
				return true;

			// Unknown codes go to Binder's default handling, which reports them as unhandled.
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	/**
	 * The methods below are what a listener implements by extending Stub; when called from another
	 * process they run inside onTransact, and a RemoteException on the sending side signals a
	 * failed transaction.
	 */
	public void onDownloadComplete(String contentId, String filepath)
			throws android.os.RemoteException;

	public void onDownloadError(String contentId, String message) throws android.os.RemoteException;

	public void onDownloadProgress(String contentId, String title, int progress, android.os.Bundle extra)
			throws android.os.RemoteException;

	public void onDownloadStart(String contentId, String title) throws android.os.RemoteException;

	public void onDownloadUpdate(DownloadInfo info, int notifyType) throws android.os.RemoteException;

	public void onServiceStopped() throws android.os.RemoteException;

	public void onAllDone() throws android.os.RemoteException;

	public void onQueueChanged() throws android.os.RemoteException;
}
