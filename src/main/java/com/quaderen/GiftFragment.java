/*
 * Shows a list of gifts under a header of banner pages, loads both from the portal API in a
 * background task, and caches them for later views. Loading begins only when the hosting tab
 * reports this page as selected. The task parses gifts and banners off the main thread, then
 * applyResult installs the header and list adapter or shows an empty message. The header's
 * ViewPager auto-advances through a CountDownTimer that is started only when more than four
 * banners are cached or shown. The coin balance in the header is refreshed on resume and on a
 * points broadcast received between onResume and onPause.
 */
package com.quaderen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.Banner;
import com.quaderen.util.BannerComparator;
import com.quaderen.util.Gift;
import com.quaderen.util.GiftComparator;
import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.fragment.RoboListFragment;

public class GiftFragment extends RoboListFragment implements TabFragment.PageSelectedListener {

	private static final String logTag = LogUtil.getTag(GiftFragment.class);

	/**
	 * Read only when a load fails, to tell a disabled Wi-Fi radio apart from other failures.
	 */
	@Inject
	WifiManager wifiManager;
	@Inject
	WifiAppUtils appSettings;
	/**
	 * Source of the gift and banner data fetched in GiftLoadTask.
	 */
	@Inject
	PortalClient apiClient;

	/**
	 * Kept from onAttach and used as the context for inflating the header and creating the list
	 * adapter.
	 */
	private Activity activity;
	/**
	 * Null until a load returns at least one gift; onPageSelected treats a null or empty adapter
	 * as a reason to load.
	 */
	private GiftListAdapter adapter;

	/**
	 * The running or last load task; onDestroyView cancels it and clears this field.
	 */
	private GiftLoadTask mAsyncTask;

	/**
	 * These values match the ids that the support ListFragment looks up for its empty text,
	 * progress container and list container, so setListShown and setEmptyText work with the custom
	 * layout once onCreateView assigns them.
	 */
	private static final int emptyViewId = 0x00ff0001;
	private static final int progressContainerId = 0x00ff0002;
	private static final int listContainerId = 0x00ff0003;

	/**
	 * Tab index passed to the parent TabFragment when the get-coins button is tapped.
	 */
	private static final int rewardTabIndex = 2;

	/**
	 * True from the moment a load task is created until applyResult finishes or the view is
	 * destroyed; keeps onPageSelected from starting a second task.
	 */
	private boolean isLoading;
	private View headerView;
	private ViewPager pager;
	private BannerPagerAdapter bannerAdapter;
	private CirclePageIndicator indicator;
	protected Handler handler;
	/**
	 * Used as both the total time and the tick interval, so the timer finishes, and the pager
	 * advances, once every six seconds.
	 */
	private long advanceMillis = 6000L;
	private BannerTimerTask task = new BannerTimerTask(advanceMillis, advanceMillis);
	/**
	 * Coin balance label in the banner header; null until the header is built.
	 */
	private TextView remainCb;

