/*
 * Each call writes the interface token and its argument into an obtained Parcel and sends it over
 * the wrapped binder under a transaction code from AppServiceStub. It then reads back any remote
 * exception, followed by an int taken as the boolean result. Both parcels are recycled in finally,
 * whether the call returns or throws.
 */
package app.remote;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.IAppService;
import app.ipc.AppServiceStub;

/**
 * The calling side of IAppService: parcels each call as AppServiceStub.onTransact reads it.
 */
public final class RemoteServiceProxy implements IAppService {

	/** Takes a call that the remote side does not handle, once set through AppServiceStub.setDefaultImpl. */
	public static IAppService sDefaultImpl;

	private final IBinder mRemote;

	public RemoteServiceProxy(final IBinder remote) {
		this.mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return this.mRemote;
	}

	@Override
	public boolean hasPackagePermission(final String packageName) throws RemoteException {
		final Parcel _data = Parcel.obtain();
		final Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AppServiceStub.DESCRIPTOR);
			_data.writeString(packageName);
			// transact returns false when the remote side did not handle the code; in that case a
			// default implementation, if one is set, answers instead and the reply is never read.
			if(!this.mRemote.transact(AppServiceStub.TRANSACTION_bindApplication, _data, _reply, 0) && sDefaultImpl != null) {
				return sDefaultImpl.hasPackagePermission(packageName);
			}
			_reply.readException();
			return 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean dispatchIntent(final Intent intent) throws RemoteException {
		final Parcel _data = Parcel.obtain();
		final Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AppServiceStub.DESCRIPTOR);
			// A leading 1 or 0 flag tells the reader whether an Intent follows, so a null intent
			// crosses as the 0 alone.
			if(intent != null) {
				_data.writeInt(1);
				intent.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			if(!this.mRemote.transact(AppServiceStub.TRANSACTION_startActivity, _data, _reply, 0) && sDefaultImpl != null) {
				return sDefaultImpl.dispatchIntent(intent);
			}
			_reply.readException();
			return 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
