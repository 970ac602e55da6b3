/*
 * Defines the binder interface through which the media service pushes MediaServiceEvent objects to
 * a client. A client subclasses Stub and implements onEvent. onTransact unpacks incoming calls and
 * forwards them to onEvent. asInterface gives the service either that local object or a Proxy,
 * which writes the event into a Parcel and sends it across.
 */
package jp.alvono.android.store.mediaservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** MediaServiceからのコールバックのインターフェース */
public interface MediaServiceCallback extends IInterface {
	/**
	 * MediaServiceからのイベント
	 * @param event イベント
	 * @throws RemoteException
	 */
	public void onEvent(MediaServiceEvent event) throws RemoteException;

	public static abstract class Stub extends Binder implements MediaServiceCallback {

		/**
		 * Interface token written by Proxy and checked by enforceInterface; both sides must use
		 * the same string or the call is rejected.
		 */
		private static final String DESCRIPTOR = "jp.alvono.android.store.mediaservice.ICallback";

		private static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into a MediaServiceCallback interface, generating a proxy if needed. */
		public static MediaServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			// When the binder lives in this process the object is returned directly, so onEvent
			// runs as a plain method call with no parcelling.
			if (((iin != null) && (iin instanceof MediaServiceCallback))) {
				return ((MediaServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override public IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onEvent: {
					data.enforceInterface(DESCRIPTOR);
					MediaServiceEvent _arg0;
					// A leading int of 0 marks a null event, matching what Proxy.onEvent writes
					// below.
					if ((0 != data.readInt())) {
						_arg0 = MediaServiceEvent.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.onEvent(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements MediaServiceCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override public IBinder asBinder() {
				return mRemote;
			}

			@Override public void onEvent(MediaServiceEvent event) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((event != null)) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flags 0 makes this a two-way call that waits for the other side;
					// readException then rethrows any exception that side reported.
					mRemote.transact(Stub.TRANSACTION_onEvent, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
