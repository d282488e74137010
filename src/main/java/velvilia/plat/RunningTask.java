/*
 * RunningTask reposts itself on the service's handler every timeoutMillis until its time is up. It
 * reads and writes the service's runningTask and bound fields and reads targetPackage and
 * millisInFuture. Giving runningTask another value is how the service stops it.
 */
package velvilia.plat;

import android.content.Intent;
import android.os.SystemClock;

import velvilia.plat.lib.LogUtils;

/**
 * The trial count-down of LocalService's target app, run on the service's handler thread. Every
 * timeoutMillis it looks whether the app is in front (bound stays true once it was seen); once more
 * than millisInFuture whole seconds have passed it ends the task and asks the detail page to
 * refresh (UPDATE.UI), whose check rewards only a trial longer than its length.
 */
class RunningTask implements Runnable {
	private final LocalService service;
	/**
	 * Taken when the task is constructed, so the count starts at creation, not at the first run.
	 */
	long startTime = SystemClock.elapsedRealtime();

	RunningTask(LocalService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// A cancelled or replaced task stops here.
		if (service.runningTask != this) {
			return;
		}
		if (service.isAppForeground(service.targetPackage)) {
			service.bound = true;
		}
		// For millisInFuture 30 the task ends once 31000 ms have passed since startTime; the +1
		// adds the extra second.
		if (SystemClock.elapsedRealtime() - startTime >= (service.millisInFuture + 1) * 1000L) {
			LogUtils.LOGD(LocalService.logTag, "count down done " + service.targetPackage + " bound:" + service.bound);
			// Cleared before the broadcast so that any later post of this task stops at the check
			// above.
			service.runningTask = null;
			service.sendBroadcast(new Intent("velvilia.plat.intent.action.UPDATE.UI"));
		} else {
			service.handler.postDelayed(this, service.timeoutMillis);
		}
	}
}
