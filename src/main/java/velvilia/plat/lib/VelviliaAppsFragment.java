/*
 * Hosts a two-page pager of list fragments, app tasks and check-in tasks, under a header with a
 * back button and a segmented control. The segmented buttons and the pager keep each other in step
 * by index, and any page change hides the new-task marker that VelviliaAppListFragment shows
 * through setTabNewMessage. The child fragment manager and the pager live in static fields, so
 * getCurrentFragment can find a page fragment by the tag FragmentPagerAdapter gives it.
 * setUserVisibleHint forwards visibility to the current page so that page's own loading check
 * passes.
 */
package velvilia.plat.lib;

import static velvilia.plat.lib.LogUtils.LOGI;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miji.MijiConnect;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * app界面软件
 * 
 */
public class VelviliaAppsFragment extends Fragment {
	private static final String TAG = LogUtils.makeLogTag(VelviliaAppsFragment.class);

	/**
	 * Static and assigned in every onCreate, so it holds the child manager of the most recently
	 * created instance; getCurrentFragment(int) relies on it.
	 */
	public static FragmentManager fragmentMgr;
	private static ViewPager mPager;
	private TabPagerAdapter mAdapter;
	private SegmentedGroup mSegmented;

	private Activity mActivity;
	// Header
	private TextView mTabNewMessage;

	public static VelviliaAppsFragment newInstance() {
		VelviliaAppsFragment f = new VelviliaAppsFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pages are child fragments so that they can reach this fragment through
		// getParentFragment.
		fragmentMgr = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.velvilia_app_tabs, container, false);
		// Mi积分连接
		MijiConnect.requestConnect(getActivity());
		// Header
		View headerBar = v.findViewById(R.id.viewHeaderBar);
		View btn = headerBar.findViewById(R.id.velvilia_backBtn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back leaves this screen by popping the host's back stack.
				getFragmentManager().popBackStack();
			}
		});
		TextView title = (TextView) headerBar.findViewById(R.id.velvilia_txtTitle);
		title.setText(R.string.velvilia_app_task);

		mTabNewMessage = (TextView) v.findViewById(R.id.velvilia_tab_new_message);
		mAdapter = new TabPagerAdapter(fragmentMgr);
		mPager = (ViewPager) v.findViewById(R.id.velvilia_pager);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);

		mSegmented = (SegmentedGroup) v.findViewById(R.id.segmented);
		mSegmented.setTintColor(this.getResources().getColor(R.color.velvilia_main_color));
		mSegmented.check(R.id.velvilia_taks_button);
		mSegmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's index among the group's children is used as the page index,
				// so button order must match page order.
				View radioButton = mSegmented.findViewById(checkedId);
				int idx = mSegmented.indexOfChild(radioButton);
				mPager.setCurrentItem(idx);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the segmented control in step when the page changes by swipe.
				mSegmented.check(mSegmented.getChildAt(position).getId());
				setTabNewMessage(View.GONE);
			}
		});
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		// When this fragment becomes visible after resuming, the current page is told it is
		// visible too; that page then checks this fragment's hint and starts loading.
		if (getUserVisibleHint() && isResumed()) {
			Fragment f = getCurrentFragment();
			if (f != null) {
				f.setUserVisibleHint(true);
			}
		}
	}

	/**
	 * Builds the tag FragmentPagerAdapter gives its fragments, where the item id equals the
	 * position because getItemId is not overridden. For example, pager id 42 and position 1 give
	 * android:switcher:42:1.
	 */
	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

	public Fragment getCurrentFragment() {
		// Returns null before the view exists, or when the page fragment has not been added yet.
		return mPager == null ? null : getCurrentFragment(mPager.getCurrentItem());
	}

	public static Fragment getCurrentFragment(int position) {
		String name = makeFragmentName(mPager.getId(), position);
		return fragmentMgr.findFragmentByTag(name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void setTabNewMessage(int visibility) {
		mTabNewMessage.setVisibility(visibility);
	}

	/**
	 * 
	 * TAB适配器
	 * 
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		// 容纳fragment的数量
		private int count = 2;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ListFragment fragment;
			// Position 0 is the app task list and 1 the check-in list; other positions give null.
			switch (position) {
			case 0:
				fragment = VelviliaAppListFragment.newInstance();
				break;
			case 1:
				fragment = VelviliaCheckinListFragment.newInstance();
				break;
			default:
				fragment = null;
				break;

			}
			return fragment;
		}

		@Override
		public int getCount() {
			return this.count;
		}

		public void setCount(int count) {
			// Counts outside 1 to 10 are ignored; an accepted count refreshes the pager.
			if (count > 0 && count <= 10) {
				this.count = count;
				notifyDataSetChanged();
			}
		}
	}
}
