/*
 * Shows a list of check-in ads, loaded from the server in a background task when the page becomes
 * visible and the list is empty, or when the last load is over 24 hours old. Lifecycle and
 * visibility callbacks lead into onPageSelected, which either starts CheckinLoadTask or applies
 * pending changes. The task parses and filters the ads and hands them to the adapter. A broadcast
 * receiver, registered for the fragment's whole life, clears the list or swaps in updated ads. The
 * isLoader and mNotifyOnChange flags keep it in step with loading.
 */
package velvilia.plat.lib;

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

public final class VelviliaCheckinListFragment extends ListFragment {
	private static final String TAG = LogUtils.makeLogTag(VelviliaCheckinListFragment.class);
	private Activity mActivity;

	/**
	 * The support ListFragment finds its progress container, list container and empty view by
	 * these fixed ids. onCreateView assigns them to the custom layout's views so that setListShown
	 * and setEmptyText work.
	 */
	private static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
	private static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
	
	private VelviliaCheckinItemAdapter mAdapter;
	
	private CheckinLoadTask mAsyncTask;
	private CheckinReceiver mReceiver;

	/**
	 * True while a load task is pending. It stops onPageSelected from starting a second task or
	 * clearing the list mid-load, and is reset when a task finishes or is cancelled.
	 */
	public boolean isLoader;

	/**
	 * 通过newInstance创建一个Fragment实例
	 */
	public static VelviliaCheckinListFragment newInstance() {
		// 创建一个MituoCheckinListFragment实例
		VelviliaCheckinListFragment f = new VelviliaCheckinListFragment();
		// 返回该实例
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGI(TAG, "onCreate");
		
		// Registered here and unregistered only in onDestroy, so updates arrive even while the
		// view is gone or the page is hidden. This relies on onAttach having set mActivity, which
		// runs before onCreate.
		mReceiver = new CheckinReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("velvilia.plat.intent.action.ADS.LOAD.DONE");
		intentFilter.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
		intentFilter.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
		intentFilter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
		// only this app, which holds the signature permission, may send these
		mActivity.registerReceiver(mReceiver, intentFilter, mActivity.getPackageName() + ".permission.VELVILIA", null);
	}

