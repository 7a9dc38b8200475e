/*
 * Declares two binder calls: a yes-or-no query about a package name and the handover of an Intent.
 */
package app.ipc;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppService extends IInterface {

	boolean hasPackagePermission(String packageName) throws RemoteException;

	boolean dispatchIntent(Intent intent) throws RemoteException;
}
