/*
 * Runs LocalService's commands on the given looper, so the count-down task, the bound flag and the
 * target package only change on that one thread. Cases 10 and 30 both take the current RunningTask
 * off the queue before replacing or dropping it, so at most one count-down stays posted. Case 20
 * only moves the running task's start time and does nothing when no task exists.
 */
package velvilia.plat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import velvilia.plat.lib.LogUtils;

/**
 * LocalService's messages: 10 starts the count-down for targetPackage, 20 restarts it (the app was
 * just launched), 30 cancels it and clears the target, 50 hands the next completed download on,
 * 60 sends a track event (extras packageName, data, param).
 */
final class ServiceHandler extends Handler {
	private final LocalService service;

	ServiceHandler(LocalService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		LogUtils.LOGD(LocalService.logTag, "handleMessage " + msg.what);
		switch (msg.what) {
		case 10:
			removeCallbacks(service.runningTask);
			service.bound = false;
			service.runningTask = new RunningTask(service);
			post(service.runningTask);
			break;
		case 20:
			if (service.runningTask != null) {
				service.runningTask.startTime = SystemClock.elapsedRealtime();
			}
			break;
		case 30:
			removeCallbacks(service.runningTask);
			service.runningTask = null;
			service.targetPackage = null;
			service.bound = false;
			break;
		case 50:
			LocalService.openCompleteAndVisible(service, service);
			break;
		case 60:
			Bundle data = msg.getData();
			try {
				// A failure in trackEvent is logged and swallowed, so the looper keeps handling
				// later messages.
				VelviliaConnect.getInstance().trackEvent(data.getString("packageName"),
						data.getString("data"), data.getString("param"));
			} catch (Exception e) {
				LogUtils.LOGE(LocalService.logTag, e.getMessage(), e);
			}
			break;
		default:
			break;
		}
	}
}
