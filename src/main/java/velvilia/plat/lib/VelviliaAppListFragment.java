/*
 * Shows a list of Ads entries fetched from the server, inside a parent pager fragment. Loading
 * starts from onPageSelected, which both onResume and setUserVisibleHint call only when this
 * fragment and its parent are visible. LoadAdsTask fetches and parses the JSON off the main
 * thread, filters entries with validTask, sorts them with CompAds and hands them to the adapter. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, patches that same list in
 * place and sets mNotifyOnChange, so the next selection resorts and redraws it. The isLoader flag
 * keeps a second load from starting while one is running.
 */
package velvilia.plat.lib;

import static velvilia.plat.lib.LogUtils.LOGE;
import static velvilia.plat.lib.LogUtils.LOGI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import velvilia.plat.Ads;
import velvilia.plat.CompAds;
import velvilia.plat.VelviliaConnect;
import velvilia.plat.util.VelviliaPreferences;
import velvilia.plat.util.VelviliaUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 定制列表
 * 
 */
public final class VelviliaAppListFragment extends ListFragment {
	private static final String TAG = LogUtils
			.makeLogTag(VelviliaAppListFragment.class);
	// IDs given to the layout's containers so ListFragment can find them
	private static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
	private static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

	/**
	 * Kept so that losing visibility or tearing down the view can cancel a load in progress; set
	 * back to null once the task is cancelled or found finished.
	 */
	private LoadAdsTask mAsyncTask;
	/**
	 * True from the moment a LoadAdsTask is started until showAds completes or the task is
	 * cancelled; onPageSelected reads it so it neither starts a second load nor clears the list
	 * mid-load.
	 */
	public boolean isLoader;
	private AdsReceiver mReceiver;

	private Activity mActivity;
	private VelviliaAppItemAdapter mAdapter;
	/**
	 * Set by AdsReceiver when a broadcast touched an entry; onPageSelected consumes it to resort
	 * the list once.
	 */
	private boolean mNotifyOnChange;

	public static VelviliaAppListFragment newInstance() {
		VelviliaAppListFragment f = new VelviliaAppListFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGI(TAG, "onCreate");
		// 1.数据加载广播
		mReceiver = new AdsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("velvilia.plat.intent.action.ADS.LOAD.DONE");
		intentFilter.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
		// only this app, which holds the signature permission, may send these
		mActivity.registerReceiver(mReceiver, intentFilter, mActivity.getPackageName() + ".permission.VELVILIA", null);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.velvilia_custom_list_layout, container, false);
		ProgressBar pBar = (ProgressBar) view
				.findViewById(android.R.id.progress);
		LinearLayout lay = (LinearLayout) pBar.getParent();
		lay.setId(INTERNAL_PROGRESS_CONTAINER_ID);
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		// Keeps focus on the rows themselves so a tap on a row reaches onListItemClick.
		lv.setItemsCanFocus(false);
		FrameLayout flv = (FrameLayout) lv.getParent();
		flv.setId(INTERNAL_LIST_CONTAINER_ID);
		TextView tv = (TextView) view.findViewById(R.id.internalEmpty);
		tv.setId(INTERNAL_EMPTY_ID);
		// A zero cache colour hint is transparent, so the list does not draw a solid background
		// while scrolling.
		lv.setCacheColorHint(0);
		LOGI(TAG, "onCreateView");
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = getActivity();
		LOGI(TAG, "onAttach");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A parent that implements OnItemClickListener takes over the click entirely; otherwise
		// the tapped Ads is passed to VelviliaFmtActivityInstall as the "ads" extra.
		Fragment parent = getParentFragment();
		if (parent instanceof AdapterView.OnItemClickListener) {
			AdapterView.OnItemClickListener listener = (AdapterView.OnItemClickListener) parent;
			listener.onItemClick(l, v, position, id);
		} else {
			Ads entry = (Ads) l.getItemAtPosition(position);
			Intent intent = new Intent(mActivity, VelviliaFmtActivityInstall.class);
			intent.putExtra("ads", entry);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGI(TAG, "onActivityCreated");
		setHasOptionsMenu(false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Fragment parent = getParentFragment();
		boolean parentUserVisibleHint = false;
		if (parent != null) {
			parentUserVisibleHint = parent.getUserVisibleHint();
			LOGI(TAG, "parentUserVisibleHint:" + parentUserVisibleHint);
		}
		LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed "
				+ isResumed());
		// Loads only when both this page and its parent are visible; if the fragment is not yet
		// resumed, onResume makes the same check later.
		if (getUserVisibleHint() && parentUserVisibleHint) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// On losing visibility a running load is cancelled and isLoader cleared, so the next
			// selection starts a fresh task instead of waiting on one that will not deliver.
			if (mAsyncTask != null) {
				if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					isLoader = false;
					LOGI(TAG, "mAsyncTask cancel");
					mAsyncTask.cancel(true);
				} else {
					LOGI(TAG, "AsyncTask.Status.FINISHED");
				}
				mAsyncTask = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LOGI(TAG, "onResume");
		Fragment parent = getParentFragment();
		boolean parentUserVisibleHint = false;
		if (parent != null) {
			parentUserVisibleHint = parent.getUserVisibleHint();
			LOGI(TAG, "onResume parentUserVisibleHint:" + parentUserVisibleHint);
		}
		if (getUserVisibleHint() && parentUserVisibleHint) {
			onPageSelected();
		}
	}

