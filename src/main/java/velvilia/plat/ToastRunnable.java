/*
 * Wraps one toast so it can be posted to a Handler; the toast is built inside run, on the thread
 * that runs it, with the IntentService as its context.
 */
package velvilia.plat;

import android.app.IntentService;
import android.widget.Toast;

/**
 * Shows a toast. OpenService posts it to the main looper, since its intents run on a worker thread.
 */
class ToastRunnable implements Runnable {
	private final IntentService context;
	private final CharSequence text;

	ToastRunnable(IntentService context, CharSequence text) {
		this.context = context;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
