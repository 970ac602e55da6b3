/*
 * Defines a Binder IPC contract with four calls: send a parcelable action, register or unregister
 * a callback, and ask whether the service is active. Stub is the receiving side. Its onTransact
 * unpacks each request by transaction code and passes it to the abstract methods a concrete
 * service implements. Proxy is the calling side. Each of its methods writes the interface token
 * and the arguments into a Parcel, transacts, and rethrows any exception reported in the reply.
 * asInterface chooses between the two, so a caller in the same process skips marshalling; both
 * sides must agree on the descriptor and on the argument layout for each code.
 */
package jp.alvono.android.store.mediaservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaService extends IInterface
{

	public static abstract class Stub extends Binder implements
			IMediaService
	{
		/**
		 * Token that Proxy writes first in every request and that enforceInterface checks, so a
		 * call carrying a different token is rejected on the receiving side.
		 */
		private static final String DESCRIPTOR = "jp.alvono.android.store.mediaservice.IService";

		public Stub()
		{
			// Registers this object under the descriptor, so that queryLocalInterface on the same
			// Binder hands it back directly.
			attachInterface(this, DESCRIPTOR);
		}

		public static IMediaService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// A local interface means the Binder lives in this process, so the object is returned
			// as it is; otherwise every call is marshalled through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IMediaService))
			{
				return (IMediaService) iin;
			}
			return new IMediaService.Stub.Proxy(obj);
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
			case TRANSACTION_sendAction:
				data.enforceInterface(DESCRIPTOR);
				MediaServiceAction action;
				// Reads the null marker written by Proxy.sendAction: 0 means null was sent, and
				// any other value means a parcelled action follows.
				if ((0 == data.readInt()))
				{
					action = null;
				} else
				{
					action = MediaServiceAction.CREATOR
							.createFromParcel(data);
				}

				this.sendAction(action);
				reply.writeNoException();
				return true;
			case TRANSACTION_registerCallback:
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a Binder and is wrapped by the callback's own
				// asInterface, so it may be a local object or a proxy.
				MediaServiceCallback cb = MediaServiceCallback.Stub
						.asInterface(data
								.readStrongBinder());
				this.registerCallback(cb);
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterCallback:
				data.enforceInterface(DESCRIPTOR);
				MediaServiceCallback cb_1 = MediaServiceCallback.Stub
						.asInterface(data
								.readStrongBinder());
				this.unregisterCallback(cb_1);
				reply.writeNoException();
				return true;
			case TRANSACTION_isActive:
				data.enforceInterface(DESCRIPTOR);
				boolean result;
				result = isActive();
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false; Proxy.isActive reads any
				// nonzero value as true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			// Codes not listed here fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMediaService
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
			public void sendAction(MediaServiceAction action)
					throws RemoteException
			{
				// Both parcels come from a pool and are recycled in the finally block, even when
				// transact or readException throws.
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if (action != null)
					{
						data.writeInt(1);
						action.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					this.mRemote.transact(
							TRANSACTION_sendAction, data, reply, 0);
					// Throws if the reply carries an exception written by the remote side;
					// otherwise it consumes the header written by writeNoException.
					reply.readException();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void registerCallback(MediaServiceCallback cb)
					throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null Binder.
					data.writeStrongBinder(cb != null ? cb.asBinder()
							: null);
					this.mRemote.transact(
							TRANSACTION_registerCallback, data,
							reply, 0);
					reply.readException();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterCallback(MediaServiceCallback cb)
					throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(cb != null ? cb.asBinder()
							: null);
					this.mRemote
							.transact(TRANSACTION_unregisterCallback,
									data, reply, 0);
					reply.readException();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isActive() throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					boolean result = false;
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_isActive,
							data, reply, 0);
					reply.readException();
					// Must come after readException, because the int result follows the exception
					// header in the reply.
					result = 0 != reply.readInt();
					return result;
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}

		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact must map them
		 * the same way, so changing one side alone misroutes calls.
		 */
		static final int TRANSACTION_sendAction = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 3;
	}

	public abstract void sendAction(MediaServiceAction action)
			throws RemoteException;

	public abstract void registerCallback(MediaServiceCallback cb)
			throws RemoteException;

	public abstract void unregisterCallback(MediaServiceCallback cb)
			throws RemoteException;

	public abstract boolean isActive() throws RemoteException;

}
