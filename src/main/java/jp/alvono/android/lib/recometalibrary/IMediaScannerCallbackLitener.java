/*
 * Binder interface through which a scanner reports scan start, progress and finish to a listener
 * that may live in another process. Stub is the receiving side: onTransact checks the token, reads
 * the int arguments in the order they were written and calls the matching abstract method. Proxy
 * is the sending side: every method goes through call, which transacts synchronously and rethrows
 * any exception the receiver wrote back.
 */
package jp.alvono.android.lib.recometalibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * MediaScannerServiceからスキャンの開始、進捗、終了を受け取るコールバック.
 */
public interface IMediaScannerCallbackLitener extends IInterface
{

	public static abstract class Stub extends Binder implements
			IMediaScannerCallbackLitener
	{
		/**
		 * Sender and receiver must use this exact token; enforceInterface rejects a transaction
		 * that carries a different one.
		 */
		private static final String DESCRIPTOR = "jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMediaScannerCallbackLitener asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IMediaScannerCallbackLitener))
			{
				return (IMediaScannerCallbackLitener) iin;
			}
			return new IMediaScannerCallbackLitener.Stub.Proxy(obj);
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
			case TRANSACTION_onScanStart:
				data.enforceInterface(DESCRIPTOR);
				this.onScanStart();
				reply.writeNoException();
				return true;
			case TRANSACTION_onProgressUpdate:
				data.enforceInterface(DESCRIPTOR);
				// progress is read before max, matching the order Proxy puts them in its int
				// array; swapping either side would swap the two values.
				int progress = data.readInt();
				int max = data.readInt();
				this.onProgressUpdate(progress, max);
				reply.writeNoException();
				return true;
			case TRANSACTION_onScanFinish:
				data.enforceInterface(DESCRIPTOR);
				this.onScanFinish(data.readInt());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMediaScannerCallbackLitener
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
			public void onScanStart() throws RemoteException
			{
				// A null array writes only the token, which matches the onScanStart case reading
				// nothing after it.
				call(TRANSACTION_onScanStart, null);
			}

			@Override
			public void onProgressUpdate(int progress, int max) throws RemoteException
			{
				call(TRANSACTION_onProgressUpdate, new int[] { progress, max });
			}

			@Override
			public void onScanFinish(int result) throws RemoteException
			{
				call(TRANSACTION_onScanFinish, new int[] { result });
			}

			private void call(int code, int[] args) throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if (args != null)
					{
						for (int arg : args)
						{
							data.writeInt(arg);
						}
					}
					this.mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the receiver recorded; on success it consumes the
					// header written by writeNoException.
					reply.readException();
				} finally
				{
					// Pooled parcels are returned in finally, even when transact or readException
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Codes are fixed offsets from FIRST_CALL_TRANSACTION that both processes must share, so
		 * reordering them changes the protocol.
		 */
		static final int TRANSACTION_onScanStart = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onProgressUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onScanFinish = IBinder.FIRST_CALL_TRANSACTION + 2;
	}

	public abstract void onScanStart() throws RemoteException;

	/**
	 * @param progress 進捗値
	 * @param max 最大値
	 */
	public abstract void onProgressUpdate(int progress, int max) throws RemoteException;

	/**
	 * @param result 終了状態(MediaScanner.MediaScannerEventListener の SUCCESS / FAILED / CANCELED)
	 */
	public abstract void onScanFinish(int result) throws RemoteException;

}
