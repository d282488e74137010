/*
 * Runs the check-in call off the main thread and reads its answer back on the main thread. The
 * offer and its check-in count are captured in the constructor. The request and the COUNTTIMER
 * intent therefore carry the count taken when the task was made, even if the fragment's offer
 * changes meanwhile. A failed answer stops at isSuccess with tag "check"; a body that is not a
 * JSON object ends in the catch and is only logged.
 */
package velvilia.plat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.ServerResponse;
import velvilia.plat.util.VelviliaUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Asks the ad server for the offer's check-in (VelviliaConnect.cinstall with the check-in count).
 * Mode 2: the APK (uri) is downloaded again; when the answer says open, the installer opens and the
 * count-down starts as OpenService does for appstatus 20. Mode 9: the trial is over; on success the
 * lists get ADS.CHECK.SUCCESS and the page loads the offer again. The answer's msg is shown when dlg
 * is set.
 */
class UpdateTask extends AsyncTask<String, Void, String> {
	private final VelviliaFmtDetailInstall install;
	private final Activity activity;
	private final int mode;
	private final Uri uri;
	private final Ads ads;
	private final int cksNum;

	UpdateTask(VelviliaFmtDetailInstall install, Activity activity, int mode, Uri uri) {
		this.install = install;
		this.activity = activity;
		this.mode = mode;
		this.uri = uri;
		this.ads = install.mAds;
		this.cksNum = VelviliaUtil.getCksNum(activity, ads);
	}

	@Override
	protected String doInBackground(String... params) {
		return VelviliaConnect.getInstance().cinstall(ads.getId(), cksNum, mode);
	}

	@Override
	protected void onPostExecute(String result) {
		ServerResponse response = new ServerResponse(result);
		if (!response.isSuccess(activity, "check")) {
			return;
		}
		try {
			JSONObject json = (JSONObject) new JSONTokener(response.body).nextValue();
			// optInt gives 0 for a missing dlg, so no toast is shown unless the answer asks for
			// one.
			if (json.optInt("dlg") != 0) {
				Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_LONG).show();
			}
			// In mode 9 the open flag is ignored and only the reward path runs.
			if (mode == 9) {
				InstallTask.rewarded(install, ads, "velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
			} else if (json.optInt("open") == 1) {
				InstallTask.openInstaller(activity, ads, uri);
				Intent local = new Intent(activity, LocalService.class);
				local.setAction("velvilia.plat.intent.action.COUNTTIMER");
				local.putExtra("aid", ads.getId());
				local.putExtra("packageName", ads.getPackageName());
				// The intent carries all that LocalService needs to time the trial without reading
				// the offer again: its id, its package, the trial length from getExpTime, its
				// status and the check-in count.
				local.putExtra("millisInFuture", VelviliaUtil.getExpTime(ads));
				local.putExtra("status", ads.getStatus());
				local.putExtra("cksNum", cksNum);
				activity.startService(local);
			}
		} catch (Exception e) {
			LogUtils.LOGE(VelviliaFmtDetailInstall.TAG, e.getMessage(), e);
		}
	}
}
