package com.quaderen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaderen.util.Banner;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner pager of the gift screen: one child fragment per banner, showing its picture.
 */
public class BannerPagerAdapter extends FragmentPagerAdapter {

	private List<Banner> banners = new ArrayList<Banner>();

	public BannerPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The pager learns of the list at the next setAdapter.
	 */
	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Fragment getItem(int position) {
		Banner banner = banners.get(position);
		Fragment page = new BannerPage();
		Bundle args = new Bundle();
		args.putString("pic", banner.getPic());
		args.putString("title", banner.getTitle());
		page.setArguments(args);
		return page;
	}

	public static class BannerPage extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setContentDescription(getArguments().getString("title"));
			String pic = getArguments().getString("pic");
			if (!TextUtils.isEmpty(pic)) {
				Picasso.with(getActivity()).load(pic).placeholder(R.drawable.detailicon_default)
						.error(R.drawable.detailicon_default).into(view);
			} else {
				view.setImageResource(R.drawable.detailicon_default);
			}
			return view;
		}
	}
}
