/*
 * DetailLoadTask runs the network call off the main thread and applies the answer on it.
 * onPreExecute shows the empty layout, doInBackground fetches the raw answer, and onPostExecute
 * parses it into the page's dps before binding and broadcasting.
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
 * Loads the deep task's detail by id (params[0], VelviliaConnect.deepDetail, answer data.deep). On
 * success the page shows it and the list gets DPS.LOAD.DONE with the loaded "dps"; otherwise the
 * page says the load failed.
 */
class DetailLoadTask extends AsyncTask<String, Void, String> {
	private final VelviliaFmtDetailDeep deep;

	DetailLoadTask(VelviliaFmtDetailDeep deep) {
		this.deep = deep;
	}

	@Override
	protected void onPreExecute() {
		// Shown before the call so the page is in its loading state while the call runs.
		deep.emptyLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] must be a decimal id; any other text throws while parsing, on the worker
		// thread.
		return VelviliaConnect.getInstance().deepDetail(Long.parseLong(params[0]));
	}

	@Override
	protected void onPostExecute(String result) {
		ServerResponse response = new ServerResponse(result);
		try {
			if (response.isSuccess(null, "deep")) {
				JSONObject data = (JSONObject) new JSONTokener(response.body).nextValue();
				// The page's dps is replaced before bindDetail, which reads it, and before the
				// broadcast, which carries it.
				deep.dps = new Dps(data.getJSONObject("deep"));
				deep.emptyLayout.setVisibility(View.GONE);
				deep.bindDetail();
				Intent intent = new Intent("velvilia.plat.intent.action.DPS.LOAD.DONE");
				intent.putExtra("dps", deep.dps);
				deep.activity.sendBroadcast(intent);
				// Returns so that the failure text below is set only after a failed answer or a
				// parse error.
				return;
			}
		} catch (Exception e) {
			LogUtils.LOGE(VelviliaFmtDetailDeep.logTag, e.getMessage(), e);
		}
		// Reached on an unsuccessful answer and on any exception while parsing: the spinner hides
		// and the empty text shows the failure message.
		deep.emptyProgress.setVisibility(View.GONE);
		deep.emptyText.setText(R.string.velvilia_no_search_results);
	}
}
