/*
 * LoadAdsTask fetches on a worker thread and applies the answer on the main thread. The loading
 * layout shows first; then a successful answer replaces the page's mAds, hides the layout,
 * refreshes the page and broadcasts the new offer. InstallTask.rewarded starts one after a
 * verified trial.
 */
package velvilia.plat;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.ServerResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads the offer's detail by id (params[0], VelviliaConnect.appDetail, answer data.ad). On success
 * the page shows it and the lists get ADS.LOAD.DONE with the loaded "ads"; otherwise the page says
 * the load failed.
 */
class LoadAdsTask extends AsyncTask<String, Void, String> {
	private final VelviliaFmtDetailInstall install;

	LoadAdsTask(VelviliaFmtDetailInstall install) {
		this.install = install;
	}

	@Override
	protected void onPreExecute() {
		install.mEmptyLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] must parse as a long; callers pass the id as text.
		return VelviliaConnect.getInstance().appDetail(Long.parseLong(params[0]));
	}

	@Override
	protected void onPostExecute(String result) {
		ServerResponse response = new ServerResponse(result);
		try {
			if (response.isSuccess(null, "detail")) {
				JSONObject data = (JSONObject) new JSONTokener(response.body).nextValue();
				// mAds is replaced before refreshDetail, which draws from it, and before the
				// broadcast, which carries it.
				install.mAds = new Ads(data.getJSONObject("ad"));
				install.mEmptyLayout.setVisibility(View.GONE);
				install.refreshDetail();
				Intent intent = new Intent("velvilia.plat.intent.action.ADS.LOAD.DONE");
				intent.putExtra("ads", install.mAds);
				install.mActivity.sendBroadcast(intent);
				return;
			}
		} catch (Exception e) {
			LogUtils.LOGE(VelviliaFmtDetailInstall.TAG, e.getMessage(), e);
		}
		// Reached on an unsuccessful answer and on any exception while parsing.
		install.mEmptyProgress.setVisibility(View.GONE);
		install.mEmptyText.setText(R.string.velvilia_no_search_results);
	}
}