	public void onPageSelected() {
		LOGI(TAG, "onPageSelected");
		// A value of -1 is taken as no stored update time.
		long time = VelviliaPreferences.getLong(mActivity,
				"last_update_time"
						+ VelviliaAppListFragment.class.getName());
		// Cached entries expire 24 hours after the last successful load. For example, data loaded
		// at 09:00 Monday gets a limit of 09:00 Tuesday, so a selection at 10:00 Tuesday clears
		// the list and the branch below reloads it. No clearing happens while a load runs.
		if (time != -1 && mAdapter != null && mAdapter.getCount() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			cal.add(Calendar.HOUR_OF_DAY, 24);
			if (System.currentTimeMillis() > cal.getTimeInMillis()
					&& !isLoader && mAdapter != null) {
				mAdapter.getList().clear();
				LOGI(TAG, "onPageSelected clear");
			}
		}
		// Starts a load, unless one is already running, when there is no adapter yet or the list
		// is empty (first visit, expiry, or every entry removed by broadcasts).
		if (mAdapter == null && !isLoader) {
			isLoader = true;
			// 1.加载活动卡片
			mAsyncTask = new LoadAdsTask();
			mAsyncTask.execute();
		} else if (!isLoader && mAdapter.getCount() == 0) {
			isLoader = true;
			// 1.加载活动卡片
			mAsyncTask = new LoadAdsTask();
			mAsyncTask.execute();
		} else {
			// Otherwise the existing data is kept, and it is resorted only if a broadcast changed
			// it since the last selection.
			if (mNotifyOnChange) {
				LOGI(TAG, "onPageSelected mNotifyOnChange");
				mNotifyOnChange = false;
				Collections.sort(mAdapter.getList(), new CompAds());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LOGI(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		LOGI(TAG, "onDestroyView");
		// Cancelling before the view goes away keeps showAds from touching a list view that no
		// longer exists.
		if (mAsyncTask != null) {
			if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoader = false;
				LOGI(TAG, "mAsyncTask cancel");
				mAsyncTask.cancel(true);
			} else {
				LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			mAsyncTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOGI(TAG, "onDestroy");
		if (mReceiver != null) {
			LOGI(TAG, "unregisterReceiver");
			// Pairs with the registration in onCreate; mReceiver is nulled so a second call does
			// nothing.
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Drops an entry only when it names another app's package that is already installed,
	 * VelviliaUtil.beingInstalled reports false for its package and id, and its status is 0.
	 * Everything else is kept, including entries for this app itself.
	 */
	private boolean validTask(Ads t) {
		boolean v = true;
		if (!mActivity.getPackageName().equals(t.getPackageName())) {
			if (VelviliaUtil.isInstalled(mActivity, t.getPackageName())) {
				if (!VelviliaUtil.beingInstalled(mActivity, t.getPackageName(),
						t.getId())) {
					if (t.getStatus() == 0) {
						// 1.过滤已经安装的
						v = false;
					}
				}
			}
		}
		return v;
	}

	/**
	 * 
	 * 从服务加载活动卡片
	 * 
	 **/
	private class LoadAdsTask extends AsyncTask<String, Void, ArrayList<Ads>> {
		/**
		 * Filled by doInBackground and read by showAds; this same list object goes to the adapter,
		 * so later broadcasts edit it in place.
		 */
		ArrayList<Ads> ads = new ArrayList<Ads>();
		/**
		 * Mirrors the reply's isok field; false leaves ads empty and shows the no-results text.
		 */
		boolean isOk = false;
		// 是否解析json成功
		boolean succeeded = true;
		// 积分任务状态 1:可以积分任务
		int ptStatus = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setListShown(false);
		}

		@Override
		protected ArrayList<Ads> doInBackground(String... params) {
			String response = VelviliaConnect.getInstance().fetchAds();
			// A task cancelled during the fetch returns null and skips the parsing.
			if (isCancelled()) {
				LOGI(TAG, "isCancelled");
				return null;
			}
			// Any exception in here, such as a null reply, a root that is not an object or an
			// entry without an ad object, marks the whole load as failed even if some entries were
			// already parsed.
			try {
				response = response.trim();
				JSONObject rootObj = (JSONObject) new JSONTokener(response)
						.nextValue();
				// c.isok
				isOk = rootObj.optBoolean("isok", false);
				if (isOk) {
					// c.data
					JSONObject j = (JSONObject) new JSONTokener(
							rootObj.optString("data", ""))
							.nextValue();
					// c.data.ptads
					JSONArray tasksJson = j.optJSONArray("ptads");
					for (int i = 0; i < tasksJson.length(); i++) {
						// c.data.ptads.[i].ad
						JSONObject aJson = tasksJson.getJSONObject(i)
								.getJSONObject("ad");
						Ads t = new Ads(aJson);
						if (validTask(t)) {
							ads.add(t);
						}
					}
					// c.data.ptstatus
					ptStatus = j.optInt("ptstatus");
					Collections.sort(ads, new CompAds());
				}
			} catch (Exception e) {
				succeeded = false;
				LOGE(TAG, e.getMessage(), e);
			}
			return ads;
		}

		@Override
		protected void onPostExecute(ArrayList<Ads> response) {
			showAds(response);
		}

		protected void showAds(ArrayList<Ads> response) {
			if (response == null) {
				LOGI(TAG, "response is null");
			} else {
				if (isOk) {
					if (succeeded) {
						// Assumes the parent is a VelviliaAppsFragment; a ptstatus of 1 shows its
						// new-task marker and any other value hides it.
						VelviliaAppsFragment velviliaAppsFragment = (VelviliaAppsFragment) getParentFragment();
						// 1.是否有新任务
						if (ptStatus == 1) {
							velviliaAppsFragment.setTabNewMessage(View.VISIBLE);
						} else {
							velviliaAppsFragment.setTabNewMessage(View.GONE);
						}
						if (ads.size() > 0) {
							// Reuses the adapter already attached to the list, if any, so repeated
							// loads replace the data rather than the adapter.
							mAdapter = (VelviliaAppItemAdapter) getListAdapter();
							if (mAdapter == null) {
								mAdapter = new VelviliaAppItemAdapter(mActivity);
							}
							// 2.更新数据
							setListAdapter(mAdapter);
							mAdapter.setList(ads);
							// 记录上次更新时间
							VelviliaPreferences.putLong(mActivity,
									"last_update_time"
											+ VelviliaAppListFragment.class
													.getName(), System
											.currentTimeMillis());
						} else {
							setEmptyText(getString(R.string.velvilia_no_data));
						}
					} else {
						setEmptyText(getString(R.string.velvilia_no_search_results));
					}
				} else {
					setEmptyText(getString(R.string.velvilia_no_search_results));
				}
				// Animates the switch from the progress view only when the fragment is resumed.
				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
				// Cleared last, so a new load can start only after the results are shown.
				isLoader = false;
			}
		}

	}

	/**
	 * 批量广播接收
	 */
	private class AdsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGI(TAG, "action:" + intent.getAction());
			// Broadcasts that arrive before the first successful load are ignored, since there is
			// no list to patch.
			if (mAdapter != null) {
				List<Ads> items = mAdapter.getList();
				Ads ads = intent.getParcelableExtra("ads");
				for (int i = 0; i < items.size(); i++) {
					Ads item = items.get(i);
					// Entries are matched by id. On LOAD.DONE the stored entry is replaced at the
					// same position by the copy in the broadcast; on VERIFY.SUCCESS it is removed.
					if (item.getId() == ads.getId()) {
						items.remove(item);
						// 是否状态有变化
						if ("velvilia.plat.intent.action.ADS.LOAD.DONE".equals(intent
								.getAction())) {
							items.add(i, ads);
						}
						mNotifyOnChange = true;
						LOGI(TAG, "onReceive mNotifyOnChange");
					}
				}
				// the list on screen must hear of the change; the sort waits for the next selection
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
