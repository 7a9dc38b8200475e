/*
 * Server-side binder stub that reads each incoming transaction, calls the matching abstract method
 * a subclass implements, and writes the result to the reply. asInterface returns the local object
 * when the binder was attached in this process under the same descriptor, and otherwise wraps it
 * in RemoteServiceProxy. A process-wide default implementation is kept on RemoteServiceProxy and
 * can be set once.
 */
package app.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.RemoteServiceProxy;

public abstract class AppServiceStub extends Binder implements IAppService {

	public AppServiceStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	public static IAppService getDefaultImpl() {
		return RemoteServiceProxy.sDefaultImpl;
	}

	/**
	 * Only the first non-null implementation is stored: null returns false and leaves the default
	 * unset, and a second call throws.
	 */
	public static boolean setDefaultImpl(final IAppService impl) {
		if(RemoteServiceProxy.sDefaultImpl == null) {
			if(impl != null) {
				RemoteServiceProxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}
		throw new IllegalStateException("setDefaultImpl() called twice");
	}

	/** Convert a binder object into the Binder interface. */
	public static IAppService asInterface(final IBinder obj) {
		if(null == obj) return null;
		// The constructor attaches this object under the descriptor, which is what lets this
		// lookup find it without a proxy.
		final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
		if((null != iface) && (iface instanceof IAppService)) {
			return (IAppService) iface;
		}
		return new RemoteServiceProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
		switch(code) {
			// A descriptor query is answered before any interface check, so it succeeds for any
			// caller.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
		}
		switch(code) {
			case TRANSACTION_bindApplication: {
				// Rejects a parcel whose header names a different interface descriptor.
				data.enforceInterface(DESCRIPTOR);
				final String _arg0;
				_arg0 = data.readString();
				final boolean _result = this.hasPackagePermission(_arg0);
				reply.writeNoException();
				// The boolean goes out as the int 1 or 0, and the caller must read it back the
				// same way.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_startActivity: {
				data.enforceInterface(DESCRIPTOR);
				final Intent _arg0;
				// A leading int says whether an Intent follows; zero means the caller sent null.
				if(0 != data.readInt()) {
					_arg0 = Intent.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				final boolean _result = this.dispatchIntent(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
		}
		// Unknown codes go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

	public static final String DESCRIPTOR = "twmyp.xcrls.ycnpn";

	public static final int TRANSACTION_bindApplication = IBinder.FIRST_CALL_TRANSACTION;
	public static final int TRANSACTION_startActivity = (IBinder.FIRST_CALL_TRANSACTION + 1);
}
