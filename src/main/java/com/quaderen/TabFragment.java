/*
 * Builds the tab pager in code and tells a page when it becomes the current one. The adapter
 * creates each page fragment on demand through the child fragment manager. The pager calls
 * setPrimaryItem on every layout pass, and the adapter filters out repeats so that onPageSelected
 * fires once per change of page. setCurrentTab may only be called after onCreateView has created
 * the pager.
 */
package com.quaderen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tab host of the gift-version screens, one page each in a pager: Wi-Fi 0, gifts 1, earn coins 2,
 * me 3. The page that becomes the selected one gets onPageSelected().
 */
public class TabFragment extends Fragment {

	public interface PageSelectedListener {
		void onPageSelected();
	}

	private ViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pager = new ViewPager(getActivity());
		// The id is needed because FragmentPagerAdapter tags its fragments with the pager's view
		// id, and it finds existing page fragments again through that tag.
		pager.setId(R.id.tab_pager);
		pager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
		return pager;
	}

	public void setCurrentTab(int index) {
		pager.setCurrentItem(index);
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {
		private Object selected;

		TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new WifiFragment();
			case 1:
				return new GiftFragment();
			case 2:
				return AppsFragment.newInstance();
			// Only position 3 reaches this branch, because getCount limits the pager to four
			// pages.
			default:
				return new MeFragment();
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Compared by reference with the last primary object, because the pager repeats this
			// call for the same page.
			if (object != selected) {
				selected = object;
				if (object instanceof PageSelectedListener) {
					final PageSelectedListener page = (PageSelectedListener) object;
					// Posted, because the page gets its view only when this pager update commits.
					pager.post(new Runnable() {
						@Override
						public void run() {
							page.onPageSelected();
						}
					});
				}
			}
		}
	}
}