	/**
	 * Only the get-coins button is wired to this listener; it requires the parent fragment to be a
	 * TabFragment, switches it to the reward tab and logs an analytics event.
	 */
	private View.OnClickListener getCbClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.getcb:
				((TabFragment) getParentFragment()).setCurrentTab(rewardTabIndex);
				MobclickAgent.onEvent(getActivity(), "gifts_getcb");
				break;
			}
		}
	};

	/**
	 * Updates the coin label when a points success broadcast arrives; it is registered in onResume
	 * and unregistered in onPause, so it only hears broadcasts while resumed.
	 */
	private BroadcastReceiver pointsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quaderen.intent.action.point.SUCCESS".equals(action)) {
				if (remainCb != null)
					remainCb.setText(getString(R.string.user_cb,
							AccountInfo.getAccount(getActivity()).getCoins()));
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		LogUtil.debug(logTag, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The custom layout keeps ListFragment's standard progress and list views; their parents
		// and the empty view get the ids ListFragment expects below.
		View v = inflater.inflate(R.layout.custom_list_layout, container, false);
		ProgressBar pb = (ProgressBar) v.findViewById(android.R.id.progress);
		LinearLayout progressContainer = (LinearLayout) pb.getParent();
		progressContainer.setId(progressContainerId);
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setItemsCanFocus(false);
		FrameLayout listContainer = (FrameLayout) list.getParent();
		listContainer.setId(listContainerId);
		TextView emptyTextView = (TextView) v.findViewById(R.id.internalEmpty);
		emptyTextView.setId(emptyViewId);
		// A transparent cache color hint keeps the list background from flashing a solid color
		// while scrolling.
		list.setCacheColorHint(0x00000000);
		LogUtil.debug(logTag, "onCreateView");
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.debug(logTag, "onViewCreated");
		// When a previous load already filled both caches, the header is rebuilt at once from the
		// cache instead of waiting for a new load.
		List<Gift> gifts = Gift.getCachedGifts();
		List<Banner> banners = Banner.getCachedBanners();
		if ((gifts != null) && (banners != null)) {
			LogUtil.debug(logTag, "onViewCreated_addHeader");
			addBannerHeader(banners);
		}
	}

	@Override
	public void onStart() {
		LogUtil.debug(logTag, "onStart");
		// The auto-advance timer runs only when more than four banners are cached and a header
		// with an indicator exists, matching the rule in addBannerHeader.
		List<Banner> banners = Banner.getCachedBanners();
		if (banners != null && indicator != null && banners.size() > 4)
			task.start();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted to the handler so the refresh runs after the current lifecycle callback; it
		// replaces an existing adapter's gifts with the cached list and redraws.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null && adapter.getGifts() != null) {
					adapter.setGifts(Gift.getCachedGifts());
					adapter.notifyDataSetChanged();
				}
			}
		});
		if (remainCb != null)
			remainCb.setText(getString(R.string.user_cb,
					AccountInfo.getAccount(getActivity()).getCoins()));
		// Each registration here is paired with the unregister in onPause.
		if (pointsReceiver != null) {
			getActivity().registerReceiver(pointsReceiver,
					new IntentFilter("quaderen.intent.action.point.SUCCESS"));
		}
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (pointsReceiver != null)
			getActivity().unregisterReceiver(pointsReceiver);
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onStop() {
		LogUtil.debug(logTag, "onStop");
		// Stops auto-advance while the fragment is not visible; onStart restarts it.
		task.cancel();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		LogUtil.debug(logTag, "onDestroyView");

		// A still-running load is cancelled so it does not touch the destroyed view; isLoading is
		// cleared either way so the next selection of this page can start a fresh load.
		if (mAsyncTask != null) {
			if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoading = false;
				LogUtil.debug(logTag, "mAsyncTask cancel");
				mAsyncTask.cancel(true);
			} else {
				LogUtil.debug(logTag, "AsyncTask.Status.FINISHED");
			}
			isLoading = false;
			mAsyncTask = null;
		}
		// Clearing the header lets addBannerHeader inflate a new one for the next view.
		headerView = null;
		task.cancel();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.debug(logTag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPageSelected() {
		LogUtil.debug(logTag, "onPageSelected");
		// A load starts only when none is running and there is either no adapter yet or an adapter
		// with no gifts; otherwise selecting the page keeps the list already shown.
		if (adapter == null && !isLoading) {
			isLoading = true;
			mAsyncTask = new GiftLoadTask();
			mAsyncTask.execute();
		} else {
			if (!isLoading) {
				if (adapter.getCount() == 0) {
					isLoading = true;
					mAsyncTask = new GiftLoadTask();
					mAsyncTask.execute();
				}
			}
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Gift selected = (Gift) l.getItemAtPosition(position);
		// the banner header row holds no gift
		if (selected == null) {
			return;
		}
		// Type 1 opens a GrabFragment, and types 2 and 3 both open an ExchangeFragment for the
		// gift's id; any other type is ignored. The host activity must be a
		// FragmentChangeActivity.
		switch (selected.getType()) {
		case 1:
			((FragmentChangeActivity) getActivity()).switchContent(GrabFragment
					.newInstance(selected.getId()));
			break;
		case 2:
			((FragmentChangeActivity) getActivity()).switchContent(ExchangeFragment
					.newInstance(selected.getId()));
			break;
		case 3:
			((FragmentChangeActivity) getActivity()).switchContent(ExchangeFragment
					.newInstance(selected.getId()));
			break;
		default:
		}
	}

	/**
	 * Auto-advances the banner pager: each time the countdown finishes it moves one page forward
	 * and starts again.
	 */
	class BannerTimerTask extends CountDownTimer {

		public BannerTimerTask(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// With five pages and page 4 showing, size drops to 4, so the pager wraps to page 0;
			// from page 2 it moves to page 3. A single page stops the cycle by returning before
			// the restart, while an empty or missing pager only restarts the timer.
			if (pager != null) {
				int size = pager.getAdapter().getCount();
				if (size == 1) {
					LogUtil.debug(logTag, "CountDownTimer:onFinish");
					return;
				}
				if (size != 0) {
					int curr = pager.getCurrentItem();
					size--;
					if (curr == size) {
						pager.setCurrentItem(0, false);
					} else {
						pager.setCurrentItem(curr + 1, false);
					}
				}
			}
			this.start();
		}
	}

	/**
	 * Builds the banner header only once per view: while headerView is set, later calls change
	 * nothing. Pager height depends on banner count: none hides pager and indicator, one or two
	 * gives 100 dp, three or four gives 190 dp, and more than four gives 200 dp with a visible
	 * indicator and a running timer.
	 */
	private void addBannerHeader(List<Banner> banners) {
		LogUtil.debug(logTag, "addHeader");
		if (headerView == null) {
			headerView = LayoutInflater.from(activity).inflate(
					R.layout.gift_list_header, null);
			pager = (ViewPager) headerView.findViewById(R.id.gift_pic_pager);
			indicator = (CirclePageIndicator) headerView
					.findViewById(R.id.gift_pic_pager_indicator);
			ViewGroup.LayoutParams lp = pager.getLayoutParams();
			if (banners.size() == 0) {
				pager.setVisibility(View.GONE);
				indicator.setVisibility(View.GONE);
				task.cancel();
			} else {
				if (banners.size() <= 2) {
					lp.height = BannerComparator.dpToPx(100.0F);
					pager.setLayoutParams(lp);
					indicator.setVisibility(View.GONE);
					task.cancel();
				} else if (banners.size() <= 4) {
					lp.height = BannerComparator.dpToPx(190.0F);
					pager.setLayoutParams(lp);
					indicator.setVisibility(View.GONE);
					task.cancel();
				} else {
					lp.height = BannerComparator.dpToPx(200.0F);
					pager.setLayoutParams(lp);
					indicator.setVisibility(View.VISIBLE);
					// Cancelling before starting keeps a single countdown running and puts the
					// next advance a full interval away.
					task.cancel();
					task.start();
				}
			}
			if (bannerAdapter == null)
				bannerAdapter = new BannerPagerAdapter(getChildFragmentManager());
			bannerAdapter.setBanners(banners);
			pager.setAdapter(bannerAdapter);
			indicator.setViewPager(pager);
			// The listener is set on the indicator, which passes on the pager's page events.
			indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// State 0 is the idle scroll state: after the user stops swiping, the timer
					// restarts so the next automatic advance comes a full interval later.
					if (state == 0 && banners.size() > 4) {
						task.cancel();
						task.start();
					}
				}
			});

			headerView.findViewById(R.id.getcb).setOnClickListener(
					getCbClickListener);
			remainCb = (TextView) headerView.findViewById(R.id.remain_cb);
			remainCb.setText(getString(R.string.user_cb,
					AccountInfo.getAccount(getActivity()).getCoins()));
			// ListView on older platform releases rejects addHeaderView once an adapter is set, so
			// an existing adapter is detached here and set again after the header is added.
			if (adapter != null)
				getListView().setAdapter(null);
			getListView().addHeaderView(headerView);
			if (adapter != null) {
				getListView().setAdapter(adapter);
			}
		}
	}

	/**
	 * Detaches the header and drops the pager, the indicator and the banner page fragments;
	 * removeHeaderView is called only when the list has an adapter.
	 */
	private void removeHeader() {
		LogUtil.debug(logTag, "removeHead");
		if (headerView != null) {
			if (getListView().getAdapter() != null)
				getListView().removeHeaderView(headerView);
			headerView = null;
		}
		if (pager != null) {
			removeChildFragments();
			pager = null;
		}
		indicator = null;
	}

	/**
	 * Removes every non-null fragment held by the child manager in one transaction; a null list
	 * and null slots are both skipped.
	 */
	public void removeChildFragments() {
		FragmentManager mgr = getChildFragmentManager();
		FragmentTransaction ta = mgr.beginTransaction();
		List<Fragment> fragments = mgr.getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if (fragment == null)
					continue;
				ta.remove(fragment);
			}
		}
		ta.commit();
	}

	/**
	 * Represents an asynchronous task used to load information from api.
	 * 
	 */
	private class GiftLoadTask extends AsyncTask<String, Void, BaseResult> {

		/**
		 * Filled in the background and read by applyResult on the main thread after the task
		 * finishes.
		 */
		private ArrayList<Gift> gifts = new ArrayList<Gift>();
		private ArrayList<Banner> banners = new ArrayList<Banner>();

		@Override
		protected BaseResult doInBackground(String... params) {
			BaseResult br = apiClient.getGifts();
			// A cancelled load returns null; onCancelled removes the header on the main thread.
			if (isCancelled()) {
				LogUtil.debug(logTag, "isCancelled");
				br = null;
			} else {
				if (br.isSuccess()) {
					JSONObject data;
					try {
						// The response data must be a JSON object with a gifts array whose entries
						// each wrap a gift object, and an ads array whose entries each wrap a
						// banner_ad object; both lists are then sorted by their comparators.
						data = (JSONObject) new JSONTokener(br.getData())
								.nextValue();
						JSONArray giftsJson = data.optJSONArray("gifts");
						JSONArray adsJson = data.optJSONArray("ads");
						for (int i = 0; i < giftsJson.length(); i++) {
							JSONObject obj = giftsJson.getJSONObject(i)
									.getJSONObject("gift");
							Gift g = new Gift(obj);
							gifts.add(g);
						}
						for (int i = 0; i < adsJson.length(); i++) {
							JSONObject obj = adsJson.getJSONObject(i)
									.getJSONObject("banner_ad");
							Banner b = new Banner(obj);
							banners.add(b);
						}
						Collections.sort(gifts, new GiftComparator());
						Collections.sort(banners, new BannerComparator());
					} catch (Exception e) {
						LogUtil.error(logTag, e.getMessage(), e);
						br.setSuccess(false);
					}
				}
			}
			return br;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list behind the progress indicator until applyResult shows it again.
			setListShown(false);
		}

		@Override
		protected void onPostExecute(BaseResult br) {

			applyResult(br);

		}

		@Override
		protected void onCancelled() {
			// a fragment that has left its activity has no child fragments to remove
			if (isAdded()) {
				removeHeader();
			}
		}

		/**
		 * Runs on the main thread. A null result removes the header and returns, leaving the list
		 * hidden and isLoading unchanged. Otherwise a successful, ok reply with gifts installs the
		 * header and adapter. An ok reply with no gifts, a not-ok reply or a failure sets an empty
		 * message and removes the header, and the failure message depends on whether Wi-Fi is
		 * disabled or disabling.
		 */
		protected void applyResult(BaseResult br) {

			if (br == null) {
				LogUtil.debug(logTag, "br is null");
				removeHeader();
			} else {

				if (br.isSuccess()) {
					if (br.isOk()) {
						// Banners are cached and the header is added even when no gifts arrive;
						// the empty branch then removes the header again.
						Banner.setCachedBanners(banners);
						addBannerHeader(banners);
						if (gifts.size() > 0) {
							// An adapter already attached to the list is reused; the gifts are
							// also cached for onResume and onViewCreated.
							adapter = (GiftListAdapter) getListAdapter();
							if (adapter == null) {
								adapter = new GiftListAdapter(activity);
							}
							setListAdapter(adapter);
							adapter.setGifts(gifts);
							Gift.setCachedGifts(gifts);
						} else {
							setEmptyText(getString(R.string.no_data));
							removeHeader();
						}
					} else {
						setEmptyText(getString(R.string.no_search_results));
						removeHeader();
					}

				} else {
					if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED
							|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
						setEmptyText(getString(R.string.no_search_results_wifi_disabled));
						removeHeader();
					} else {
						setEmptyText(getString(R.string.no_search_results));
						removeHeader();
					}
				}

				// Animates the list in only when the fragment is resumed.
				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}

				isLoading = false;
			}
		}
	}

	private static final String sampleResponseJson = "{\"isok\":true,\"data\":{\"gifts\":[{\"gift\":{\"id\":11,\"name\":\"CMCC/Chinanet上网30分钟\",\"price\":0,\"type\":1,\"icon\":\"http://www.iconpng.com/png/squareplex/msn.png\",\"chance\":2,\"desc\":\"免费连接CMCC\",\"listorder\":1}},{\"gift\":{\"id\":21,\"name\":\"CMCC上网60分钟\",\"price\":30,\"type\":1,\"icon\":\"http://www.iconpng.com/png/squareplex/msn.png\",\"desc\":\"免费连接CMCC\",\"listorder\":2}},{\"gift\":{\"id\":31,\"name\":\"全国电信300M流量\",\"price\":40,\"type\":2,\"icon\":\"http://www.iconpng.com/png/squareplex/msn.png\",\"desc\":\"免费连接CMCC\",\"listorder\":3}},{\"gift\":{\"id\":41,\"name\":\"全国移动100M流量\",\"price\":20,\"type\":2,\"icon\":\"http://www.iconpng.com/png/squareplex/msn.png\",\"desc\":\"免费连接CMCC\",\"listorder\":4}}],\"ads\":[{\"banner_ad\":{\"cat\":1,\"created_at\":\"2014-09-26T08:31:10Z\",\"id\":129,\"jt\":1,\"jv\":\"24559\",\"pic\":\"http://images.example/182/u/p2/dota.jpg\",\"platform\":\"android\",\"pos\":40,\"st\":1,\"title\":\"刀塔传奇\",\"updated_at\":\"2014-12-08T09:04:15Z\"}},{\"banner_ad\":{\"cat\":100,\"created_at\":\"2014-08-29T10:46:51Z\",\"id\":94,\"jt\":2,\"jv\":\"/tasks/deep/18237\",\"pic\":\"http://images.example/182/u/p2/tongbanjie_1.jpg\",\"platform\":\"android,ios\",\"pos\":50,\"st\":1,\"title\":\"铜板街9月活动\",\"updated_at\":\"2014-12-08T03:40:07Z\"}},{\"banner_ad\":{\"cat\":100,\"created_at\":\"2014-10-17T06:29:51Z\",\"id\":171,\"jt\":2,\"jv\":\"/tasks/deep/42402\",\"pic\":\"http://images.example/182/u/p2/baiduqianbao_1.jpg\",\"platform\":\"android,ios\",\"pos\":51,\"st\":1,\"title\":\"百度钱包\",\"updated_at\":\"2014-12-08T02:36:34Z\"}},{\"banner_ad\":{\"cat\":0,\"created_at\":\"2014-12-07T05:08:19Z\",\"id\":213,\"jt\":0,\"jv\":\"/v2/users/ads\",\"pic\":\"http://images.example/182/u/p2/ad_none3.png\",\"platform\":\"android,ios\",\"pos\":1000,\"st\":0,\"title\":\"广告位虚席以待\",\"updated_at\":\"2014-12-08T07:02:10Z\"}}]}}";

}
