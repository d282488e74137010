/*
 * Sends the sinstall report off the main thread. doInBackground looks up the ad id stored for the
 * package and passes it to VelviliaConnect. onPostExecute only logs the answer, which is null
 * after any exception.
 */
package velvilia.plat.receiver;

import android.content.Context;
import android.os.AsyncTask;

import velvilia.plat.VelviliaConnect;
import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.VelviliaPreferences;

/**
 * Tells the ad server (sinstall) that the offer's app, whose "package:id" entry is "doing", was
 * installed and launched.
 */
class InstallWatchTask extends AsyncTask<String, Void, String> {
	private final Context context;
	private final String packageName;

	InstallWatchTask(Context context, String packageName) {
		// Keeping the application context stops the task from holding on to a shorter-lived caller
		// context while it runs.
		this.context = context.getApplicationContext();
		this.packageName = packageName;
	}

	@Override
	protected String doInBackground(String... params) {
		long aid = VelviliaPreferences.getInstallingAdId(context, packageName);
		try {
			return VelviliaConnect.getInstance().sinstall(aid);
		} catch (Exception e) {
			LogUtils.LOGE(AppStatusReceiver.logTag, e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		LogUtils.LOGD(AppStatusReceiver.logTag, "sinstall " + packageName + ":" + result);
	}
}