	/**
	 * 返回该Fragment的layout view
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 填充布局文件以创建界面视图
		View view = inflater.inflate(R.layout.velvilia_custom_list_layout, container, false);

        ProgressBar pBar = (ProgressBar) view.findViewById(android.R.id.progress);
        // The parents of the progress bar and the list are the containers that setListShown
        // toggles, so they are the views that get the internal ids.
        LinearLayout pFrame = (LinearLayout) pBar.getParent();
        pFrame.setId(INTERNAL_PROGRESS_CONTAINER_ID);
        
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        FrameLayout lFrame = (FrameLayout) listView.getParent();
        lFrame.setId(INTERNAL_LIST_CONTAINER_ID);

        TextView tView = (TextView) view.findViewById(R.id.internalEmpty);
        tView.setId(INTERNAL_EMPTY_ID);

        listView.setCacheColorHint(0);
		
        LogUtils.LOGI(TAG, "onCreateView");
		
		return view;
	}

	/**
	 * 该方法会在Activity与Fragment相关联时调用
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = this.getActivity();
		LogUtils.LOGI(TAG, "onAttach");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//先检查一下是否有点击监听器
		Fragment f = getParentFragment();
		// A parent fragment that implements the item-click listener takes over clicks. Otherwise
		// the clicked ad is passed as the "ads" extra to the install screen.
		if(f instanceof AdapterView.OnItemClickListener)
		{
			AdapterView.OnItemClickListener listener = (AdapterView.OnItemClickListener)f;
			listener.onItemClick(l, v, position, id);
		}
		else
		{
			Ads entry = (Ads)l.getItemAtPosition(position);
			Intent intent = new Intent(mActivity, VelviliaFmtActivityInstall.class);
			intent.putExtra("ads", entry);
			startActivity(intent);
		}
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
		LogUtils.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		// The visibility hint can change before the fragment is resumed, and onResume covers that
		// case. Loading therefore starts here only when the fragment is already resumed.
		if (getUserVisibleHint()) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// Hiding the page cancels an unfinished load and clears isLoader so the next selection
			// can start a fresh one. A cancelled AsyncTask never reaches onPostExecute, which is
			// where the flag is normally reset.
			if (mAsyncTask != null) {
				//cancel！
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

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.LOGI(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		LogUtils.LOGI(TAG, "onDestroyView");
		// Same cancel-and-reset as when the page is hidden, done before the view is destroyed.
		if (mAsyncTask != null) {
			//cancel！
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
	
	public void onPageSelected() {
		LogUtils.LOGI(TAG, "onPageSelected");
		// A stored time of -1 counts as no previous load. Example: a list loaded at 10:00 is
		// cleared on a selection after 10:00 the next day, unless a load is running. The now empty
		// list then falls into the reload branch below.
		long time = VelviliaPreferences.getLong(mActivity, "last_update_time"+VelviliaCheckinListFragment.class.getName());
		if (time != -1 && mAdapter != null && mAdapter.getCount() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			cal.add(Calendar.HOUR_OF_DAY, 24);
			long newTime = cal.getTimeInMillis();
			if (System.currentTimeMillis() > newTime) {
				if (!isLoader && mAdapter != null) {
					mAdapter.getList().clear();
					LogUtils.LOGI(TAG, "onPageSelected clear");
				}
			}
		}
		// Checked in order. No adapter yet, or an adapter with no items, starts a load unless one
		// is pending. Otherwise a change flagged by the receiver is applied by re-sorting with
		// CompAds and redrawing once.
		if (mAdapter == null && !isLoader) {
			isLoader = true;
			mAsyncTask = new CheckinLoadTask();
			mAsyncTask.execute();
		} else if (!isLoader && mAdapter.getCount() == 0) {
			isLoader = true;
			mAsyncTask = new CheckinLoadTask();
			mAsyncTask.execute();
		} else if (mNotifyOnChange) {
			LogUtils.LOGI(TAG, "onPageSelected mNotifyOnChange");
			mNotifyOnChange = false;
			Collections.sort(mAdapter.getList(), new CompAds());
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Set by the receiver when an ad is replaced in place. The redraw waits for the next
	 * onPageSelected instead of happening in onReceive.
	 */
	private boolean mNotifyOnChange;
	private class CheckinLoadTask extends AsyncTask<String, Void, ArrayList<Ads>> {

		ArrayList<Ads> checkins = new ArrayList<Ads>();
		boolean succeeded = false;
		boolean noError = true;

		@Override
		protected ArrayList<Ads> doInBackground(String... params) {
			String response = VelviliaConnect.getInstance().fetchCheckins();
        	
			// The fetch completes even after cancellation; its result is then dropped without
			// parsing.
			if (isCancelled()) {
				LogUtils.LOGI(TAG, "isCancelled");
				return null;
			}

        	// Any exception, such as a null response, a missing "ptads" array or a non-object
        	// value, clears noError. Ads added before the exception stay in checkins, but
        	// showCheckins then shows the error text instead of them.
        	try {
        		response = response.trim();
        		JSONObject rootObj = (JSONObject) new JSONTokener(response).nextValue();
				succeeded = rootObj.optBoolean("isok", false);
				if (succeeded) {
					// The "data" field holds the payload as a JSON string, so it is tokenized a
					// second time. Each element of its "ptads" array wraps the ad under "ad".
					JSONObject j = (JSONObject) new JSONTokener(rootObj.optString("data", "")).nextValue();
					JSONArray tasksJson = j.optJSONArray("ptads");
					for (int i = 0; i < tasksJson.length(); i++) {
						JSONObject adJson = tasksJson.getJSONObject(i).getJSONObject("ad");
						Ads t = new Ads(adJson);
						if (!validTask(t)) {
							continue;
						}
						checkins.add(t);
					}
					Collections.sort(checkins, new CompAds());
				}
			} catch (Exception e) {
				noError = false;
				LogUtils.LOGE(TAG, e.getMessage(), e);
			}
        	return checkins;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Ads> response) {
			showCheckins(response);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setListShown(false);
		}

