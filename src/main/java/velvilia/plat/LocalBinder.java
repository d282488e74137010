/*
 * Wraps the LocalService instance so that a client in the same process can reach the object itself
 * through getService.
 */
package velvilia.plat;

import android.os.Binder;

/**
 * The binder LocalService hands out, so that a bound detail page reads the service's state.
 */
class LocalBinder extends Binder {
	private final LocalService service;

	LocalBinder(LocalService service) {
		this.service = service;
	}

	LocalService getService() {
		return service;
	}
}
