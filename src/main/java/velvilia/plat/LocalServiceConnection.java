/*
 * Android calls onServiceConnected once the bind completes and onServiceDisconnected when the
 * service's process goes away. mBoundService is therefore null before the first connection and
 * after a loss.
 */
package velvilia.plat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound LocalService in the detail page's mBoundService while the binding lasts (only
 * LocalService's own binder carries it).
 */
class LocalServiceConnection implements ServiceConnection {
	private final VelviliaFmtDetailInstall install;

	LocalServiceConnection(VelviliaFmtDetailInstall install) {
		this.install = install;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The instanceof check leaves mBoundService unchanged for any other binder.
		if (service instanceof LocalBinder)
			install.mBoundService = ((LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		install.mBoundService = null;
	}
}
