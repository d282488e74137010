/*
 * InstallTask sends the verify call on a worker thread and acts on the answer on the main thread.
 * The offer is captured when the task is built, so later changes to the page's mAds do not change
 * what is verified. After a successful answer it may show the server message. It then marks the
 * offer in preferences under packageName:id, with "done" for mode 9 and "doing" when the installer
 * opens. rewarded and openInstaller are static helpers that take the page or activity and the
 * offer as arguments.
 */
package velvilia.plat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.miji.MijiConnect;

import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.ServerResponse;
import velvilia.plat.util.VelviliaPreferences;
import velvilia.plat.util.VelviliaUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Asks the ad server to verify the offer's install (VelviliaConnect.verifyInstall). Mode 1: the
 * downloaded APK (uri) is there; when the answer says open, the installer opens and the trial is set
 * up as OpenService does for appstatus 0. Mode 9: the trial is over; on success the lists get
 * ADS.VERIFY.SUCCESS and the page loads the offer again. The answer's msg is shown when dlg is set.
 */
class InstallTask extends AsyncTask<String, Void, String> {
	private final VelviliaFmtDetailInstall install;
	private final Activity activity;
	private final int mode;
	private final Uri uri;
	private final Ads ads;

	InstallTask(VelviliaFmtDetailInstall install, Activity activity, int mode, Uri uri) {
		this.install = install;
		this.activity = activity;
		this.mode = mode;
		this.uri = uri;
		// Captured now so the verified offer stays the one the task started with.
		this.ads = install.mAds;
	}

	@Override
	protected String doInBackground(String... params) {
		return VelviliaConnect.getInstance().verifyInstall(ads.getId(), mode);
	}

	@Override
	protected void onPostExecute(String result) {
		ServerResponse response = new ServerResponse(result);
		// An unsuccessful answer returns before anything is stored or started.
		if (!response.isSuccess(activity, "install")) {
			return;
		}
		try {
			JSONObject json = (JSONObject) new JSONTokener(response.body).nextValue();
			// Any non-zero dlg shows msg; a missing dlg reads as 0 and shows nothing.
			if (json.optInt("dlg") != 0) {
				Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_LONG).show();
			}
			if (mode == 9) {
				// For package com.example.app and id 42 the key is com.example.app:42.
				VelviliaPreferences.putString(activity, ads.getPackageName() + ":" + ads.getId(), "done");
				rewarded(install, ads, "velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
			} else if (json.optInt("open") == 1) {
				openInstaller(activity, ads, uri);
				VelviliaPreferences.putString(activity, ads.getPackageName() + ":" + ads.getId(), "doing");
				// The same extras as InstallActionClickListener.startTrial, so LocalService gets
				// the same id, package, length and status either way.
				Intent local = new Intent(activity, LocalService.class);
				local.setAction("velvilia.plat.intent.action.COUNTTIMER");
				local.putExtra("aid", ads.getId());
				local.putExtra("packageName", ads.getPackageName());
				local.putExtra("millisInFuture", VelviliaUtil.getExpTime(ads));
				local.putExtra("status", ads.getStatus());
				activity.startService(local);
			}
		} catch (Exception e) {
			LogUtils.LOGE(VelviliaFmtDetailInstall.TAG, e.getMessage(), e);
		}
	}

	// tells the lists (action, with "ads") and loads the offer again
	static void rewarded(VelviliaFmtDetailInstall install, Ads ads, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("ads", ads);
		install.mActivity.sendBroadcast(intent);
		// The new load is stored in mAsyncTask, replacing the page's reference to any earlier
		// task; its onPreExecute shows the loading layout again.
		install.mAsyncTask = new LoadAdsTask(install).execute(new String[] { String.valueOf(ads.getId()) });
	}

	/**
	 * Opens the installer for the APK and notes, as OpenService does, that this install comes from
	 * the offer wall (from_package 3, install_package_name, click_time, the install time).
	 */
	static void openInstaller(Activity activity, Ads ads, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK starts the installer as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		activity.startActivity(intent);
		VelviliaPreferences.putInt(activity, "from_package", 3);
		MijiConnect.setFrom(activity, 3);
		VelviliaPreferences.putString(activity, "install_package_name", ads.getPackageName());
		// click_time is wall-clock milliseconds, while the install time below is elapsedRealtime
		// counted since boot, so the two can't be compared directly.
		VelviliaPreferences.putLong(activity, "click_time", System.currentTimeMillis());
		// The key is the package name with package_installed_time appended directly, without a
		// separator.
		VelviliaPreferences.putLong(activity, ads.getPackageName() + "package_installed_time", SystemClock.elapsedRealtime());
	}
}
