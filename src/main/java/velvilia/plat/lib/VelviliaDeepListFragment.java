/*
 * Shows a list of Dps entries fetched from the server, keeps them in an adapter, and refetches
 * when the list is empty or older than 24 hours. onResume and setUserVisibleHint both go through
 * onPageSelected, which decides whether to start a DpsLoadTask. The task parses and sorts the
 * response off the UI thread, then installs the items and saves the fetch time. DpsReceiver swaps
 * updated entries into the adapter's list by id and sets mNotifyOnChange, so the next page
 * selection re-sorts and redraws. isLoader stops two loads from running at once; hiding the page
 * or destroying the view cancels a running task.
 */
package velvilia.plat.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import velvilia.plat.CompDps;
import velvilia.plat.Dps;
import velvilia.plat.VelviliaConnect;
import velvilia.plat.util.VelviliaPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VelviliaDeepListFragment extends ListFragment {
	private static final String TAG = LogUtils.makeLogTag(VelviliaDeepListFragment.class);
	/**
	 * True from the moment a task is started until showResult finishes, and reset to false when a
	 * running task is cancelled.
	 */
	public boolean isLoader;

	// Ids that ListFragment looks up to find its empty view, progress and list containers
	private static final int INTERNAL_EMPTY_ID = 0x00ff0001;  
	private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;  
	private static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003; 

	/**
	 * Stays null until the first load that returns at least one entry.
	 */
	private VelviliaDeepItemAdapter mAdapter;
	private DpsLoadTask mAsyncTask;
	/**
	 * Set by DpsReceiver and consumed by onPageSelected, so a re-sort waits until the page is
	 * shown again.
	 */
	private boolean mNotifyOnChange;
	private DpsReceiver mReceiver;
	private Activity mActivity;

	public static VelviliaDeepListFragment newInstance() {
		VelviliaDeepListFragment f = new VelviliaDeepListFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGI(TAG, "onCreate");
		// onAttach runs before onCreate, so mActivity is already set here; the receiver is
		// unregistered in onDestroy.
		mReceiver = new DpsReceiver();
		IntentFilter mIntentFilter;
		// Creates a new IntentFilter
		mIntentFilter = new IntentFilter();
		// Adds the broadcast actions this fragment listens for
		mIntentFilter.addAction("velvilia.plat.intent.action.DPS.LOAD.DONE");
		mIntentFilter.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
		// only this app, which holds the signature permission, may send these
		mActivity.registerReceiver(mReceiver, mIntentFilter, mActivity.getPackageName() + ".permission.VELVILIA", null);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.velvilia_custom_list_layout, container, false);
		// The progress bar's parent must be a LinearLayout and the list's parent a FrameLayout, or
		// these casts throw.
		final ProgressBar pBar = (ProgressBar) view.findViewById(android.R.id.progress);
		LinearLayout pFrame = (LinearLayout)pBar.getParent();
		// Giving the containers the internal ids lets setListShown and setEmptyText work on this
		// custom layout.
		pFrame.setId(INTERNAL_PROGRESS_CONTAINER_ID);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		FrameLayout listViewContainer = (FrameLayout)listView.getParent();
		listViewContainer.setId(INTERNAL_LIST_CONTAINER_ID);
		TextView internalEmptyView = (TextView) view.findViewById(R.id.internalEmpty);
		internalEmptyView.setId(INTERNAL_EMPTY_ID);
		// A fully transparent cache colour hint stops the list from filling its background with a
		// solid colour while scrolling.
		listView.setCacheColorHint(0x00000000);
		LogUtils.LOGI(TAG, "onCreateView");
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = getActivity();
		LogUtils.LOGI(TAG, "onAttach");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The Dps is sent under the "dps" extra, which VelviliaFmtActivityDeep reads in onCreate
		// and again in onBack.
		Dps entry = (Dps) l.getItemAtPosition(position);
		Intent intent = new Intent(mActivity, VelviliaFmtActivityDeep.class);
		intent.putExtra("dps", entry);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.LOGI(TAG, "onActivityCreated");
		setHasOptionsMenu(false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtils.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + this.isResumed());
		// The hint can arrive before the fragment is resumed; in that case onResume makes the
		// onPageSelected call instead.
		if (getUserVisibleHint()) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// Resetting isLoader on cancel lets the next onPageSelected start a fresh load.
			if (mAsyncTask != null) {
				if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					isLoader = false;
					LogUtils.LOGI(TAG, "mAsyncTask cancel");
					mAsyncTask.cancel(true);
				} else {
					LogUtils.LOGI(TAG, "AsyncTask.Status.FINISHED");
				}
				mAsyncTask = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.LOGI(TAG, "onResume");
		if (getUserVisibleHint()) {
			onPageSelected();
		}
	}

	public void onPageSelected() {
		LogUtils.LOGI(TAG, "onPageSelected");
		// A value of -1 is treated as no recorded fetch, which skips the staleness check.
		long time = VelviliaPreferences.getLong(mActivity, "last_update_time" + VelviliaDeepListFragment.class.getName());
		if (time != -1 && mAdapter != null && mAdapter.getCount() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			// Example: a fetch saved at 10:00 counts as stale at any time after 10:00 the next
			// day.
			cal.add(Calendar.HOUR_OF_DAY, 24);
			if (System.currentTimeMillis() > cal.getTimeInMillis()) {
				if (!isLoader && mAdapter != null) {
					// Emptying the list makes getCount() return 0, so the second branch below
					// starts a reload; a load already in flight is left alone.
					mAdapter.getList().clear();
					LogUtils.LOGI(TAG, "onPageSelected clear");
				}
			}
		}
		// Loads on the first visit, or when the list is empty and no load is running; otherwise it
		// only applies a pending re-sort.
		if (mAdapter == null && !isLoader) {
			isLoader = true;
			mAsyncTask = new DpsLoadTask();
			mAsyncTask.execute();
		} else if (!isLoader && mAdapter.getCount() == 0) {
			isLoader = true;
			mAsyncTask = new DpsLoadTask();
			mAsyncTask.execute();
		} else {
			if (mNotifyOnChange) {
				LogUtils.LOGI(TAG, "onPageSelected mNotifyOnChange");
				mNotifyOnChange = false;
				Collections.sort(mAdapter.getList(), new CompDps());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.LOGI(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		LogUtils.LOGI(TAG, "onDestroyView");
		// Cancels here so onPostExecute never reaches views that are being destroyed.
		if (mAsyncTask != null) {
			if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoader = false;
				LogUtils.LOGI(TAG, "mAsyncTask cancel");
				mAsyncTask.cancel(true);
			} else {
				LogUtils.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			mAsyncTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtils.LOGI(TAG, "onDestroy");
		if (mReceiver != null) {
			LogUtils.LOGI(TAG, "unregisterReceiver");
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	private class DpsLoadTask extends AsyncTask<String, Integer, ArrayList<Dps>> {
		/**
		 * The background thread fills items, success and noError, and showResult reads them on the
		 * UI thread.
		 */
		ArrayList<Dps> items = new ArrayList<Dps>();
		boolean success = false;
		boolean noError = true;

		@Override
		protected ArrayList<Dps> doInBackground(String... params) {
			String response = VelviliaConnect.getInstance().fetchDeeps();
			// Returning null skips parsing when the task was cancelled while the fetch was
			// running.
			if (isCancelled()) {
				LogUtils.LOGI(TAG, "isCancelled");
				return null;
			}
			try {
				response = response.trim();
				// Expects a root object with boolean "isok" and a string "data" that holds more
				// JSON with a "ptdps" array whose elements each have a "deep" object.
				JSONObject rootObj = (JSONObject) new JSONTokener(response).nextValue();
				success = rootObj.optBoolean("isok", false);
				if (success) {
					// "data" is JSON encoded as a string, so it is tokenized a second time.
					JSONObject j = (JSONObject) new JSONTokener(rootObj.optString("data", "")).nextValue();
					JSONArray tasksJson = j.optJSONArray("ptdps");
					for (int i = 0; i < tasksJson.length(); i++) {
						JSONObject dpJson = tasksJson.getJSONObject(i).getJSONObject("deep");
						Dps dp = new Dps(dpJson);
						items.add(dp);
					}
					// Uses the same comparator that onPageSelected applies after broadcast
					// updates.
					Collections.sort(items, new CompDps());
				}
			} catch (Exception e) {
				noError = false;
				LogUtils.LOGE(TAG, e.getMessage(), e);
			}
			// Returns items even after an exception; showResult relies on the flags, not on this
			// value, to tell the outcomes apart.
			return items;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list and shows the progress container until showResult runs.
			setListShown(false);
		}

		@Override
		protected void onPostExecute(ArrayList<Dps> response) {
			showResult(response);
		}

		/**
		 * Only a successful, error-free and non-empty result installs the adapter and saves the
		 * fetch time, so any other outcome leaves the stale check unrecorded and a later selection
		 * retries.
		 */
		protected void showResult(ArrayList<Dps> response) {
			if (response == null) {
				LogUtils.LOGI(TAG, "response is null");
				return;
			}
			if (success) {
				if (noError) {
					if (items.size() > 0) {
						// Reuses an adapter already attached to the list, so a reload replaces its
						// data instead of creating another adapter.
						mAdapter = (VelviliaDeepItemAdapter) getListAdapter();
						if (mAdapter == null) {
							mAdapter = new VelviliaDeepItemAdapter(mActivity);
						}
						setListAdapter(mAdapter);
						mAdapter.setList(items);
						VelviliaPreferences.putLong(mActivity, "last_update_time" + VelviliaDeepListFragment.class.getName(),
									System.currentTimeMillis());
					} else {
						setEmptyText(getString(R.string.velvilia_no_data));
					}
				} else {
					setEmptyText(getString(R.string.velvilia_no_search_results));
				}
			} else {
				setEmptyText(getString(R.string.velvilia_no_search_results));
			}
			// The list fades in only when the fragment is resumed; otherwise it appears at once.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
			isLoader = false;
		}
	}

	private class DpsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.LOGI(TAG, "action:" + intent.getAction());
			// Broadcasts that arrive before the first successful load are ignored.
			if (mAdapter == null) {
				return;
			}
			List<Dps> items = mAdapter.getList();
			Dps dps = intent.getParcelableExtra("dps");
			for (int i = 0; i < items.size(); i++) {
				Dps item = items.get(i);
				// Ids are compared with ==, and each match is replaced at the same index, so the
				// order holds until the deferred re-sort.
				if (item.getId() == dps.getId()) {
					items.remove(item);
					items.add(i, dps);
					mNotifyOnChange = true;
					LogUtils.LOGI(TAG, "onReceive mNotifyOnChange");
				}
			}
		}
	}

}
