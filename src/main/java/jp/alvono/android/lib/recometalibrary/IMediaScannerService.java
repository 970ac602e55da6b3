/*
 * Binder interface to a scanner service: callers can ask whether a scan is running, stop it, and
 * register or unregister an IMediaScannerCallbackLitener for its events. Stub decodes each
 * transaction code and calls the abstract method. Proxy encodes each call and blocks on the reply.
 * Listeners travel as strong binders, and the Stub turns each received binder back into a listener
 * with the callback's asInterface, which yields a Proxy when the listener is in another process.
 */
package jp.alvono.android.lib.recometalibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * MediaScannerServiceのバインダーインターフェース.
 */
public interface IMediaScannerService extends IInterface
{

	public static abstract class Stub extends Binder implements
			IMediaScannerService
	{
		private static final String DESCRIPTOR = "jp.alvono.android.lib.recometalibrary.IMediaScannerService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMediaScannerService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IMediaScannerService))
			{
				return (IMediaScannerService) iin;
			}
			return new IMediaScannerService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isWorking:
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isWorking();
				reply.writeNoException();
				// The boolean goes over the wire as 1 or 0 after the no-exception header, and
				// Proxy.isWorking reads any nonzero value as true.
				reply.writeInt(result ? 1 : 0);
				return true;
			case TRANSACTION_stopScan:
				data.enforceInterface(DESCRIPTOR);
				this.stopScan();
				reply.writeNoException();
				return true;
			case TRANSACTION_registerCallback:
				data.enforceInterface(DESCRIPTOR);
				// A null binder gives a null listener, because asInterface returns null for null.
				this.registerCallback(IMediaScannerCallbackLitener.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_unregeisterCallback:
				data.enforceInterface(DESCRIPTOR);
				this.unregeisterCallback(IMediaScannerCallbackLitener.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMediaScannerService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return this.mRemote;
			}

			@Override
			public boolean isWorking() throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_isWorking, data, reply, 0);
					reply.readException();
					return 0 != reply.readInt();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopScan() throws RemoteException
			{
				call(TRANSACTION_stopScan, null);
			}

			@Override
			public void registerCallback(IMediaScannerCallbackLitener listener)
					throws RemoteException
			{
				call(TRANSACTION_registerCallback, listener);
			}

			@Override
			public void unregeisterCallback(IMediaScannerCallbackLitener listener)
					throws RemoteException
			{
				call(TRANSACTION_unregeisterCallback, listener);
			}

			/**
			 * Shared by the three void calls. The listener is ignored for stopScan, whose Stub
			 * case reads nothing after the token. The two callback calls each write exactly one
			 * binder slot.
			 */
			private void call(int code, IMediaScannerCallbackLitener listener)
					throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if (code != TRANSACTION_stopScan)
					{
						// A null listener is still sent as a null binder, so the Stub finds the
						// slot it reads.
						data.writeStrongBinder(listener != null ? listener.asBinder()
								: null);
					}
					this.mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Transaction numbers are offsets from FIRST_CALL_TRANSACTION and form the protocol that
		 * both processes must agree on.
		 */
		static final int TRANSACTION_isWorking = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_stopScan = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_unregeisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
	}

	/**
	 * @return スキャン中の場合true
	 */
	public abstract boolean isWorking() throws RemoteException;

	public abstract void stopScan() throws RemoteException;

	public abstract void registerCallback(IMediaScannerCallbackLitener listener)
			throws RemoteException;

	public abstract void unregeisterCallback(IMediaScannerCallbackLitener listener)
			throws RemoteException;

}