		protected void showCheckins(ArrayList<Ads> response) {
			if (response == null) {
				LogUtils.LOGI(TAG, "response is null");
				return;
			}

			if (succeeded) {
				if (noError) {
					if (checkins.size() > 0) {
						// The adapter already attached to the list is reused, and mAdapter keeps
						// it for onPageSelected and the receiver. The saved time drives the
						// 24-hour refresh in onPageSelected.
						mAdapter = (VelviliaCheckinItemAdapter) getListAdapter();
						if (mAdapter == null) {
							mAdapter = new VelviliaCheckinItemAdapter(mActivity);
						}
						setListAdapter(mAdapter);
						mAdapter.setList(checkins);
						VelviliaPreferences.putLong(mActivity, "last_update_time"+VelviliaCheckinListFragment.class.getName(), System.currentTimeMillis());
					} else {
						// No data, show empty text
						setEmptyText(getString(R.string.velvilia_no_data));
					}
				} else {
					// Error loading...
					setEmptyText(getString(R.string.velvilia_no_search_results));
				}
			} else {
				// Server reported failure, show error.
				setEmptyText(getString(R.string.velvilia_no_search_results));
			}
			
			// The list animates in only when the fragment is resumed; otherwise it appears at
			// once. Clearing isLoader afterwards lets later selections load again.
			if (isResumed()) {
	            setListShown(true);
	        } else {
	            setListShownNoAnimation(true);
	        }
			isLoader = false;
		}
	}

	/**
	 * Returns false, dropping the ad, only when all four conditions hold: the ad is for another
	 * app, that app is installed, it is not being installed for this ad id, and the ad's status is
	 * 0. Every other ad, including one for this app itself, is kept.
	 */
	private boolean validTask(Ads t) {
		boolean v = true;
		if (!mActivity.getPackageName().equals(t.getPackageName())
				&& VelviliaUtil.isInstalled(mActivity, t.getPackageName())
				&& !VelviliaUtil.beingInstalled(mActivity, t.getPackageName(), t.getId())
				&& t.getStatus() == 0) {
			v = false;
		}
		return v;
	}
	
	private class CheckinReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.LOGI(TAG, "action:"+intent.getAction());
			// A verify success empties the list at once, so the next onPageSelected reloads it.
			// The cast of the parent to VelviliaAppsFragment may fail, and that exception is only
			// logged.
			if("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS".equals(intent.getAction())) {
				// 验证成功后清空列表
				if (mAdapter != null) {
					mAdapter.getList().clear();
					mAdapter.notifyDataSetChanged();
					LogUtils.LOGI(TAG, "onReceive clear");
				}
				try {
					((VelviliaAppsFragment)getParentFragment()).setTabNewMessage(View.VISIBLE);
				} catch (Exception e) {
					LogUtils.LOGE(TAG, e.getMessage(), e);
				}
				
			} else {
				if (mAdapter != null) {
					List<Ads> items = mAdapter.getList();
					// For the other actions the broadcast carries the updated ad under "ads". The
					// entry with the same id is swapped for it at the same index, so size and
					// order stay the same until the deferred re-sort.
					Ads ads = intent.getParcelableExtra("ads");
					for(int i = 0; i < items.size(); i++) {
						Ads item = items.get(i);
						if (item.getId() == ads.getId()) {
							items.remove(item);
							items.add(i, ads);
							mNotifyOnChange = true;
							LogUtils.LOGI(TAG, "onReceive mNotifyOnChange");
						}
					}
				}
			}
		}
	}
}
